/*
 * Shows the pet wash member club screen, and the user's state decides where they go. onViewCreated
 * reads a login flag from shared preferences. A logged-out user is sent to the account overview
 * with parameters that describe how to return here. A logged-in member who has purchased is sent
 * to the summary. Anyone else sees the invitation with Continue disabled while a refresh of the
 * app content, tagged with this screen's source, is requested. The receiver, registered from
 * onStart to onStop, catches the matching app-content broadcast and calls checkPurchasedStatus.
 * That method reuses the continueButton field set in onViewCreated, so the refresh result either
 * navigates to the summary or enables Continue.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class PetWashMemberClubFragment extends Fragment {
    /**
     * Holds the host from attach until onDetach clears it; Picasso uses it to load the logo.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Assigned only in the logged-in branch of onViewCreated; checkPurchasedStatus relies on it
     * being set there before a refresh broadcast arrives.
     */
    Button continueButton;
    /**
     * Kept as a field so onStop unregisters the same instance that onStart registered.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this deprecated overload, so both versions route to
     * onAttachToContext. If both run, the context is simply assigned twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");

        // Only the app-content-received action is accepted; which request caused it is filtered
        // later by the source extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);
        // A new receiver is created on each start and registered on the host activity, paired with
        // the unregister call in onStop.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");
        // A missing key defaults to false, so a fresh install is treated as logged out.
        boolean bLoggedIn = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.jalbevel.Swiftwater.KEY_USER_LOGGED_IN", false);

        // The arguments must be present; the three values are forwarded unchanged so the login
        // flow can reopen this same screen.
        String sFragmentId = getArguments().getString("FRAGMENT_ID");
        String sMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        final String sPurchasedPetWashMembership;

        if (!bLoggedIn) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_FRAGMENT_ID", sFragmentId);
            params.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sMenuItemTitle);
            // The map holds only strings, so the boolean travels as "Y" or "N"; true becomes "Y".
            params.put("com.jalbevel.Swiftwater.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", bIncludeBackButton ? "Y" : "N");
            params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");
            params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            params.put("com.jalbevel.Swiftwater.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButton, params);
        } else {
            // User Is logged In
            continueButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_continue);
            // optString yields an empty string for a missing key, so any value other than "Y"
            // counts as not purchased. The variable is final because the click listener captures
            // it.
            sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
            Log.i("INFO", "Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");

            // A member who has already purchased leaves at once, before any view on this screen is
            // filled in.
            if (sPurchasedPetWashMembership.equals("Y")) {
                // User Has Already Purchased Pet Wash Membership
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
            } else {
                // User Has Not Purchased Pet Wash Membership
                continueButton.setEnabled(false);

                // Refresh AppContent
                String sSource = "com.jalbevel.Swiftwater.SOURCE_PET_WASH_MEMBERSHIP_REFRESH";
                ((BaseActivity) getActivity()).getAppContent(sSource);

                // The logo, text and colours come from the cached content already in AppManager,
                // while the refresh requested above is still in flight.
                String sCarWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
                ImageView carWashAppLogoImageView = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
                Picasso.with(context).load(sCarWashLogoImageUrl).into(carWashAppLogoImageView);

                String sPetWashMemberClubInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");
                TextView overviewTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);
                overviewTextView.setText(sPetWashMemberClubInvitationText);

                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed CONTINUE...");
                        view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                        if (sPurchasedPetWashMembership.equals("Y")) {
                            // User Has Already Purchased Pet Wash Membership
                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                        } else {
                            // User Has Not Purchased Pet Wash Membership
                            HashMap<String, String> params = new HashMap<String, String>();
                            // Tags the navigation with this screen's id as the previous fragment
                            // for the plan selection screen.
                            params.put("com.jalbevel.Swiftwater.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");

                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, params);
                        }
                    }
                });

                // Both colours are read from the "styles" object, not from the membership object.
                String sCarWashTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                String sCarWashButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                TextView titleTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_title);

                // Only strings containing "rgb" are passed to getColorWithRGB. An empty value or
                // another format leaves the layout's default colours, and the title and overview
                // always share one colour.
                if (!sCarWashTextColor.isEmpty() && sCarWashTextColor.indexOf("rgb") >= 0) {
                    int nColor = AppManager.getInstance().getColorWithRGB(sCarWashTextColor);
                    titleTextView.setTextColor(nColor);
                    overviewTextView.setTextColor(nColor);
                }

                // The same rgb check guards the button colour; without a match the layout's own
                // button background stays.
                if (!sCarWashButtonColor.isEmpty() && sCarWashButtonColor.indexOf("rgb") >= 0) {
                    int nColor = AppManager.getInstance().getColorWithRGB(sCarWashButtonColor);

                    GradientDrawable gradientDrawable = new GradientDrawable();
                    // A corner radius of 8 dp is converted to pixels, so the rounding looks the
                    // same at any screen density.
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(nColor);

                    // This drawable replaces the button's whole background, not just its tint.
                    continueButton.setBackground(gradientDrawable);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");
        super.onDetach();
        // Clearing the context after detach means this fragment keeps no reference to an activity
        // it no longer belongs to.
        this.context = null;
    }

    /**
     * Runs after a tagged refresh, so the purchased flag read here reflects the reloaded app
     * content rather than the value captured in onViewCreated.
     */
    private void checkPurchasedStatus() {
        String sPurchasedPetWashMembership;
        sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedPetWashMembership + "]");

        if (sPurchasedPetWashMembership.equals("Y")) {
            // User Has Already Purchased Pet Wash Membership
            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
        } else {
            // This is the only place Continue is re-enabled after onViewCreated disabled it, so
            // the button stays off until the refresh result arrives.
            continueButton.setEnabled(true);
        }
    }

    // -------------------- BroadcastReceiver --------------------

    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {
        /**
         * The reference is passed in explicitly so the receiver can call the fragment's private
         * checkPurchasedStatus.
         */
        private PetWashMemberClubFragment fragment = null;

        public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again below, since onReceive gets whatever intent the system
            // delivers to this receiver.
            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // The source extra names the request that triggered this content load.
                String sSource = intent.getStringExtra("com.jalbevel.Swiftwater.SOURCE");

                // Only the refresh tagged with this fragment's source counts, so app-content
                // broadcasts started elsewhere never enable Continue.
                if ("com.jalbevel.Swiftwater.SOURCE_PET_WASH_MEMBERSHIP_REFRESH".equals(sSource)) {
                    // A receiver registered without a handler gets its callbacks on the main
                    // thread, so the views can be updated here directly.
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }
}
