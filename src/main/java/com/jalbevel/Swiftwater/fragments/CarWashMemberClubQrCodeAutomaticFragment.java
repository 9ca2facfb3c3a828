package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;

/**
 * Shows the chosen program and leads to the QR scan screen. For discount club orders it first
 * saves the selection.
 */
public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {

    /**
     * Host context from attach, null after detach; Picasso and the animation loader read it in
     * onViewCreated.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");

        // Attach
        onAttachToContext(context);

    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");

        // Attach
        onAttachToContext(activity);

    }

    /**
     * Both onAttach overloads route here. On API 23 and above the platform calls both, below it
     * only the Activity one exists.
     */
    private void onAttachToContext(Context context) {

        // Save off the context
        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");

        // Return the inflated fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic,container,false);

    }

    /**
     * Only a flag of exactly "Y" stores the program, plan, vehicle, order reference and POS type
     * under the QR_CODE_AUTOMATIC_DISCOUNT_CLUB keys. Each such visit overwrites earlier values,
     * and any other flag leaves what was stored before untouched. commit() writes synchronously on
     * the UI thread, so the values are saved before the scan button can be pressed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

        // Get the bundle
        Bundle bundle = getArguments();

        // Get the bundle parameters map
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get the selected program id
        String selectedProgramId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");

        // Get the selected program name
        String selectedProgramName = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME");

        // Get the selected plan id
        String selectedPlanId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");

        // Get the selected vehicle id
        String selectedVehicleId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");

        // Get the order reference id
        String orderReferenceId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        // Get the discount club flag
        String discountClubFlag = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");

        // Get the pos type
        String posType = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");

        // Check if we are participating in the discount club
        if (discountClubFlag.equals("Y")) {

            // Get access to the shared preferences
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // Create an editor for the shared preferences
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Save off the discount club program id
            editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", selectedProgramId);

            // Save off the discount club program name
            editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", selectedProgramName);

            // Save off the discount club plan id
            editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", selectedPlanId);

            // Save off the discount club selected vehicle id
            editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", selectedVehicleId);

            // Save off the discount club order reference id
            editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);

            // Save off the discount club pos type
            editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", posType);

            // Save the shared preferences
            editor.commit();

        }

        // Get the car wash logo image url
        String carWashMemberAppClubCarWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        // Assign/set the image
        ImageView carWashMemberClubAppLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);

        // Download/set the car wash logo image
        Picasso.with(context).load(carWashMemberAppClubCarWashLogoImageUrl).into(carWashMemberClubAppLogoImageView);

        // Get the text view
        TextView carWashProgramName = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_name);

        // Set the program name
        carWashProgramName.setText(selectedProgramName);

        // Get the button
        Button scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);

        // Assign the listener to the button
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {

            // Passes the same arguments map on, so the scan screen receives the same keys this
            // screen read.
            public void onClick(final View view) {

                // Log information
                Log.i("INFO", "Pressed SCAN QR CODE...");

                // Play the click sound
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, bundleParametersMap);

            }

        });

        // Create the animations
        Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Get the views to animate
        TextView thankYouText = (TextView)view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView instructionsText = (TextView)view.findViewById(R.id.text_car_wash_member_club_instructions);

        // Perform the animations
        carWashMemberClubAppLogoImageView.startAnimation(slideInTopAnimation);
        // One Animation object drives these three text views, so they slide in together. Giving
        // them different timing would need separate instances.
        thankYouText.startAnimation(slideInLeftAnimation);
        carWashProgramName.startAnimation(slideInLeftAnimation);
        instructionsText.startAnimation(slideInLeftAnimation);
        scanQrCodeButton.startAnimation(slideInBottomAnimation);

    }

    @Override
    public void onStart() {

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");

        super.onStart();

    }

    @Override
    public void onStop() {

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");

        super.onStop();

    }

    /**
     * Clears the context so the fragment stops holding the host after detach.
     */
    @Override
    public void onDetach() {

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        // Remove the context
        context = null;

    }

}
