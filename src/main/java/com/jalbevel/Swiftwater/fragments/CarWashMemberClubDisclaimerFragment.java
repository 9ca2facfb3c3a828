/*
 * Shows a wash-club disclaimer screen whose continue button stays disabled until the user turns on
 * an acknowledge switch. onViewCreated reads the parameter map passed in the fragment arguments
 * and shares it with both click handlers. Back goes to the fragment id stored in that map, and
 * continue passes the same map on to the plan-selection screen. refreshView sets the button's
 * enabled flag and background from the switch. It runs once after setup and again on every toggle,
 * so it needs both views assigned first.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubDisclaimerFragment extends Fragment {

    /**
     * Assigned in onViewCreated and read by refreshView, which must not run before they are set.
     */
    Button continueButton;
    TextView disclaimerText;
    Switch switchAcknowledge;
    /**
     * Holds the host stored on attach and is cleared in onDetach so the fragment does not keep it
     * afterwards.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Deprecated entry point kept for older platforms; both overloads store the same host through
     * onAttachToContext, so running either or both leaves the field pointing at the host.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreateView...");
        View rootView = inflater.inflate(R.layout.fragment_car_wash_member_club_disclaimer, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle bundle) {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onViewCreated...");

        // The arguments must carry this map under BUNDLE_PARAMETERS_MAP. It is final so both
        // anonymous listeners can capture it.
        @SuppressWarnings("unchecked")
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        ImageView backButton = (ImageView)rootView.findViewById(R.id.img_car_wash_member_club_disclaimer_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(AudioManager.FX_KEY_CLICK);
                // Returns to whatever screen id the caller stored. When the member-club screen
                // builds the map, this is "CarWashMemberClub".
                String fragmentIdToReturnTo = parametersMap.get("com.jalbevel.Swiftwater.KEY_PREVIOUS_FRAGMENT_ID");
                ((TabsActivity)getActivity()).displayFragment(fragmentIdToReturnTo, "", false, null);
            }
        });

        // Disclaimer
        this.disclaimerText = (TextView)rootView.findViewById(R.id.text_wash_club_disclaimer);
        // optString yields an empty string when the key is absent, and the check below then leaves
        // the layout's own disclaimer text in place.
        String washClubDisclaimer = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerText");
        if (!washClubDisclaimer.isEmpty()) {
            disclaimerText.setText(washClubDisclaimer);
        }

        // Acknowledge Switch
        this.switchAcknowledge = (Switch)rootView.findViewById(R.id.switch_acknowledge);
        // Starts unchecked, so continue begins disabled. The listener is attached afterwards, so
        // this call triggers no refresh; the explicit refreshView at the end of setup covers the
        // first render.
        switchAcknowledge.setChecked(false);
        switchAcknowledge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("INFO", "Switch Enabled " + "[" + isChecked + "]");
                // Each toggle rebuilds both the enabled flag and the background, so turning the
                // switch off restores the disabled look.
                refreshView();
            }
        });

        // Continue Button
        this.continueButton = (Button)rootView.findViewById(R.id.button_wash_club_disclaimer_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(AudioManager.FX_KEY_CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        // Set up the initial view state
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    @SuppressWarnings("deprecation")
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        boolean isContinueButtonEnabled = switchAcknowledge.isChecked();
        // Defaults to the disabled drawable and keeps it when the switch is off. The two-argument
        // getDrawable exists from API 21, hence the version split.
        Drawable buttonDrawable = (Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (isContinueButtonEnabled) { // Change the button background to reflect its enabled, ready state

            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // A colour counts as configured only if it is non-null, not the literal "null",
            // non-empty and contains "rgb". For example, "rgb(10,20,30)" passes and "#0A141E"
            // fails.
            boolean configured = !(buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0);
            // Both ends must pass; if either fails, the button falls back to the packaged enabled
            // drawable instead of a gradient.
            configured = configured && !(buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0);
            if (configured) {
                int[] colors = new int[] { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                        AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)  };
                // The gradient runs top to bottom, so the "TopLeft" colour is painted at the top
                // edge and the "BottomRight" colour at the bottom.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // The 8 dp corner radius is converted to pixels so it looks the same on any screen
                // density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonDrawable = gradientDrawable;
            }
            else {
                buttonDrawable = (Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }
        // The enabled state and the background are always set together so the look matches whether
        // the button can be pressed.
        continueButton.setEnabled(isContinueButtonEnabled);
        continueButton.setBackground(buttonDrawable);
    }
}
