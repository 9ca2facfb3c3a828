/*
 * Shows the confirmation step after a timer program is chosen. It reads the order, program and
 * transaction values from the fragment's argument map, saves four of them to shared preferences,
 * and shows the car wash logo and the program name, with each view animated in. The context
 * captured when the fragment attaches is used for Picasso and animation loading and is cleared in
 * onDetach, so the view setup depends on the fragment being attached. The scan button passes the
 * same parameter map on to the QR scan screen, whose Close and failure paths pass it back here.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

public class CarWashServicesQrCodeTimerFragment extends Fragment
{
    /**
     * Set by both onAttach overloads through onAttachToContext and nulled in onDetach, so it is
     * only usable between those two callbacks.
     */
    Context 			context;
    FrameLayout         frameLayout;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both overloads lead to onAttachToContext, so the field is set whichever one the platform
     * invokes; if both run, the second call only reassigns the same host.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // The arguments must carry a HashMap under BUNDLE_PARAMETERS_MAP; a key missing from it
        // gives null here, and putString with a null value removes that preference instead of
        // storing text.
        final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final String officialOrderReferenceId = parametersMap.get("com.jalbevel.Swiftwater.KEY_ORDER_REFERENCE_ID");
        final String programId = parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
        final String programName = parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME");
        final String preauthorizationTransactionId = parametersMap.get("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID");

        // The four values are stored under the QR code timer keys, which the scan fragment's
        // resetStoredParameters later blanks; commit writes synchronously, so they are persisted
        // before this method goes on.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", officialOrderReferenceId);
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_PROGRAM_ID", programId);
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_PROGRAM_NAME", programName);
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", preauthorizationTransactionId);
        editor.commit();

        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        ImageView carWashAppLogo = (ImageView)rootView.findViewById(R.id.img_car_wash_services_app_logo);
        // Picasso loads the image asynchronously, so the logo may appear after its slide-in
        // animation has already started.
        Picasso.with(this.context).load(carWashLogoImageUrl).into(carWashAppLogo);

        TextView programNameTextBox = (TextView)rootView.findViewById(R.id.text_car_wash_services_program_name);
        programNameTextBox.setText(programName);

        Button scanQrCodeButton = (Button)rootView.findViewById(R.id.button_car_wash_services_scan_qr_code);
        // The click handler hands the same parametersMap to the scan fragment, which reads the
        // order, program and transaction values from its own arguments.
        scanQrCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed SCAN QR CODE...");

                view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerScan", "", false, parametersMap);
            }
        });

        // One left-slide Animation instance is shared by the thank-you text, program name and
        // instructions so the three move in step; the logo enters from the top and the button from
        // the bottom.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouMessage = (TextView)rootView.findViewById(R.id.text_car_wash_services_thank_you);
        TextView instructionsTextBox = (TextView)rootView.findViewById(R.id.text_car_wash_services_instructions);

        carWashAppLogo.startAnimation(slideInTopFadeInAnimation);
        thankYouMessage.startAnimation(slideInLeftFadeInAnimation);
        programNameTextBox.startAnimation(slideInLeftFadeInAnimation);
        instructionsTextBox.startAnimation(slideInLeftFadeInAnimation);
        scanQrCodeButton.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");

        super.onDetach();

        // Cleared after super.onDetach so the fragment keeps no reference to the host; only the
        // view setup above reads this field.
        this.context = null;
    }
}
