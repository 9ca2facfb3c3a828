/*
 * Shows localized greeting and button texts and asks BaseActivity to load the network content when
 * Get Started is tapped. The loaded content arrives as a broadcast, not a return value. A receiver
 * registered from onStart to onStop catches that broadcast, marks onboarding complete, opens
 * NetworkAppSummaryActivity and finishes this screen.
 */
package com.jalbevel.Swiftwater.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.utilities.AppManager;

/**
 * The first-launch screen that LoadingActivity opens until onboarding is complete. Get Started
 * loads the network's content and then opens NetworkAppSummaryActivity to choose a car wash.
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * Created anew in each onStart and unregistered in onStop, so a broadcast sent while the
     * screen is stopped is missed.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside WelcomeActivity onCreate...");
        setContentView(R.layout.activity_welcome);
        ((TextView) findViewById(R.id.text_welcome_greeting_line_1)).setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_WELCOME_FRAGMENT_GREETING_LINE_1"));
        ((TextView) findViewById(R.id.text_welcome_greeting_line_2)).setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_WELCOME_FRAGMENT_GREETING_LINE_2"));
        Button getStarted=(Button) findViewById(R.id.button_welcome_get_started);
        getStarted.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_WELCOME_FRAGMENT_GET_STARTED"));
        AppManager.getInstance().configureActionButtonFont(this,getStarted);
        getStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                // The source tag travels with the request; the result comes back through the
                // receiver below.
                getNetworkAppContent("com.jalbevel.Swiftwater.SOURCE_WELCOME");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO","Inside WelcomeActivity onStart...");
        broadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("INFO","WelcomeActivity Got Intent Action ["+intent.getAction()+"]");
                SharedPreferences sharedPreferences=getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
                // commit() stores the flag before this screen finishes.
                sharedPreferences.edit().putBoolean("com.jalbevel.Swiftwater.KEY_USER_COMPLETED_ONBOARDING",true).commit();
                startActivity(new Intent(WelcomeActivity.this,NetworkAppSummaryActivity.class));
                finish();
            }
        };
        registerReceiver(broadcastReceiver,new IntentFilter("com.jalbevel.Swiftwater.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED"));
    }

    @Override
    protected void onStop() {
        Log.i("INFO","Inside WelcomeActivity onStop...");
        // Must pair with the registration in onStart; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }
}
