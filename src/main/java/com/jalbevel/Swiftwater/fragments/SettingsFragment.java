/*
 * Builds a settings screen whose rows, labels and actions depend on two things: whether a user is
 * signed in, read from shared preferences, and flags in the app content JSON held by AppManager.
 * onViewCreated binds the layout's views into fields, sets localized labels, and then calls
 * refreshView. refreshView decides each row's visibility and attaches click listeners that pass
 * navigation to TabsActivity.displayFragment. Signing out clears the stored user keys, reruns
 * refreshView and asks the activity to reload app content. Toggling the push switch posts the new
 * value through Volley, and a reply whose error field is false triggers another app content
 * reload.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.BaseActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.jalbevel.Swiftwater.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment casts its host activity to TabsActivity for navigation, and it reads the
 * INCLUDE_BACK_BUTTON, FRAGMENT_ID and MENU_ITEM_TITLE arguments. Views are looked up once in each
 * onViewCreated and kept in fields, so refreshView can change them again later.
 */
public class SettingsFragment extends Fragment {

    /**
     * View fields below are assigned in onViewCreated and read by refreshView. They are null until
     * the view exists, so refreshView has to run after onViewCreated; the shown code only calls it
     * from there and from signOut, which is reached through a button in that view.
     */
    RelativeLayout accountHeaderContainer;
    TextView firstName;
    TextView emailAddress;
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowUpdateCard;
    RelativeLayout rowChangePassword;
    RelativeLayout rowManageDevices;
    TextView phoneNumber;
    Switch pushNotificationsSwitch;
    RelativeLayout rowTextMessages;
    Switch textMessagesSwitch;
    RelativeLayout rowContactSupport;

    /**
     * Set on attach and cleared in onDetach. It is used by the AppManager theming helpers and to
     * build the sign-out AlertDialog, so both need the fragment to be attached.
     */
    Context context;
    FrameLayout frameLayout;
    Button signOutButton;

    @Override
    public void onAttach(Context context) {
        // In the framework Fragment, the base onAttach(Context) also calls onAttach(Activity) when
        // the host is an activity. So onAttachToContext can run twice with the same object, and
        // the second assignment changes nothing.
        super.onAttach(context);
        Log.i("INFO","Inside SettingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        // On platform levels without the Context overload, this is the only attach callback, so it
        // alone sets context there.
        super.onAttach(activity);
        Log.i("INFO","Inside SettingsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Both attach paths store the context here, so they leave the fragment in the same state.
     */
    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside SettingsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside SettingsFragment onCreateView...");
        // Passing false for attachToRoot returns the inflated view without adding it to the
        // container; the framework adds the returned view itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside SettingsFragment onViewCreated...");

        TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_settings_title);
        // The toolbar title is looked up by key at view creation, so it follows the current
        // localization each time the view is rebuilt.
        String title = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_MENU_ITEM_SETTINGS");
        titleTextView.setText(title);
        ImageView backButton = (ImageView) view.findViewById(R.id.img_settings_back_button);
        // Back always shows the More fragment titled More, with no back button and no params. The
        // cast assumes the host activity is a TabsActivity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed BACK");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
            }
        });
        // getBoolean returns false when the key is absent, so the back button stays hidden unless
        // the caller set it to true. The same argument is read again by the sign-in row and passed
        // on as a Y or N value.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        backButton.setVisibility((includeBackButton) ? View.VISIBLE : View.GONE);

        // Both theming helpers take the stored context. onAttach runs before onViewCreated in the
        // fragment lifecycle, so context is set at this point.
        AppManager.getInstance().configureBackButtonImage(context, backButton);
        RelativeLayout toolbar = (RelativeLayout) view.findViewById(R.id.top_toolbar_settings);
        AppManager.getInstance().configureNavigationBarAppearance(context, toolbar, titleTextView, backButton);

        // These fields are the views refreshView shows, hides or fills. The locals bound further
        // down only receive fixed localized labels.
        accountHeaderContainer = (RelativeLayout) view.findViewById(R.id.settings_account_header_container);
        firstName = (TextView) view.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = (TextView) view.findViewById(R.id.text_settings_account_header_email);
        rowSignUpSignIn = (RelativeLayout) view.findViewById(R.id.settings_row_account_sign_up_sign_in);
        rowPhoneNumber = (RelativeLayout) view.findViewById(R.id.settings_row_account_phone_number);
        rowUpdateCard = (RelativeLayout) view.findViewById(R.id.settings_row_update_card);
        rowChangePassword = (RelativeLayout) view.findViewById(R.id.settings_row_change_password);
        rowManageDevices = (RelativeLayout) view.findViewById(R.id.settings_row_manage_devices);
        phoneNumber = (TextView) view.findViewById(R.id.text_settings_account_phone_number);
        pushNotificationsSwitch = (Switch ) view.findViewById(R.id.switch_settings_row_push_notifications);
        rowTextMessages = (RelativeLayout) view.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch = (Switch ) view.findViewById(R.id.switch_settings_row_text_messages);
        rowContactSupport = (RelativeLayout) view.findViewById(R.id.settings_row_contact_support);
        signOutButton = (Button) view.findViewById(R.id.button_settings_sign_out);

        String versionStringFragment = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_VERSION");
        // The version text is the localized prefix followed by a fixed version number, then a
        // newline and a credit line.
        String versionString = versionStringFragment + " 1.5\nPowered by Example Apps";
        TextView appVersion = (TextView) view.findViewById(R.id.text_settings_version);
        appVersion.setText(versionString);

        TextView sectionTitleAccount = (TextView) view.findViewById(R.id.text_settings_account_section_title);
        // This is the same view id as the phoneNumber field. The prompt set here stays when the
        // user is signed out and is replaced by refreshView when the signed-in phone row is shown.
        TextView settingsPhoneNumber = (TextView) view.findViewById(R.id.text_settings_account_phone_number);
        TextView settingsUpdateCard = (TextView) view.findViewById(R.id.text_settings_update_card);
        TextView settingsChangePassword = (TextView) view.findViewById(R.id.text_settings_change_password);
        TextView settingsManageDevices = (TextView) view.findViewById(R.id.text_settings_manage_devices);
        TextView sectionTitleNotifications = (TextView) view.findViewById(R.id.text_settings_notifications_section_title);
        TextView settingsPushNotifications = (TextView) view.findViewById(R.id.text_settings_push_notifications);
        TextView sectionTitleHelp = (TextView) view.findViewById(R.id.text_settings_help_section_title);
        TextView settingsContactSupport = (TextView) view.findViewById(R.id.text_settings_contact_support);
        TextView settingsSignUpSignIn = (TextView) view.findViewById(R.id.text_settings_account_sign_up_sign_in);

        // Each label comes from AppManager.getLocalizedString, keyed by a constant string, so
        // changing wording means changing the localized strings rather than this code.
        String textAccount = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_ACCOUNT");
        String textPhoneNumber = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");
        String textUpdateCard = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD");
        String textChangePassword = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD");
        String textManageDevices = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES");
        String textNotifications = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS");
        String textPushNotifications = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS");
        String textHelp = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_HELP");
        String textContactSupport = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT");
        String textSignUpSignIn = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SIGN_UP_OR_SIGN_IN");

        sectionTitleAccount.setText(textAccount);
        settingsPhoneNumber.setText(textPhoneNumber);
        settingsUpdateCard.setText(textUpdateCard);
        settingsChangePassword.setText(textChangePassword);
        settingsManageDevices.setText(textManageDevices);
        sectionTitleNotifications.setText(textNotifications);
        settingsPushNotifications.setText(textPushNotifications);
        sectionTitleHelp.setText(textHelp);
        settingsContactSupport.setText(textContactSupport);
        settingsSignUpSignIn.setText(textSignUpSignIn);

        String textSignOut = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_SIGN_OUT");

        signOutButton.setText(textSignOut);
        AppManager.getInstance().configureActionButtonFont(context, signOutButton);

        // refreshView runs last because it reads the fields bound above and may overwrite the
        // phone label set just before.
        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside SettingsFragment onDetach...");
        super.onDetach();
        // After detach, context is null. Any later use, such as building the sign-out dialog,
        // needs the fragment to be attached again first.
        context = null;
    }

    /**
     * Reached only from the Yes button of the sign-out confirmation dialog built in refreshView.
     */
    private void signOut() {
        Log.i("INFO","Sign Out...");

        // clear the user related data in Shared Preferences

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The two login flags are set to false, and the email and first name are set to empty
        // strings rather than removed. commit writes all four at once and blocks until done, so
        // the refreshView call below already reads KEY_USER_LOGGED_IN as false and takes the
        // signed-out branch.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);
        editor.putBoolean("com.jalbevel.Swiftwater.KEY_DEVICE_MANAGER_LOGGED_IN", false);
        editor.putString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS","");
        editor.putString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME","");
        editor.commit();

        // then refresh the View

        refreshView();

        // also reload the app content

        ((BaseActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_SIGN_OUT_REFRESH");
    }

    /**
     * Derives the whole screen from the login flag in shared preferences and from appContent. Each
     * run replaces the click listeners rather than adding more, so calling it again after sign out
     * does not stack handlers. A JSONException from a required key ends the run at that point,
     * which leaves the rows after it as they were.
     */
    private void refreshView() {
        Log.i("INFO","Refresh View...");

        try {

            SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            boolean isUserLoggedIn = preferences.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);
            // Both reads fall back to defaults: not signed in, and an empty email, when the keys
            // have never been written.
            String emailValue = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

            if (isUserLoggedIn) {
                accountHeaderContainer.setVisibility(View.VISIBLE);
                // Welcome is used only when the first-name key is absent. After sign out the key
                // holds an empty string, but the header is hidden in that case anyway.
                String firstNameValue = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "Welcome");
                firstName.setText(firstNameValue);
                emailAddress.setText(emailValue);
            } else {
                accountHeaderContainer.setVisibility(View.GONE);
            }

            if (isUserLoggedIn) {

                rowSignUpSignIn.setVisibility(View.GONE);

                // optString returns an empty string for a missing key, which counts as not Y.
                // optJSONObject gives null when styles is absent, so these lines rely on
                // appContent holding a styles object.
                String smsVerificationValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                String hidePhoneNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");

                // The phone row is hidden when either flag is exactly Y. For example,
                // includeSmsVerification Y with hideSettingsPhoneNumber N still hides it, and only
                // N or missing values for both show it.
                if (((!smsVerificationValue.isEmpty()) && (smsVerificationValue.equals("Y"))) ||
                    ((!hidePhoneNumber.isEmpty()  )  && (hidePhoneNumber.equals("Y")))) {

                    rowPhoneNumber.setVisibility(View.GONE);

                } else {

                    rowPhoneNumber.setVisibility(View.VISIBLE);
                    String enterPhoneNumber = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");

                    JSONObject settingsObject = AppManager.getInstance().appContent.getJSONObject("settings");
                    // getJSONObject and getString throw JSONException when settings or phoneNumber
                    // is absent, which ends the refresh in the outer catch. A JSON null comes back
                    // as the text null, which is why that text is tested next.
                    String phoneNumberValue = settingsObject.getString("phoneNumber");

                    String phoneNumberString = enterPhoneNumber;
                    // A stored value of 5550100 shows as "Phone 5550100". An empty value or the
                    // text null keeps the localized enter-phone prompt.
                    if ((!phoneNumberValue.isEmpty()) && (!"null".equals(phoneNumberValue))) {
                        String phonePrefix = "Phone";
                        phoneNumberString = phonePrefix + " " + phoneNumberValue;
                    }

                    phoneNumber.setText(phoneNumberString);
                    // The listener is attached only in the visible branch and opens the
                    // PhoneNumber fragment with a back button.
                    rowPhoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed PHONE NUMBER");
                            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            ((TabsActivity) getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);
                        }
                    });
                }

                // handle the update card row, shown only for the Stripe payment processor

                int visibility = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE ? View.VISIBLE : View.GONE);

                // The row is visible only when the configured processor constant is STRIPE. The
                // listener is attached either way, but a GONE view takes no taps.
                rowUpdateCard.setVisibility(visibility);
                rowUpdateCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed UPDATE CARD");
                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        ((TabsActivity) getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);
                    }
                });

                // Change password is always offered to a signed-in user, whatever the styles flags
                // say.
                rowChangePassword.setVisibility(View.VISIBLE);
                rowChangePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO","Pressed CHANGE PASSWORD");
                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        ((TabsActivity)getActivity()).displayFragment("ChangePassword", "Change Password", true, null);
                    }
                });

            } else {

                // if NOT logged in, then display the "Sign Up" or "Sign In" row and hide the other rows

                rowSignUpSignIn.setVisibility(View.VISIBLE);
                // Signed out, every account row except sign-up or sign-in is hidden, so stale
                // listeners from a signed-in run cannot be reached.
                rowPhoneNumber.setVisibility(View.GONE);
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);

                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SIGN UP or SIGN IN");
                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        // The current fragment id, menu title and back-button flag are forwarded
                        // under KEY_PRE_LOGIN_* keys. The boolean is carried as Y or N because the
                        // params map holds only strings.
                        String id = getArguments().getString("FRAGMENT_ID");
                        String title = getArguments().getString("MENU_ITEM_TITLE");
                        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

                        HashMap<String,String> params = new HashMap<String,String>();
                        params.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID",id);
                        params.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE",title);
                        params.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton) ? "Y" : "N");

                        // The localized texts for the overview title, the sign-up toolbar and the
                        // three descriptions go in the same map. The AccountOverview fragment
                        // receives all of this screen's sign-in wording through params.
                        String stringYourAccount = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_YOUR_ACCOUNT");
                        String stringAccountOverviewDescriptionSettingsSignIn = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN");
                        String stringSignUp = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SIGN_UP");
                        String stringAccountSignUpDescriptionSettingsSignIn = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN");
                        String stringAccountSignInDescriptionSettingsSignIn = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN");

                        params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE",stringYourAccount);
                        params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION",stringAccountOverviewDescriptionSettingsSignIn);
                        params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE",stringSignUp);
                        params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION",stringAccountSignUpDescriptionSettingsSignIn);
                        params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",stringAccountSignInDescriptionSettingsSignIn);

                        ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, params);
                    }
                });
            }

            String deviceManagerValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");
            // The device manager row depends only on the includeDeviceManager flag being exactly
            // Y, independent of login state.
            int visibility = ((!deviceManagerValue.isEmpty()) && (deviceManagerValue.equals("Y"))) ? View.VISIBLE : View.GONE;
            rowManageDevices.setVisibility(visibility);
            rowManageDevices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed MANAGE DEVICES");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("Devices", "Manage Devices", true, null);
                }
            });

            JSONObject settings = AppManager.getInstance().appContent.getJSONObject("settings");
            String pushNotificationsValue = settings.getString("enablePushNotifications");
            // enablePushNotifications is required. Any value other than exactly Y, including N, an
            // empty string or null text, leaves the switch off.
            boolean pushNotificationsOn = ( ("Y".equals(pushNotificationsValue)) ? true : false );
            // Any earlier listener is removed and the state is set before this listener is
            // attached. Showing the stored value therefore does not call
            // updatePushNotificationSetting.
            pushNotificationsSwitch.setOnCheckedChangeListener(null);
            pushNotificationsSwitch.setChecked(pushNotificationsOn);
            // Each user toggle posts Y or N to the server. The error listener only logs, so a
            // failed request leaves the switch at the user's choice until app content is reloaded
            // and refreshView runs again.
            pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("INFO","Push Notifications Enabled [" + isChecked + "]");
                    String enabledValue = (isChecked) ? "Y" : "N";
                    updatePushNotificationSetting(enabledValue);
                }
            });

            // hide the text messaging settings row
            rowTextMessages.setVisibility(View.GONE);

            // The support URL is read at tap time, so a change to appContent after this refresh is
            // still used without another refresh.
            rowContactSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO","Pressed CONTACT SUPPORT");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // check for the settingContactSupportUrl value, if this is set,
                    // then launch it, else do the default...

                    String settingContactSupportUrlValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");

                    // Any value containing http anywhere is treated as a URL. A value starting
                    // with https opens in a viewer, while an empty value or one without http falls
                    // back to composing an email.
                    if ( (settingContactSupportUrlValue.isEmpty()) || (settingContactSupportUrlValue.indexOf("http") < 0) ) {

                        // do the default
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/email");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@washapp.example"});
                        // The message body starts with a run of blank lines, then a separator,
                        // followed by the manufacturer, model and OS release from Build and a
                        // fixed app version.
                        String deviceInfo = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.5";
                        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
                        // createChooser lets the user pick which installed app handles the send
                        // intent, titled Send Email.
                        startActivity(Intent.createChooser(intent, "Send Email"));

                    } else {

                        // launch the URL

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The stored text is parsed as given, and ACTION_VIEW lets the system pick
                        // the app that opens it.
                        i.setData(Uri.parse(settingContactSupportUrlValue));
                        startActivity(i);

                    }

                }
            });


            // The sign-out button and its listener exist only for a signed-in user. The signed-out
            // branch just hides the button, leaving the old listener on a GONE view.
            if (isUserLoggedIn) {
                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SIGN OUT");
                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        String signOut = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_SETTINGS_FRAGMENT_SIGN_OUT");

                        // The dialog is built from the context field, which is set while the
                        // fragment is attached. Cancel only dismisses, and Yes dismisses before
                        // signing out.
                        final AlertDialog mAlertDialog = new AlertDialog.Builder(context).create();
                        mAlertDialog.setTitle(signOut + "?");
                        mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CANCEL"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_YES"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // signOut reruns refreshView, which hides this button and replaces
                                // the screen's listeners, so it is called after the dialog is
                                // gone.
                                signOut();
                            }
                        });
                        mAlertDialog.show();
                    }
                });
            } else {
                // hide the "Sign Out" button
                signOutButton.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // Only JSON errors are caught, and they are just logged. Rows after the failing lookup
            // keep their previous state.
            Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
        }

    }

    /**
     * Sends the app id, the stored device id and a Y or N value as a JSON body through the shared
     * Volley queue. It is called from the push switch listener, and the reply, handled
     * asynchronously, may reload app content.
     */
    private void updatePushNotificationSetting(String enabled) {
        Log.i("INFO","Update Push Notification Setting... Enabled [" + enabled + "]");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getStoredDeviceId();

        Map<String,String> params = new HashMap<String,String>();
        params.put("appid",AppManager.getInstance().getAppId());
        params.put("deviceid",deviceId);
        params.put("enabled",enabled);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Update Push Notification Setting) = [" + response.toString() + "]");

                try {
                    // getBoolean throws when the error field is missing or not boolean. That lands
                    // in the catch below, so no reload happens.
                    boolean error = response.getBoolean("error");

                    // getActivity is null if the fragment detached before the reply arrived, and
                    // the check skips the reload in that case. The cast again assumes a
                    // TabsActivity host.
                    if (!error && getActivity() != null) {

                        // reload the app content to pick up the new setting
                        ((TabsActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.vendor.example/ws/mobile/updatepushnotificationsetting.php";

        // With a non-null body, this JsonObjectRequest constructor sends a POST. new
        // JSONObject(params) turns the map into an object such as appid, deviceid and enabled Y.
        JsonObjectRequest request = new JsonObjectRequest(url,
                new JSONObject(params),
                successListener,
                errorListener);
        request.setShouldCache(false); // disable caching

        // Access the RequestQueue through the "singleton" access point in the AppManager class
        AppManager.getInstance().httpRequestQueue.add(request);
        // The request runs asynchronously on the queue, so this log line usually appears before
        // the response or error is logged.
        Log.i("INFO","Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Same request pattern as the push setting, but keyed by the stored email address instead of
     * the device id. An empty email is sent when none is stored.
     */
    private void updateTextMessageSetting(String enabled) {
        Log.i("INFO","Update Text Message Setting... Enabled [" + enabled + "]");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Empty is the default when no email key exists, and signOut also writes an empty string
        // here.
        String emailValue = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", emailValue);
        params.put("enabled", enabled);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + response.toString() + "]");

                try {
                    // As in the push handler, a missing error field throws and is logged by the
                    // catch without a reload.
                    boolean error = response.getBoolean("error");
                    // A false error field asks the activity to reload app content, tagged with the
                    // text-message source key.
                    if (!error) {
                        ((TabsActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        // This uses a separate endpoint from the push setting, with the same POST body shape apart
        // from email replacing deviceid.
        String url = "https://www.vendor.example/ws/mobile/updatetextmessagesetting.php";

        JsonObjectRequest request = new JsonObjectRequest(url,
                new JSONObject(params),
                successListener,
                errorListener);
        request.setShouldCache(false); // disable caching

        // Access the RequestQueue through the "singleton" access point in the AppManager class
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }
}
