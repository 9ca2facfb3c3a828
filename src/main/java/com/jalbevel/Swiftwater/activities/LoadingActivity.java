/*
 * Shows a donut progress meter while app content and menu items are fetched, then opens the tabs
 * or the welcome screen. onStart registers a receiver for three broadcast actions and, on the
 * first start, calls applicationDidBecomeActive with a loading source string. Each broadcast adds
 * to a shared percentage capped at 100 and calls checkLoadingCompletion. That method moves on once
 * the AppManager singleton holds both appContent and menuItems. Separately, onResume reads NDEF
 * text records from the current intent and hands non-empty text to AppManager.processNfcTag.
 */
package com.jalbevel.Swiftwater.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.lzyzsd.circleprogress.Utils;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.jalbevel.Swiftwater.utilities.Constants;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * LoadingActivity.
 * Displays a progress meter while app initialization is completing
 */

public class LoadingActivity extends BaseActivity {

    DonutProgress donutProgressMeter;
    /**
     * Percent shown on the meter, starting at 0 in onCreate; the receiver adds to it and caps the
     * sum at 100.
     */
    int loadingPercentComplete;

    boolean loadingNetworkAppContent = false;
    /**
     * loadingAppContent and loadingMenuItems are set true in onStart when the request starts and
     * cleared by the receiver when the matching broadcast arrives.
     */
    boolean loadingAppContent = false;
    boolean loadingMenuItems = false;

    /**
     * Created anew in each onStart and unregistered in onStop, so broadcasts reach this activity
     * only while it is started.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        Log.i("INFO", "Inside LoadingActivity onCreate...");

        loadingPercentComplete = 0;
        donutProgressMeter = (DonutProgress) findViewById(R.id.donut_progress_loading);
        donutProgressMeter.setProgress(loadingPercentComplete);
        donutProgressMeter.setFinishedStrokeColor(Constants.LOADING_PROGRESS_COLOR);
        donutProgressMeter.setUnfinishedStrokeColor(Color.rgb(100, 100, 100));
        // The 8 dp ring widths are converted to pixels, so the ring keeps the same physical
        // thickness across screen densities.
        donutProgressMeter.setFinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8));
        donutProgressMeter.setUnfinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8));
        donutProgressMeter.setTextColor(Color.rgb(135, 135, 135));

        // Only logs NFC availability; tag handling in onResume depends on the intent action, not
        // on this check.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if ((nfcAdapter != null) && nfcAdapter.isEnabled()) {
            Log.i("INFO", "----------------------");
            Log.i("INFO", "NFC Is Enabled!");
            Log.i("INFO", "----------------------");
        }
        else {
            Log.i("INFO", "----------------------");
            Log.i("INFO", "NFC Is NOT Enabled!");
            Log.i("INFO", "----------------------");
        }


        TextView poweredByText = (TextView) findViewById(R.id.text_poweredby);
        ImageView beaconLogoImage = (ImageView) findViewById(R.id.img_beaconmobilelogo);

        poweredByText.setVisibility(View.VISIBLE);
        beaconLogoImage.setVisibility(View.VISIBLE);

        // Both views are shown faded to 20% opacity.
        poweredByText.setAlpha(0.2f);
        beaconLogoImage.setAlpha(0.2f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside LoadingActivity onStart...");

        // Filter and register activity broadcast receiver intent actions
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_MENU_ITEMS_RECEIVED");

        broadcastReceiver = new LoadingActivityReceiver(this);
        this.registerReceiver(broadcastReceiver, intentFilter);

        // Both flags are false only before the first request or after both broadcasts have cleared
        // them, so a restart while a request is pending does not start another.
        if (!loadingAppContent && !loadingMenuItems) {
            loadingAppContent = true;
            loadingMenuItems = true;
            applicationDidBecomeActive("com.jalbevel.Swiftwater.SOURCE_LOADING");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside LoadingActivity onResume...");
        Intent intent = getIntent();
        // This handles the intent that launched the activity, so a tag that started the app is
        // processed. Tags arriving while the activity is running become the current intent in
        // onNewIntent.
        handleNfcIntent(intent);
        // A handled tag is posted once: later resumes find no messages left in the intent.
        intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "Inside LoadingActivity onStop...");

        // Pairs with registerReceiver in onStart; unregistering here means no broadcast is
        // delivered to a stopped activity.
        unregisterReceiver(broadcastReceiver);

        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("INFO", "Inside LoadingActivity onNewIntent...");
        // onResume, which always follows, handles the new tag once it is the current intent.
        setIntent(intent);
    }

    private void handleNfcIntent(Intent intent) {
        Log.i("INFO", "Handle NFC Intent");

        if (intent != null) {
            /**
             * Parse NDEF Messages from the NFC Intent and Extract the Stored Text
             */

            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                Log.i("INFO", "Got NFC NDEF_DISCOVERED Intent!");

                // Null when the intent carries no messages, including after onResume has removed
                // them once handled.
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (rawMsgs != null) {
                    for (int i = 0; i < rawMsgs.length; i++) {
                        NdefRecord[] records = ((NdefMessage) rawMsgs[i]).getRecords();
                        for (NdefRecord currentRecord : records) {

                            String textEncoding;
                            String languageCode;
                            String storedText;
                            byte[] payload = currentRecord.getPayload();
                            // Skips empty payloads and any whose status byte gives a language code
                            // reaching past the end; e.g. a 4-byte payload with code length 4
                            // would need bytes 1 to 4, and index 4 is out of range.
                            if (payload.length == 0 || (payload[0] & 63) >= payload.length) {
                                continue;
                            }

                            // First byte of the payload indicates the encoding for
                            // the text. If bit 7 is unset, text is UTF-8 encoded,
                            // if bit 7 is set, then text is UTF-16 encoded
                            if ((payload[0] & 128) == 0) {
                                textEncoding = "UTF-8";
                            }
                            else {
                                textEncoding = "UTF-16";
                            }

                            // Lower six bits hold the length of the language code
                            int languageCodeLength = payload[0] & 63;

                            // Finally extract the language code with subsequent characters
                            try {
                                languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
                                // When the code fills the rest of the payload, the text length is
                                // 0 and the empty string is not processed.
                                storedText = new String(payload, languageCodeLength + 1, //start with text after code
                                        payload.length - languageCodeLength - 1, textEncoding);
                                Log.i("INFO", "NDEF Payload [" + new String(payload) + "], Language Code [" + languageCode + "], NDEF Stored Text [" + storedText + "]");

                                // An empty text moves on to the next record; break ends only this
                                // message's records, so later messages in rawMsgs are still read.
                                if (!storedText.isEmpty()) {
                                    AppManager.getInstance().processNfcTag(storedText);
                                    break;
                                }
                            }
                            catch (UnsupportedEncodingException e) {
                                // The record is logged and skipped, and the loop continues with
                                // the next one.
                                Log.i("ERROR", "Error Parsing NFC NDEF Payload... Message [" + e.getMessage() + "]");
                            }
                        }
                    }
                }
            }
        }
    }

    // Check if loading is complete by verifying that needed content and menu items have been obtained
    private void checkLoadingCompletion () {
        Log.i("INFO", "Check Loading Completion for LoadingActivity...");

        JSONObject networkAppContent = AppManager.getInstance().networkAppContent;

        // Completion is judged by these AppManager fields being non-null, not by the meter's
        // percentage.
        boolean appContentSet = ((AppManager.getInstance().appContent == null) ? false : true);
        boolean menuItemsSet =  ((AppManager.getInstance().menuItems == null) ? false : true);

        if (appContentSet && menuItemsSet) {
            displayNextView();
        }
    }

    // Open the tabs, or the welcome screen if the user has not completed onboarding
    private void displayNextView() {
        Log.i("INFO", "Display Next View for LoadingActivity...");

        // The flag defaults to false when the key is absent, so a first run goes to the welcome
        // screen.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userCompletedOnboarding = sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_USER_COMPLETED_ONBOARDING", false);

        if (userCompletedOnboarding) {
            Log.i("INFO", "Onboarding Completed");
            Intent intent = new Intent(this, TabsActivity.class);
            this.startActivity(intent);

            // finish removes the loading screen from the back stack, so Back from the next screen
            // does not return here.
            this.finish();
        }
        else {
            Log.i("INFO", "Onboarding Not Completed");
            Intent intent = new Intent(this, WelcomeActivity.class);
            this.startActivity(intent);

            this.finish();
        }
    }

    /**
     * Registered with registerReceiver and no handler, so onReceive runs on the main thread and
     * may update the meter view directly.
     */
    public class LoadingActivityReceiver extends BroadcastReceiver {

        private LoadingActivity activity = null;

        public LoadingActivityReceiver(LoadingActivity activityIn) {
            activity = activityIn;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("INFO", "LoadingActivityReceiver Got Intent Action [" + intent.getAction() + "], Source [" + intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE") + "]");

            // Each action is tested separately and an intent has one action, so only one branch
            // runs per broadcast. Example: app content adds 50, then menu items adds 50, giving
            // 100; network content adds 100, so 50 + 100 = 150 is capped to 100.
            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED")) {
                activity.loadingPercentComplete += 100;
                activity.loadingPercentComplete = (activity.loadingPercentComplete > 100 ? 100 : activity.loadingPercentComplete);
                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete +  "%]");
                activity.loadingNetworkAppContent = false;

                // Called after every broadcast, since either data set may be the last one to
                // arrive.
                activity.checkLoadingCompletion();
            }
            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                activity.loadingPercentComplete += 50;
                activity.loadingPercentComplete = (activity.loadingPercentComplete > 100 ? 100 : activity.loadingPercentComplete);
                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete +  "%]");
                // Clearing the flag lets a later onStart request content again once menu items are
                // also cleared.
                activity.loadingAppContent = false;

                activity.checkLoadingCompletion();
            }
            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_MENU_ITEMS_RECEIVED")) {
                activity.loadingPercentComplete += 50;
                activity.loadingPercentComplete = (activity.loadingPercentComplete > 100 ? 100 : activity.loadingPercentComplete);
                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete +  "%]");
                activity.loadingMenuItems = false;

                activity.checkLoadingCompletion();
            }
        }
    }
}
