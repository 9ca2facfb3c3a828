/*
 * Routes the user into the wash-club flow and, when the user has no membership yet, shows an
 * invitation screen. onViewCreated first sends a logged-out user to the account screen along with
 * this screen's id, title and back flag. It sends a user with a saved wash code to the wash-code
 * screen, and one whose app content marks the membership purchased to the summary. Otherwise it
 * shows the invitation with continue disabled and requests an app-content refresh tagged with this
 * screen's source. The receiver, registered between onStart and onStop, passes a matching
 * broadcast to checkPurchasedStatus, which either jumps to the summary or enables continue.
 * Continue then picks the disclaimer, RFID question or plan-selection screen from style flags.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.BaseActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubFragment extends Fragment {

    FrameLayout frameLayout;
    Button continueButton;
    /**
     * A new receiver is created on each onStart and unregistered in onStop, so exactly one is
     * registered while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashMemberClubFragment onStart...");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // Creating the instance here lets onStop unregister the very object that was registered.
        this.broadcastReceiver = new CarWashMemberClubFragmentReceiver(this);
        // Registered on the host activity; the filter lets through only the app-content-received
        // action.
        getActivity().registerReceiver(this.broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMemberClubFragment onStop...");
        // Must be paired with the registration in onStart, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(this.broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreateView...");
        View rootView = inflater.inflate(R.layout.fragment_car_wash_member_club, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onViewCreated...");

        // Mode 0 is MODE_PRIVATE; login state and the wash code are both read from this store.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);
        // These arguments are read before the login check so they can be handed to the account
        // flow as the screen to come back to.
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        if (!userLoggedIn) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parameters.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds only strings, so the back-button flag is encoded as "Y" or "N".
            parameters.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
            parameters.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_YOUR_MEMBERSHIP_AWAITS"));
            parameters.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));
            parameters.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_MEMBER_SIGN_UP"));
            parameters.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
            parameters.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
            // Returns before any view is set up, so nothing below runs for a logged-out user.
            return;
        }

        // Looked up before the early returns below because checkPurchasedStatus relies on this
        // field.
        this.continueButton = (Button)view.findViewById(R.id.button_car_wash_member_club_continue);

        // If the user already has a wash code then no option is to be shown, just show the wash code
        // and return
        String carWashCode = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE", "");
        // Any non-empty saved code wins over the purchase flag and over everything else below.
        if (!carWashCode.isEmpty()) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, null);
            return;
        }

        // Wash code is empty, so we might need to show the membership purchase option if not already purchased

        // Check Purchased status and move on appropriately if already purchased
        final String sPurchasedCarWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        // optString gives "" when the key is missing, so only the exact string "Y" counts as
        // purchased. The value is final so the continue listener can capture it.
        Log.i("INFO", "Car Wash Membership Purchased [" + sPurchasedCarWashMembership + "]");
        // When it is not "Y", continue is disabled and a refresh is requested tagged
        // SOURCE_CAR_WASH_MEMBERSHIP_REFRESH. The button becomes usable only once
        // checkPurchasedStatus handles that tagged reply, in case the purchase happened elsewhere.
        if (sPurchasedCarWashMembership.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            return;
        }

        // Not purchased yet
        continueButton.setEnabled(false);
        ((BaseActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");    // Refresh here in case just purchased elsewhere

        // Logo
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        // Picasso loads the logo from the app-content URL into the view, using the attached host
        // as its context.
        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context)
                .load(carWashLogoImageUrl)
                .into(logoImageView);

        // Title and descriptive text
        String washClubOverviewTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubOverviewTitle");
        // Used when the styles give no overview title or an empty one.
        String carWashMemberTitle = "Wash Club Member Program";
        if (!washClubOverviewTitle.isEmpty())
            carWashMemberTitle = washClubOverviewTitle;
        final TextView textView = (TextView) view.findViewById(R.id.text_car_wash_member_club_title);
        textView.setText(carWashMemberTitle);
        String carWashMemberClubInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashMemberClubInvitationText");
        final TextView textView2 = (TextView) view.findViewById(R.id.text_car_wash_member_club_overview);
        textView2.setText(carWashMemberClubInvitationText);

        // Set up button
        continueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed CONTINUE...");
                        v.playSoundEffect(AudioManager.FX_KEY_CLICK);

                        if (sPurchasedCarWashMembership.equals("Y")) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                        } else {
                            // A new map is built on each press. The previous-fragment id lets the
                            // disclaimer's back button return here, and "N" plus an empty RFID tag
                            // mark a standard, non-discounted membership.
                            HashMap<String, String> parameters = new HashMap<>();
                            parameters.put("com.jalbevel.Swiftwater.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
                            parameters.put("com.jalbevel.Swiftwater.KEY_DISCOUNTED_PLANS", "N");
                            parameters.put("com.jalbevel.Swiftwater.KEY_RFID_TAG_NUMBER", "");         // Standard membership

                            // Read at click time, so flags from a refresh that arrived after the
                            // view was built are honoured.
                            String washClubDisclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
                            String washClubRfidQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionEnabled");

                            // The disclaimer takes precedence. With both flags "Y" the disclaimer
                            // is shown, and its continue goes straight to plan selection. With
                            // only the RFID flag "Y" the question is shown, and with neither the
                            // plans are shown.
                            if (!washClubDisclaimerEnabled.isEmpty() && washClubDisclaimerEnabled.equals("Y")) {    // Show the disclaimer screen
                                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, parameters);
                            } else if (!washClubRfidQuestionEnabled.isEmpty() && washClubRfidQuestionEnabled.equals("Y")) {   // If we don't show the disclaimer, maybe ask the RFID question
                                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, parameters);
                            } else {
                                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parameters);
                            }
                        }
                    }
                }
        );

        // Text Color
        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        TextView textViewTitle = (TextView) view.findViewById(R.id.text_car_wash_member_club_title);
        TextView textViewOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_overview);
        // The colour is applied only when the string contains "rgb"; otherwise the layout's text
        // colours stay.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
            int newTextColor = AppManager.getInstance().getColorWithRGB(textColor);
            textViewTitle.setTextColor(newTextColor);
            textViewOverview.setTextColor(newTextColor);
        }

        // Button Color
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // Same validity test as the disclaimer screen: each end must be non-null, not "null",
        // non-empty and contain "rgb".
        boolean configured = !(buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0);
        configured = configured && !(buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0);
        // A valid two-colour gradient takes precedence. Otherwise a single valid button colour is
        // used, and if neither is valid the layout's background is kept.
        if (configured) {
            int[] colors = new int[] { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                    AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)  };
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            continueButton.setBackground(gradientDrawable);
        }
        else {
            // Fallback gives a solid fill with the same 8 dp rounded-rectangle shape as the
            // gradient case.
            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int newButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(newButtonColor);
                continueButton.setBackground(gradientDrawable);
            }
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    /**
     * Called by the receiver after a tagged refresh. It reads the purchase flag from the current
     * app content rather than the value captured when the view was built, so a purchase made
     * elsewhere is picked up.
     */
    private void checkPurchasedStatus() {
        String sPurchasedCarWash = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedCarWash + "]");
        if (sPurchasedCarWash.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
        } else {
            // This is the only place on this screen where continue is enabled after being disabled
            // in onViewCreated.
            continueButton.setEnabled(true);
        }
    }

    /**
     * Inner class that also keeps an explicit reference to the fragment, which it uses to call
     * back into checkPurchasedStatus.
     */
    public class CarWashMemberClubFragmentReceiver extends BroadcastReceiver {

        private CarWashMemberClubFragment fragment = null;

        public CarWashMemberClubFragmentReceiver(CarWashMemberClubFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "CarWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]";
            Log.i("", message);
            // Is this message for us?
            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // The source extra tells this screen's own refresh apart from other app-content
                // broadcasts sharing the same action.
                String source = intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE");
                // Only refreshes tagged with this screen's source react; other app-content
                // broadcasts are ignored.
                if ("com.jalbevel.Swiftwater.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH".equals(source)) {
                    this.fragment.checkPurchasedStatus();
                }
            }
        }
    }
}
