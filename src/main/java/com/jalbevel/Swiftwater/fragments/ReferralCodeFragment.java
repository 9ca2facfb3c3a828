/*
 * Shows the signed-in user's referral code and offers several ways to share an invitation that
 * carries it. When the view is created it checks a login flag in shared preferences; a logged-out
 * user is sent to the AccountOverview screen through TabsActivity, with this screen's arguments
 * passed along, and nothing else is set up. Otherwise it fills the toolbar, gift image,
 * description and titles from the AppManager singleton's appContent JSON and attaches click
 * handlers. It then calls refreshView, which fills the invite message fields that those handlers
 * read later. If the code is still the "....." placeholder, refreshView asks BaseActivity to fetch
 * content; the receiver registered between onStart and onStop calls refreshView again when a
 * broadcast tagged with that request's source arrives.
 */
package com.jalbevel.Swiftwater.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.BaseActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.jalbevel.Swiftwater.utilities.Constants;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invite message fields are shared between refreshView, which writes them, and the click handlers,
 * which read them when tapped, so each share uses the text from the latest refresh.
 */
public class ReferralCodeFragment extends Fragment {
    /**
     * Set through onAttachToContext by either onAttach overload and set to null in onDetach; used
     * for Picasso, the copy toast and AppManager's styling calls.
     */
    Context context;
    /**
     * A new receiver is created in every onStart and unregistered in onStop, so it is registered
     * only while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    FrameLayout frameLayout;
    /**
     * Kept as a field so refreshView can set its text both during first setup and again when the
     * receiver fires.
     */
    TextView referralCode;
    /**
     * Read from the "app" object in onViewCreated before refreshView runs; it goes into the clip
     * label, the email subject and every invite message.
     */
    String sAppName;
    /**
     * Holds HTML markup such as strong and br tags, which the email handler turns into styled text
     * with Html.fromHtml.
     */
    String emailInviteMessage;
    String smsInviteMessage;
    String facebookInviteMessage;
    String twitterInviteMessage;
    String whatsAppInviteMessage;

    /**
     * Both onAttach overloads pass to the same setter, so context is stored whichever one the
     * platform calls; a second call just stores the same host again.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * The only place context is assigned; onDetach is the only place it is cleared.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside ReferralCodeFragment onStart...");
        IntentFilter intentFilter = new IntentFilter();
        // Only this one action is delivered; the receiver also filters on the source extra before
        // acting.
        intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // The receiver keeps this fragment so it can call the private refreshView.
        broadcastReceiver = new ReferralCodeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside ReferralCodeFragment onStop...");
        // Relies on onStart having registered this same receiver instance; the pair keeps the
        // receiver from outliving the started state.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_referral_code , container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");
        try {
            AppManager appManager = AppManager.getInstance();
            SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing flag defaults to false, so a user with no stored session takes the sign-in
            // route.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);
            // Arguments must be present with these keys; the same values are used below both for
            // the pre-login extras and for the toolbar.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            if (userLoggedIn == false) {
                HashMap<String, String> extras = new HashMap<>();
                extras.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                extras.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The extras map holds only strings, so the back-button flag is flattened to "Y"
                // or "N".
                extras.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton) ? "Y" : "N");
                extras.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_YOUR_BONUS_AWAITS"));
                extras.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));
                extras.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_MEMBER_SIGN_UP"));
                extras.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));
                extras.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
                ((TabsActivity) getActivity()).displayFragment("AccountOverview",
                        "Welcome",
                        includeBackButton,
                        extras);
                // Returning here skips all view wiring and refreshView, so a logged-out user never
                // triggers a referral code fetch from this screen.
                return;
            }


            FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.fragment_referral_code_container);
            frameLayout.setBackgroundColor(Constants.COLOR_WHITE);
            TextView textView = (TextView) view.findViewById(R.id.top_toolbar_referral_code_title);
            textView.setText(menuItemTitle);
            ImageView imageView = (ImageView) view.findViewById(R.id.img_referral_code_back_button);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More","More",false, null);
                }
            });
            // GONE, rather than INVISIBLE, also removes the back button's space from the toolbar
            // layout.
            imageView.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true) ? View.VISIBLE : View.GONE);
            AppManager.getInstance().configureBackButtonImage(context, imageView);

            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_referral_code);
            // Toolbar colours and back image come from AppManager, using the context stored at
            // attach time.
            AppManager.getInstance().configureNavigationBarAppearance(context, relativeLayout, textView, imageView);

            ImageView imageViewGiftBox = (ImageView) view.findViewById(R.id.img_referral_code_gift_box);
            // Load the image associated with this view if it exists
            JSONObject stylesObject = AppManager.getInstance().appContent.optJSONObject("styles");
            // optString returns "" for a missing key. The image is loaded only when the value is
            // non-empty and contains "http" somewhere, so a value like "images/gift.png" is
            // skipped and the layout's own drawable stays. The placeholder shows while the
            // download runs.
            String imageUrl = stylesObject.optString("referralBonusImageUrl");
            if (imageUrl.isEmpty() == false && imageUrl.indexOf("http") >= 0) {
                Picasso.with(context)
                        .load(imageUrl)
                        .placeholder(R.drawable.referral_bonus_loading)
                        .into(imageViewGiftBox);
            }

            // Unlike the opt calls, getJSONObject and getString throw JSONException when the key
            // is absent; that jumps to the catch at the end and skips every later listener and
            // refreshView.
            JSONObject referalCodeObject = AppManager.getInstance().appContent.getJSONObject("referralcode");
            String referralIncentiveDescription = referalCodeObject.getString("referralIncentiveDescription");
            TextView textView2 = (TextView) view.findViewById(R.id.text_referral_incentive_description);
            textView2.setText(referralIncentiveDescription);

            TextView textViewReferralHistory = (TextView) view.findViewById(R.id.text_referral_history);
            textViewReferralHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("ReferralHistory","Completed Referrals",false, null);
                }
            });

            JSONObject appObject = AppManager.getInstance().appContent.getJSONObject("app");
            // Must be set before refreshView runs, since every invite message concatenates it.
            sAppName = appObject.getString("appName");

            referralCode = (TextView) view.findViewById(R.id.text_referral_code);
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Touched Referral Code...");
                    // Reads the code from appContent at tap time rather than from the TextView, so
                    // a value delivered by a later refresh is what gets copied.
                    JSONObject controlsObject = AppManager.getInstance().appContent.optJSONObject("referralcode");
                    String controlReferralCode = controlsObject.optString("referralCode");
                    // While the code is still the "....." placeholder, a tap copies nothing and
                    // shows no toast.
                    if (controlReferralCode.equals(".....") == false) {
                        ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip label is the app name followed by " Referral Code"; the clip
                        // text is the bare code.
                        ClipData clip = ClipData.newPlainText(sAppName + " Referral Code", controlReferralCode);
                        clipboard.setPrimaryClip(clip);
                        Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            ImageButton imageButtonEmailInvite = (ImageButton) view.findViewById(R.id.button_referral_email_invite);
            imageButtonEmailInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed EMAIL INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/email");
                    // Subject is the localized prefix, then the app name, then "!".
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));

                    // A chooser is shown on every tap, so the user picks a mail or share app each
                    // time rather than a saved default.
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                }
            });

            ImageButton imageButtonFacebookInvite = (ImageButton) view.findViewById(R.id.button_referral_facebook_invite);

            imageButtonFacebookInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed FACEBOOK INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Fallback target, kept when no location matches or when encoding fails.
                    String myURLString = "https://www.facebook.com";
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    // With no saved location id, the default "" is compared against each
                    // location's id; the first match wins and ends the loop.
                    String locationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
                    // Loop through locations from web service and pick the correct location web address
                    String locationWebAddress = null;
                    JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
                    for (int i=0; i<locationsArray.length(); i++) {
                        JSONObject object = locationsArray.optJSONObject(i);
                        if (locationId.equals(object.optString("locationId")) == true) {
                            locationWebAddress = object.optString("locationWebAddress");
                            break;
                        }
                    }
                    if (locationWebAddress != null) {
                        // Properly encode the location web address
                        try {
                            // URL-encoding lets the address sit safely as the value of the u
                            // parameter; for instance "a b/c" becomes "a+b%2Fc".
                            locationWebAddress = URLEncoder.encode(locationWebAddress, "UTF-8");
                            myURLString = "https://www.facebook.com/sharer/sharer.php?u=" + locationWebAddress;
                        }
                        catch (Exception e) {
                            // On failure myURLString has not been reassigned, so the Facebook
                            // homepage is opened instead.
                            Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
                        }
                    }
                    Log.i("INFO", "Facebook URL for Sharing [" + myURLString + "]");
                    Intent myWebLink = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW lets the system open the URL in a browser or in any app that
                    // handles it.
                    myWebLink.setData(Uri.parse(myURLString));
                    startActivity(myWebLink);
                }
            });

            ImageButton imageButtonTwitterInvite = (ImageButton) view.findViewById(R.id.button_referral_twitter_invite);
            imageButtonTwitterInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed TWITTER INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    String myURLString = "https://www.twitter.com";
                    try {
                        // The message is URL-encoded into the text parameter; if encoding throws,
                        // the catch leaves the Twitter homepage as the target.
                        myURLString = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(twitterInviteMessage, "UTF-8");
                    }
                    catch (Exception e) {
                        Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
                    }
                    Log.i("INFO", "Twitter URL for Sharing [" + myURLString + "]");
                    Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
                    myWebLink.setData(Uri.parse(myURLString));
                    startActivity(myWebLink);
                }
            });

            ImageButton imageButtonWhatsAppInvite = (ImageButton) view.findViewById(R.id.button_referral_whatsapp_invite);
            imageButtonWhatsAppInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed WHATSAPP INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    String myURLString = "https://www.whatsapp.com/";
                    try {
                        // The wa.me link has no phone number in its path, so only the pre-filled
                        // text is passed; the same homepage fallback applies on failure.
                        myURLString = "https://wa.me/?text=" + URLEncoder.encode(whatsAppInviteMessage, "UTF-8");
                    }
                    catch (Exception e) {
                        Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
                    }
                    Log.i("INFO", "WhatsApp URL for Sharing [" + myURLString + "]");
                    Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
                    myWebLink.setData(Uri.parse(myURLString));
                    startActivity(myWebLink);
                }
            });

            // Handle app branding title values
            TextView yourFriendCodeTitle = (TextView) view.findViewById(R.id.text_referral_code_title);
            // Uses the same view id as textViewReferralHistory above, so this sets the label of
            // the view that already has the history click handler.
            TextView referralHistoryTitle = (TextView) view.findViewById(R.id.text_referral_history);
            TextView shareTitle = (TextView) view.findViewById(R.id.text_referral_share_title);
            stylesObject = AppManager.getInstance().appContent.optJSONObject("styles");
            // A non-empty referralCodeTitle in styles overrides the localized default title; an
            // empty or missing one falls back to the localized string.
            String brandedString = stylesObject.optString("referralCodeTitle");
            if (brandedString.isEmpty() == false) yourFriendCodeTitle.setText(brandedString);
            else yourFriendCodeTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_REFERRAL_CODE_FRAGMENT_TITLE"));
            referralHistoryTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
            shareTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));

            // Called last so that sAppName and the referralCode view are both set before the
            // messages are built.
            refreshView();
        }
        catch (JSONException e) {
            final String SOURCE = e.getClass().getSimpleName();
            Log.e("ERROR", "Exception [" + SOURCE + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ReferralCodeFragment onDetach...");
        super.onDetach();
        // Drops the reference to the host once the fragment is detached.
        context = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Only request code 40000 is handled. An empty grantResults array, as for a cancelled
        // request, counts as denied, and only a granted first entry sends the SMS.
        if (requestCode == 40000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for SEND SMS Granted");
                sendSmsButtonPressed();
            }
            else {
                Log.i("INFO", "Permission for SEND SMS Denied");
            }
        }
    }

    /**
     * Shows the current code, starts a fetch while it is the placeholder, and rebuilds all five
     * invite messages from appContent, stored preferences and the currency symbol. For a stored
     * first name N, symbol "$", bonus "10" and app name X, the email opens "N just gave you a FREE
     * $10 credit on X!"; with no stored name it opens "Just gave you…". Missing keys read through
     * optString appear as "" in the text.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");
        JSONObject controlsObject = AppManager.getInstance().appContent.optJSONObject("referralcode");
        String controlReferralCode = controlsObject.optString("referralCode");
        referralCode.setText(controlReferralCode);
        // If referral code is ..... try to get it
        if (controlReferralCode.equals(".....") == true) {
            ((BaseActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_REFERRAL_CODE_REFRESH");
        }
        String referralBonusUSD = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");

        String appStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
        String googlePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userFirstName = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "");
        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Capitalisation differs by case: "Just" opens the sentence alone, while "just" follows a
        // name.
        String firstName = (userFirstName.isEmpty() == true) ? "Just" : userFirstName + " just";
        emailInviteMessage = firstName + " gave you a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + controlReferralCode + "'</strong> on the payment screen inside the app.<br /><br />iOS Download: " + appStoreUrl + "<br />Android Download: " + googlePlayStoreUrl;
        smsInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + controlReferralCode + "' on the payment screen inside the app to claim your award. The iOS download link is: " + appStoreUrl + " and the Android download link is: " + googlePlayStoreUrl;
        facebookInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + controlReferralCode + "' on the payment screen inside the app to claim your award. The iOS download link is: " + appStoreUrl + " and the Android download link is: " + googlePlayStoreUrl;
        twitterInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! Just enter '" + controlReferralCode + "' as your referral code in iOS " + appStoreUrl + " or Android " + googlePlayStoreUrl;
        whatsAppInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! Just enter '" + controlReferralCode + "' as your referral code in iOS " + appStoreUrl + " or Android " + googlePlayStoreUrl;
        // For Italian content only the email and WhatsApp texts are replaced, and they use a euro
        // sign in place of currencySymbol; the SMS, Facebook and Twitter texts stay in English.
        if ("it".equals(languageCode) == true) {
            firstName = (userFirstName.isEmpty() == true) ? "Ti ha appena" : userFirstName + " ti ha appena";
            emailInviteMessage = firstName + " donato \u20ac" + referralBonusUSD + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti) e assicurati di inserire il codice passaparola <strong>'" + controlReferralCode + "'</strong> in fase di pagamento all'interno dell'APP.<br /><br />iOS APP: " + appStoreUrl + "<br />Android APP: " + googlePlayStoreUrl;
            whatsAppInviteMessage = "Hai appena ricevuto \u20ac" + referralBonusUSD + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP e assicurati di inserire il codice passaparola '" + controlReferralCode + "' in fase di pagamento all'interno dell'APP iOS " + appStoreUrl + " o Android " + googlePlayStoreUrl;
        }
    }

    /**
     * Within this class it is reached only from a granted permission result. "smsto:" with no
     * number lets the user choose the recipient, and the body travels in the "sms_body" extra.
     */
    private void sendSmsButtonPressed() {
        Log.i("INFO", "Send SMS Button Pressed");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:"));
        sendIntent.putExtra("sms_body", smsInviteMessage);
        // Starts the activity only when some app can handle it, since startActivity with no
        // matching activity throws ActivityNotFoundException.
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }

    // Refreshes the fragment when app content requested for the referral code arrives
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver {
        /**
         * The reference is passed in explicitly, although as an inner class the receiver can also
         * reach its enclosing fragment.
         */
        private ReferralCodeFragment fragment = null;

        public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment) {
            this.fragment = fragment;
        }
        /**
         * Runs whenever a matching broadcast arrives while the receiver is registered, which is
         * between onStart and onStop.
         */
        public void onReceive(Context context, Intent intent) {
            Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // Content fetched for any other source is ignored here.
            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED") == true) {
                String sourceString = intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE");
                // Putting the constant first makes a missing source extra compare as false instead
                // of throwing.
                if ("com.jalbevel.Swiftwater.SOURCE_REFERRAL_CODE_REFRESH".equals(sourceString) == true) {
                    fragment.refreshView();
                }
            }
        }
    }
}
