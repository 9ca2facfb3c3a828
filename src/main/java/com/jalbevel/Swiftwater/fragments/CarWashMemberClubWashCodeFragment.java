/*
 * Shows a member's car wash code and barcode, then returns to the club summary screen once the
 * member is finished. On view creation it merges defaults, the argument map and any code saved in
 * SharedPreferences, and it requests a new code from the web service only when nothing is saved. A
 * successful response updates the fields, redraws through refreshView, saves the code so a
 * recreated fragment can restore it, and starts a 1.5-second status poll when a transaction ID
 * comes back. The poll re-enables the finish button and shows a completion alert once the server
 * reports the transaction complete. Finishing clears the saved keys, so the next visit fetches a
 * fresh code.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.jalbevel.Swiftwater.utilities.CarWashExtraItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its arguments Bundle to hold a serializable HashMap under "BUNDLE_PARAMETERS_MAP", and
 * its host activity to be a TabsActivity, because both are cast without a type check.
 */
public class CarWashMemberClubWashCodeFragment extends Fragment {

    /**
     * Set from either onAttach overload and cleared in onDetach; dialogs and Picasso loads use it,
     * so a callback that runs after detach sees null here.
     */
    Context context;
    TextView programName;
    TextView washCodeValue;
    TextView thankYou;
    /**
     * Shown or hidden by the "displayWashBarcode" style flag; refreshView loads the barcode image
     * into it and can narrow its width.
     */
    ImageView barcodeImageViewTopScreen;
    /**
     * Hidden when washCodeTimestampUTC is 0, which means no code has been issued yet.
     */
    TextView washCodeTimestamp;
    Button finishedButton;

    TextView vehicleMakeModelColor;
    TextView licensePlateNumber;

    /**
     * Starts empty and is replaced only by deserialized extras from the arguments or from the
     * saved preferences; refreshView joins their names onto the program name.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();

    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Holds the "....." placeholder until a code is restored or returned by the service, so the
     * screen always has something to show.
     */
    String sWashCode;
    /**
     * An empty value suppresses the barcode image load in refreshView.
     */
    String sBarcodeValue;
    /**
     * A non-empty value means a pre-authorization is pending: refreshView disables the finish
     * button and the status poll sends this ID.
     */
    String sPreAuthorizationTransactionId;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis when the code arrives; 0
     * means no code and hides the timestamp label.
     */
    long washCodeTimestampUTC;
    /**
     * Compared with "drb", "ics", "washify" and "unitec" to choose the instruction text; any other
     * value, including empty, leaves the layout text or the time-charge text in place.
     */
    String sPosType;
    String sBarcodeType;
    /**
     * Kept as a string and parsed with Double.valueOf when the barcode image loads; values below
     * 0.9 narrow the image, and 0.9 or above leave the layout width as is.
     */
    String sBarcodePercentWidth;
    String sVehicleId;

    /**
     * The window brightness captured in onStart before it is forced to full, and written back in
     * onStop.
     */
    float currentScreenBrightness;

    /**
     * Non-null exactly while status polling is scheduled; processTransactionStatusUpdate also uses
     * it as a guard against responses that arrive after polling stops.
     */
    Timer timer;

    /**
     * Keeps the old-code alert to one showing per fragment instance, even though refreshView runs
     * again on every onStart.
     */
    boolean oldWashCodeAlertShown;


    /**
     * Both attach overloads only store the host; on newer platforms the framework's
     * onAttach(Context) also calls onAttach(Activity), so the same object may be assigned twice,
     * which is harmless.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");

        onAttachToContext(context);
    }


    /*
     * Older platform versions deliver the attaching activity here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");

        // Sends the activity through the same helper so that the context field is set no matter
        // which overload the platform calls.
        onAttachToContext(activity);
    }

    /**
     * The single place that sets the context field while the fragment is attached; onDetach is the
     * only place that clears it.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }


    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);
    }


    /**
     * Builds the whole screen in a fixed order: resolve the wash parameters, look up the views,
     * apply instructions and colors, draw once with refreshView, then fetch a code only if none
     * was restored. The vehicle labels start hidden, and a one-shot layout listener checks for
     * overlap once the first layout pass is done.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");

        // Picasso loads the logo asynchronously, so the view may appear before the image does.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);

        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImageView);

        programName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);

        // Defaults first, so every field has a value even when the argument map is missing or
        // lacks keys; "code39" and "0.9" match the defaults used for the saved preferences further
        // down.
        sWashCode = ".....";
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        sVehicleId = "";

        // A null map leaves the defaults in place, but the program and service IDs then stay null
        // for the code request.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        if (parametersMap != null) {

            sCarWashServiceId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID");

            sCarWashProgramId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME");
            // Each optional key falls back to the same default as above; for example, with no
            // KEY_BARCODE_TYPE in the map, sBarcodeType stays "code39".
            sPosType = parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE") == null ? "" : (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");
            sBarcodeType = parametersMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_TYPE") == null ? "code39" : (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parametersMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_PERCENT_WIDTH");
            sVehicleId = parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID") == null ? "" : (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");

            // The extras come as a single serialized string that AppManager turns back into
            // CarWashExtraItem objects; when the key is absent the empty list is kept.
            String serializedSelectedProgramExtras = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS");

            if (serializedSelectedProgramExtras != null) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(serializedSelectedProgramExtras);
            }
        }


        /* If a wash code was stored earlier, restore its parameters and resume the status check as necessary. */


        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);

        // Every key is read even if no code was saved; an empty KEY_WASH_CODE is the signal that
        // no earlier wash is in progress.
        String storedWashCode = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE", "");
        String storedBarcodeValue = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE", "");
        long storedTimestampUTC = sharedPreferences.getLong("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        String storedServiceId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", "");
        String storedProgramId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", "");
        String storedProgramName = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", "");
        String storedPreAuthorizationTransactionId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID", "");
        String storedPosType = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        String storedBarcodeType = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "code39");
        String storedBarcodePercentWidth = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "0.9");
        String storedProgramExtras = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS", "");
        String storedVehicleId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");

        // A saved code overrides the arguments for every parameter, program and service IDs
        // included, so a fragment rebuilt after the app restarts shows the earlier wash and not
        // the newly selected one.
        if (!storedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Program ID [" + storedProgramId + "], Program Name [" + storedProgramName + "]");

            sWashCode = storedWashCode;
            sBarcodeValue = storedBarcodeValue;
            washCodeTimestampUTC = storedTimestampUTC;
            sCarWashServiceId = storedServiceId;
            sCarWashProgramId = storedProgramId;
            sCarWashProgramName = storedProgramName;
            sPreAuthorizationTransactionId = storedPreAuthorizationTransactionId;
            sPosType = storedPosType;
            sBarcodeType = storedBarcodeType;
            sBarcodePercentWidth = storedBarcodePercentWidth;
            sVehicleId = storedVehicleId;

            // Saved extras replace the argument extras only when they are non-empty; otherwise any
            // extras taken from the arguments remain.
            if (!storedProgramExtras.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(storedProgramExtras);
            }

            // Polling resumes only for a restored wash whose saved transaction ID is non-empty; a
            // wash with no pre-authorization never starts the timer here.
            if (!sPreAuthorizationTransactionId.isEmpty()) {
                setupStatusCheckTimer();
            }
        }


        vehicleMakeModelColor = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color);
        licensePlateNumber = (TextView) view.findViewById(R.id.text_car_wash_member_club_license_plate_number);

        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code);

        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_member_barcode_top_screen);

        // NOTE: The barcode is shown only when displayWashBarcode is "Y".

        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // Only the exact string "Y" shows the barcode; an empty, missing or different value gives
        // GONE, so the view takes no layout space.
        int newVisibility = (!displayWashBarcode.isEmpty() &&
                displayWashBarcode.equals("Y")) ? View.VISIBLE : View.GONE;

        barcodeImageViewTopScreen.setVisibility(newVisibility);

        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code_timestamp);

        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        // Sets the time-charge instructions first; a matching POS type below overrides this text.
        // For example, time charge "Y" with POS type "drb" ends up showing the "drb" text.
        if ((parametersMap != null) && ((parametersMap.get("com.jalbevel.Swiftwater.KEY_TIME_CHARGE") != null) && (((String) parametersMap.get("com.jalbevel.Swiftwater.KEY_TIME_CHARGE")).equals("Y")))) {
            instructionsTextView.setText("Please have the cashier scan this code");
        }

        // Each POS branch sets its own instructions and applies the same 10 dp text size to the
        // code through AppManager's conversion; an unmatched type keeps both the text and the size
        // from the layout.
        if (!sPosType.isEmpty() && (sPosType.equals("drb"))) {
            instructionsTextView.setText("Scan or enter this wash code");

            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(10));
        }
        else if (!sPosType.isEmpty() && (sPosType.equals("ics"))) {
            // Only for "ics" can the configured style override the instructions; an empty
            // configured value falls back to the built-in sentence.
            String customWashCodeInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructionsTextView.setText(!customWashCodeInstructions.isEmpty() ? customWashCodeInstructions : "Scan barcode at top of screen or select enter wash code button to manually enter this code");

            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(10));
        }
        else if (!sPosType.isEmpty() && (sPosType.equals("washify"))) {
            instructionsTextView.setText("Scan barcode at top of screen or enter this wash code");

            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(10));
        }
        else if (!sPosType.isEmpty() && (sPosType.equals("unitec"))) {
            instructionsTextView.setText("Scan barcode at top of screen");

            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(10));
        }


        // The button stays disabled while a transaction ID is pending (see refreshView), so this
        // handler only runs when no pre-authorization is open.
        finishedButton = (Button) view.findViewById(R.id.button_car_wash_member_club_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed FINISHED...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The "vacuum" program returns to the summary screen at once with no confirmation;
                // every other program asks first. Both paths clear the saved parameters before
                // they navigate.
                if (sCarWashProgramId.equals("vacuum")) {
                    resetStoredParameters();

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
                else {
                    /* For wash programs, ask for confirmation before finishing. */


                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                    // The title and message can be configured; an empty style value falls back to
                    // the built-in wording on the next lines.
                    String washCodeFinishedAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    String washCodeFinishedAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");

                    washCodeFinishedAlertTitle = !washCodeFinishedAlertTitle.isEmpty() ? washCodeFinishedAlertTitle : "Finished Your Wash?";
                    washCodeFinishedAlertMessage = !washCodeFinishedAlertMessage.isEmpty() ? washCodeFinishedAlertMessage : "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.";

                    alertDialog.setTitle(washCodeFinishedAlertTitle);
                    alertDialog.setMessage(washCodeFinishedAlertMessage);

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Only "Yes" clears the saved code and leaves the screen; "No" just closes the
                    // dialog and keeps the code on screen.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            displayNextView();
                        }
                    });

                    alertDialog.show();
                }
            }
        });


        thankYou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);


        // The text color is applied only when the configured value contains "rgb", because only
        // such strings are passed to getColorWithRGB; otherwise the layout colors stay.
        String fontColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        if (!fontColor.isEmpty() &&
                (fontColor.indexOf("rgb") >= 0)) {
            int rgbColor = AppManager.getInstance().getColorWithRGB(fontColor);

            thankYou.setTextColor(rgbColor);
            programName.setTextColor(rgbColor);
            instructionsTextView.setTextColor(rgbColor);
            washCodeValue.setTextColor(rgbColor);
        }


        // Three style values decide the button background, tried in order: a two-color gradient,
        // then a solid color, and otherwise the layout default.
        String userInterfaceButtonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String userInterfaceButtonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        String fontTransactionsColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");


        // Use the top left and bottom right colors as a gradient if both are available. Else, use the membership button color as a solid fill if available.


        boolean useBackgroundInterfaceColors = true;

        // Each gradient color must be non-null, not the literal text "null", non-empty and contain
        // "rgb"; if either one fails, the gradient is dropped.
        if ((userInterfaceButtonBackgroundColorTopLeft == null) ||
                userInterfaceButtonBackgroundColorTopLeft.equals("null") ||
                userInterfaceButtonBackgroundColorTopLeft.isEmpty() ||
                !(userInterfaceButtonBackgroundColorTopLeft.indexOf("rgb") >= 0)) {
            useBackgroundInterfaceColors = false;
        }

        if ((userInterfaceButtonBackgroundColorBottomRight == null) ||
                userInterfaceButtonBackgroundColorBottomRight.equals("null") ||
                userInterfaceButtonBackgroundColorBottomRight.isEmpty() ||
                !(userInterfaceButtonBackgroundColorBottomRight.indexOf("rgb") >= 0)) {
            useBackgroundInterfaceColors = false;
        }

        // Both colors passed, so they are converted and used as a vertical gradient.
        if (useBackgroundInterfaceColors) {
            int rgbColorTopLeft = AppManager.getInstance().getColorWithRGB(userInterfaceButtonBackgroundColorTopLeft);
            int rgbColorBottomRight = AppManager.getInstance().getColorWithRGB(userInterfaceButtonBackgroundColorBottomRight);

            int[] gradientColorArray = {rgbColorTopLeft, rgbColorBottomRight};

            // TOP_BOTTOM places the first array color at the top edge and the second at the
            // bottom, with 8 dp rounded corners.
            GradientDrawable buttonBackgroundDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, gradientColorArray);
            buttonBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);

            finishedButton.setBackground(buttonBackgroundDrawable);
        }
        else {
            // The solid fallback needs the same "rgb" check; if it fails too, the button keeps the
            // background from the layout.
            if (!fontTransactionsColor.isEmpty() &&
                    (fontTransactionsColor.indexOf("rgb") >= 0)) {
                int rgbColor = AppManager.getInstance().getColorWithRGB(fontTransactionsColor);

                int colorToUse = rgbColor;

                GradientDrawable buttonBackgroundDrawable = new GradientDrawable();
                buttonBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonBackgroundDrawable.setColor(colorToUse);

                finishedButton.setBackground(buttonBackgroundDrawable);
            }
        }



        // Draws the restored or placeholder values at once, before any network reply; onStart
        // calls refreshView again later.
        refreshView();


        // If no car wash code was stored earlier, retrieve a car wash code.

        if (storedWashCode.isEmpty()) {
            // A new code is requested only when none was restored, so reopening the screen during
            // a wash shows the same code rather than generating another.
            getCarWashCode(sCarWashProgramId, sCarWashServiceId);
        }


        // Retrieve member vehicle details (make, model, color, license plate number) and set the appropriate UI label values.

        String displayVehicleDetails = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfo");

        // The labels start hidden and are shown only when the vehicle details response arrives, so
        // a failed or skipped request leaves no empty labels behind.
        vehicleMakeModelColor.setVisibility(View.GONE);
        licensePlateNumber.setVisibility(View.GONE);

        // Unlike the barcode flag, this test has no empty check; equals("Y") is false for an empty
        // string anyway.
        if (displayVehicleDetails.equals("Y")) {
            getVehicleDetails();
        }


        // The instructions reuse the program name's animation object, so both slide in together.
        Animation fadeDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation fadeRightAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation fadeUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        appLogoImageView.startAnimation(fadeDownAnimation);
        programName.startAnimation(fadeRightAnimation);
        instructionsTextView.startAnimation(fadeRightAnimation);
        finishedButton.startAnimation(fadeUpAnimation);


        // Once laid out, hide the thank you text if the vehicle details overlap the wash code on small screens.

        final RelativeLayout containerLayout = (RelativeLayout) view.findViewById(R.id.container_car_wash_member_club_wash_code);

        // The global layout callback fires after the first layout pass, when getTop and getBottom
        // hold real positions; before that they would read as zero.
        containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                checkSmallScreenLayout();

                // Removing the listener makes this check run once; the vehicle details callback
                // runs it again after those labels become visible.
                containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    /**
     * Redraws on every start so the old-code age check runs again, then forces full brightness
     * when a barcode is shown so a scanner can read the screen.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");

        super.onStart();

        refreshView();


        // Set the screen brightness to max when displaying barcode on the screen.

        WindowManager.LayoutParams layoutParameters = getActivity().getWindow().getAttributes();

        // Saved before any change so onStop can restore it; the saved value is the window's own
        // override, which may be the platform's "no override" value and not a level.
        currentScreenBrightness = layoutParameters.screenBrightness;

        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        if (!displayWashBarcode.isEmpty() &&
                displayWashBarcode.equals("Y")) {
            // 1.0f is the top of the 0 to 1 brightness range; it applies only while this window is
            // in front.
            layoutParameters.screenBrightness = 1.0f;

            getActivity().getWindow().setAttributes(layoutParameters);
        }
    }


    /**
     * Restores the brightness saved in onStart; because the restore always runs, a screen that
     * never raised brightness writes back the same value.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");

        super.onStop();


        // Restore the screen brightness to the user's originally selected value when leaving this screen.

        WindowManager.LayoutParams layoutParameters = getActivity().getWindow().getAttributes();
        layoutParameters.screenBrightness = currentScreenBrightness;

        getActivity().getWindow().setAttributes(layoutParameters);
    }


    /**
     * Stops the status poll when the fragment leaves its host, so no more status requests are
     * queued for a detached fragment.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");

        super.onDetach();

        context = null;

        stopStatusCheckTimer();
    }


    /**
     * Draws the current fields onto the views and is called again whenever they change. It sets
     * the program name and code, loads the barcode image, sets the finish button's label and
     * enabled state from the transaction ID, and shows the code's creation time, with a one-time
     * alert when the code is over six hours old.
     */
    private void refreshView() {

        String refreshProgramName = "";


        /* First, refresh the program name with extras (if any) display. */


        Log.i("INFO", "Refresh View...");

        String selectedExtrasString = "";

        // The extra names are joined in list order; for example, program "Basic" with extras "Tire
        // Shine" and "Wax" shows "Basic (+ Tire Shine, Wax)".
        if (!selectedCarWashExtras.isEmpty()) {
            ArrayList<String> displayStrings = new ArrayList<>();

            for (CarWashExtraItem item : selectedCarWashExtras) {
                displayStrings.add(item.getExtraName());
            }

            selectedExtrasString = TextUtils.join(", ", displayStrings);
        }

        // With no extras the bare program name is shown, with no empty parentheses.
        refreshProgramName = selectedExtrasString.isEmpty() ? sCarWashProgramName : (sCarWashProgramName + " (+ " + selectedExtrasString + ")");

        programName.setText(refreshProgramName);

        String refreshWashCodeValue = sWashCode;

        washCodeValue.setText(refreshWashCodeValue);



        // Display barcode image on screen based on barcode value.

        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // The image is requested only when the barcode display is on and a barcode value exists,
        // so the "....." placeholder state never triggers a load.
        if (!displayWashBarcode.isEmpty() &&
                displayWashBarcode.equals("Y") &&
                !sBarcodeValue.isEmpty()) {

            // The barcode value and type go straight into the image request's query string; the
            // image service draws the barcode.
            String barcodeImageUrl = "https://www.wash-services.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";

            Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl + "]");

            // Width changes happen in the Picasso success callback, after the image is in the
            // view; a failed load is only logged and leaves the view as it was.
            Picasso.with(context).load(barcodeImageUrl).into(barcodeImageViewTopScreen, new Callback() {
                @Override
                public void onSuccess() {
                    // Narrow the barcode image if a width below 90% of the screen is configured.

                    Log.i("INFO", "Barcode Image Load Callback Success");

                    // Example: a width of "0.75" on a 1080-pixel-wide window gives (int)(0.75 ×
                    // 1080) = 810 pixels; "0.9" or more skips resizing and keeps the layout width.
                    if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();

                        // Prefers the attached context when it is an Activity and falls back to
                        // getActivity(); if both are missing, the callback skips the resize.
                        Activity activity = (context != null) && (context instanceof Activity) ? (Activity) context : getActivity();

                        if (activity != null) {
                            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                            int windowWidth = displayMetrics.widthPixels;

                            // The cast to int truncates; for example, 0.85 × 1079 = 917.15 becomes
                            // 917.
                            int updatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * windowWidth);

                            Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");

                            barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Barcode Image Load Callback Error");
                }
            });
        }

        Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");



        // Disable the finished button while a pre-authorization transaction (transaction ID) is pending.

        boolean usesWebSocketPreAuthorization = !sPreAuthorizationTransactionId.isEmpty();

        // The button label depends on the time-charge flag in the arguments, not on the saved
        // state, so a restored wash takes its label from the current arguments.
        if (usesWebSocketPreAuthorization) {
            HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // Writing "Y".equals(...) keeps this safe when the key is missing, since equals on a
            // constant never throws for null.
            if ((parametersMap != null) && "Y".equals(parametersMap.get("com.jalbevel.Swiftwater.KEY_TIME_CHARGE"))) {
                finishedButton.setText("Show Phone to Cashier");
            }
            else {
                finishedButton.setText("Start Cleaning");
            }
        }

        // Disabled exactly while a transaction ID is set; processTransactionStatusUpdate turns it
        // back on when the transaction completes.
        finishedButton.setEnabled(!usesWebSocketPreAuthorization);



        // Update the timestamp display based on the time the wash code was created.

        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // Uses the device's default locale and time zone: day, abbreviated month, year, the
            // literal "at", then 12-hour time with AM/PM.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");

            String formattedDate = dateFormat.format(new Date(Long.valueOf(washCodeTimestampUTC)));

            washCodeTimestamp.setText("Created on " + formattedDate);


            // Display alert if the wash code is older than six hours (21600000 ms).

            double currentTimestampMs = System.currentTimeMillis();

            // 21600000 ms is 6 h × 60 min × 60 s × 1000 ms. The alert is raised once for this
            // fragment, on the first refreshView call past that age.
            if (!oldWashCodeAlertShown && currentTimestampMs > (washCodeTimestampUTC + 21600000)) {
                // The flag is set before the dialog is shown, so a refreshView from a later
                // onStart cannot stack a second alert.
                oldWashCodeAlertShown = true;
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + formattedDate + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampMs + "]");
        }
        else {
            // Zero means no code has been issued yet, so the label is hidden rather than showing
            // the epoch date.
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }



    /**
     * Hides the thank-you text when the code's bottom edge falls below the top of the vehicle
     * label. For example, code bottom 620 and vehicle top 600 count as an overlap, but only while
     * the vehicle label is visible. Once hidden, the text is not shown again by this method.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");

        int vehicleLabelTopYCoordinate = vehicleMakeModelColor.getTop();
        int washCodeBottomYCoordinate = washCodeValue.getBottom();

        Log.i("INFO", "Global Layout Complete... Vehicle Make Model Color Label Top Y [" + vehicleLabelTopYCoordinate + "], Wash Code Bottom Y [" + washCodeBottomYCoordinate + "]");

        if (washCodeBottomYCoordinate > vehicleLabelTopYCoordinate) {
            if (vehicleMakeModelColor.getVisibility() == View.VISIBLE) {
                thankYou.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Clears the saved state before switching screens, so returning to this fragment requests a
     * new code.
     */
    private void displayNextView() {

        Log.i("INFO", "Display Next View...");

        resetStoredParameters();

        // Call the displayFragment method on the parent activity when "finished" button is pressed.

        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }



    /**
     * Writes empty values to every key that onViewCreated restores. Because an empty KEY_WASH_CODE
     * means "nothing saved", this is what stops the next visit from restoring the finished wash.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE", "");
        editor.putLong("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);


        /* Save empty/default (non-previously selected values) for all selection only parameters:

            (1) Car Wash Service ID.
            (2) Car Wash Program ID.
            (3) Car Wash Program Name.
            (4) Car Wash Program Extras.
            (5) WebSocket Pre-Authorization Transaction ID.
            (6) POS Type
            (7) Barcode Type
            (8) Barcode Percent Width
            (9) Vehicle ID.
          */


        editor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", "");

        editor.putString("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID", "");

        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "");

        editor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS", "");

        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");

        // commit writes the changes synchronously, so they are on disk before the screen switch
        // that follows.
        editor.commit();
    }



    /**
     * Shows a request error with two ways out: Cancel returns to the summary screen, and Contact
     * Support opens email or the dialer. The code screen itself is left behind in both cases.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        /* Fall back to the activity if the fragment context is not set; with neither no alert is shown. */

        Context useContext = context != null ? context : getActivity();
        // A reply can arrive after detach, when both the field and the activity are null; the
        // method then returns quietly.
        if (useContext == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(useContext).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The activity is checked again because the dialog can be dismissed after the
                // fragment has left its host.
                if (getActivity() != null) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                contactSupport();
            }
        });

        alertDialog.show();
    }


    /**
     * The "contactUsMethod" style selects email only for the exact value "email"; anything else,
     * including an empty value, opens the phone dialer with the configured number.
     */
    private void contactSupport() {

        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            JSONObject contactJsonObject = AppManager.getInstance().appContent.optJSONObject("contact");

            String emailAddress = contactJsonObject.optString("emailAddress");

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            // The leading blank lines leave space for the user's message above a footer with the
            // device maker, model and OS release.
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.5");
            // The chooser lets the user pick any app that handles ACTION_SEND for this MIME type.
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } else {
            JSONObject contactJsonObject = AppManager.getInstance().appContent.optJSONObject("contact");

            String contactPhoneNumber = contactJsonObject.optString("phoneNumber");

            // ACTION_DIAL only fills in the number in the dialer; the user still has to start the
            // call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + contactPhoneNumber));
            startActivity(intent);
        }
    }



    /**
     * The null check makes repeated calls harmless: a second call while polling is running does
     * not schedule another task.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // The first poll fires 1.5 s after setup and then every 1.5 s on the Timer's
            // background thread; each tick queues one status request, whether or not earlier ones
            // have answered.
            timer.schedule(timerTask, 1500, 1500);
        }
    }


    /**
     * Cancelling the Timer discards future ticks; requests already queued can still answer, which
     * is why the update handler checks the timer too.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            timer.cancel();
            // Setting the field to null lets setupStatusCheckTimer create a new Timer later and
            // marks polling as stopped for processTransactionStatusUpdate.
            timer = null;
        }
    }


    /**
     * Acts on a status reply on the UI thread. Only a "transactionComplete" value of "Y" has an
     * effect; any other value, or a missing key, does nothing, and polling goes on.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // With no host activity there is no UI thread to post to, so the reply is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    String transactionComplete = jsonResponse.optString("transactionComplete");

                    // The timer check makes the first completion the only one acted on:
                    // stopStatusCheckTimer below nulls the timer, so replies from requests still
                    // in flight show no second alert.
                    if (transactionComplete.equals("Y") && timer != null) {

                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);

                        String userFirstName = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "");

                        String alertMessage = userFirstName.isEmpty() ? "Your member wash is now complete. Thank you for your visit!" : ("Your member wash is now complete. Thank you for your visit, " + userFirstName + "!");

                        // The greeting adds the saved first name only when it is non-empty;
                        // pressing OK clears the saved wash and returns to the summary.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(alertMessage);

                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        displayNextView();
                                    }
                                });

                        alertDialog.show();

                        // Polling stops as soon as the alert is shown, not when it is dismissed.
                        stopStatusCheckTimer();


                        // Re-enable the finished button once the transaction is complete.

                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }



    /**
     * Asks the web service for a new wash code using stored user data, the current arguments and
     * the device's local date. On success it redraws the screen, starts polling when a transaction
     * ID is returned, and saves the state so that onViewCreated can restore it. A service error or
     * a network failure shows the error alert.
     */
    private void getCarWashCode(String carWashProgramId, String carWashServiceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);

        String userEmailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");


        // Get the current local date from the device.

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Sends only the device's local calendar date in "yyyy-MM-dd" form, with no time of day.
        String localTime = simpleDateFormat.format(new Date());

        // This reads the arguments map directly; the fields resolved in onViewCreated are used
        // only for the program and service IDs.
        HashMap bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String planId = (String) bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");

        String vehiclePlanId = (String) bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_PLAN_ID");
        final String selectedVehicleId = (String) bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");

        String preAuthorizationAmount = (String) bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_PRE_AUTHORIZATION_AMOUNT");
        String carWashClubDiscount = (String) bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");

        String carWashClubDiscountOrderReferenceId = (String) bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        // Only the extras order reference has a fallback; an absent key sends an empty value
        // rather than the word "null".
        String carWashClubExtrasOrderReferenceId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null ? (String) bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") : "";


        // Query parameters are joined in a fixed order, and only the email address goes through
        // Uri.encode.
        String carWashMembershipWashCodeGenerationWebServiceUrl = "https://www.wash-services.example/ws/mobile/getcarwashcodemember.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&programid=" + carWashProgramId + "&serviceid=" + carWashServiceId + "&localtime=" + localTime + "&planid=" + planId + "&vehicleid=" + selectedVehicleId + "&preauthamount=" + preAuthorizationAmount + "&discountclub=" + carWashClubDiscount + "&discountcluborderid=" + carWashClubDiscountOrderReferenceId + "&vehicleplanid=" + vehiclePlanId + "&extrasorderid=" + carWashClubExtrasOrderReferenceId;

        Response.Listener<JSONObject> carWashMembershipWashCodeGenerationResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");

                try {
                    // getBoolean and getString throw JSONException when a key is missing; the
                    // catch below only logs it, so a malformed reply shows no alert and the
                    // placeholder remains.
                    boolean error = response.getBoolean("error");

                    if (error) {
                        // A service-reported error shows the server's own message, with the Cancel
                        // and Contact Support options.
                        String errorMessage = response.getString("errorMessage");

                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        // The wash code has been generated. Set the appropriate values and display the code.

                        final String washCode = response.getString("washCode");
                        // All three values must be present; a missing transactionId aborts the
                        // whole success path in the catch block, and nothing is saved.
                        final String barcodeValue = response.getString("barcodeValue");
                        final String transactionId = response.getString("transactionId");

                        // When an activity is attached, the update runs on its UI thread;
                        // otherwise the same assignments run directly, so the fields still match
                        // the saved values.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {

                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }


                        // While a pre-authorization transaction is pending, poll its status.

                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null) {
                            // Polling starts only with a non-empty transaction ID and an attached
                            // activity, matching the condition used when a wash is restored.
                            setupStatusCheckTimer();
                        }

                        // The extras are saved in their serialized argument form, the same form
                        // onViewCreated deserializes on restore.
                        HashMap argumentsParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                        String serializedSelectedProgramExtras = argumentsParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS") == null ? "" : (String) argumentsParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS");



                        // Save information about the current car wash to SharedPreferences so it can be restored if this fragment is recreated.


                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);

                        // Every key written here is read back by onViewCreated and cleared by
                        // resetStoredParameters; adding a key in one place needs the matching
                        // change in the other two.
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE", washCode);
                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE", barcodeValue);
                        sharedPreferencesEditor.putLong("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_TIMESTAMP", washCodeTimestampUTC);
                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);

                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_POS_TYPE", sPosType);

                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", sBarcodeType);
                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS", serializedSelectedProgramExtras);
                        // The vehicle ID is saved from the arguments as read above, not from the
                        // sVehicleId field.
                        sharedPreferencesEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", selectedVehicleId);



                        // If not a vacuum program code, increment the Yelp Review and Google Reviews Prompt interaction counts (number of wash code creations).

                        if (!sCarWashProgramId.contains("vacuum")) {
                            // Each review-prompt counter goes up by one per generated code; for
                            // example, a stored count of 3 becomes 4. A missing count starts from
                            // 0, so the first code stores 1.
                            int incrementedYelpInteractionCount = sharedPreferences.getInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1;

                            sharedPreferencesEditor.putInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", incrementedYelpInteractionCount);


                            int incrementedGoogleReviewsInteractionCount = sharedPreferences.getInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1;

                            sharedPreferencesEditor.putInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", incrementedGoogleReviewsInteractionCount);
                        }

                        // Saved only on success; errors and exceptions leave the earlier saved
                        // values untouched.
                        sharedPreferencesEditor.commit();
                    }
                }
                catch (JSONException e) {
                    // The exception is only logged; the screen keeps the placeholder code and
                    // shows no alert.
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener carWashMembershipWashCodeGenerationErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                // Network and HTTP failures show a fixed message instead of the error text, which
                // is only logged.
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // A null request body makes Volley send this request as a GET.
        JsonObjectRequest carWashMembershipWashCodeGenerationRequest = new JsonObjectRequest(carWashMembershipWashCodeGenerationWebServiceUrl, null, carWashMembershipWashCodeGenerationResponseListener, carWashMembershipWashCodeGenerationErrorListener);

        // Caching is off so that each call really reaches the service and a new code is generated
        // each time.
        carWashMembershipWashCodeGenerationRequest.setShouldCache(false);

        // NOTE: This request is not retried.

        carWashMembershipWashCodeGenerationRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // The request goes onto the shared AppManager queue, which runs it asynchronously; this
        // method returns before any reply arrives.
        AppManager.getInstance().httpRequestQueue.add(carWashMembershipWashCodeGenerationRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + carWashMembershipWashCodeGenerationWebServiceUrl + "]");
    }



    /**
     * Called from each Timer tick to fetch the status of the pending transaction; replies go to
     * processTransactionStatusUpdate and failures are only logged, so polling continues.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        Map<String, String> postParams = new HashMap<String, String>();
        // The field is read at each tick, so it always sends the current transaction ID.
        postParams.put("id", sPreAuthorizationTransactionId);

        String transactionStatusWebServiceUrl = "https://www.wash-services.example/ws/exacta/gettransactionstatus.php";

        Response.Listener<JSONObject> transactionStatusResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                processTransactionStatusUpdate(response);
            }
        };

        Response.ErrorListener transactionStatusErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors are not shown to the user; the next tick tries again 1.5 s later.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        // A non-null JSON body makes Volley send this as a POST, with the body {"id":
        // transactionId}.
        JsonObjectRequest transactionStatusRequest = new JsonObjectRequest(transactionStatusWebServiceUrl, new JSONObject(postParams), transactionStatusResponseListener, transactionStatusErrorListener);

        transactionStatusRequest.setShouldCache(false);

        // NOTE: This request is not retried.

        transactionStatusRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(transactionStatusRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + transactionStatusWebServiceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }


    /**
     * Looks up the vehicle by sVehicleId, fills in the make/model/color and plate labels, and
     * shows them. If any of the five fields is missing, or the request fails, the labels stay
     * hidden.
     */
    private void getVehicleDetails() {
        Log.i("INFO", "Get Vehicle Details... Vehicle ID [" + sVehicleId + "]");

        // The ID is used as it stands, so an empty sVehicleId still sends a request with an empty
        // id parameter.
        String vehicleDetailsWebServiceUrl = "https://www.wash-services.example/ws/mobile/getvehicledetails.php?id=" + sVehicleId;

        Response.Listener<JSONObject> vehicleDetailsResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Vehicle Details) = [" + response.toString() + "]");

                // All five keys are required; a single missing key throws before any label is
                // changed.
                try {
                    final String sMake = response.getString("make");
                    final String sModel = response.getString("model");
                    final String sColor = response.getString("color");
                    final String sLicensePlateNumber = response.getString("licensePlateNumber");
                    final String sLicensePlateStateCode = response.getString("licensePlateStateCode");

                    Log.i("INFO", "Make [" + sMake + "], Model [" + sModel + "], Color [" + sColor + "], License Plate Number [" + sLicensePlateNumber + "], State Code [" + sLicensePlateStateCode + "]");

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i("INFO", "UI Thread Run Method");

                                // The state code is added in parentheses only when present; for
                                // example, plate "ABC123" with state "TX" shows "Plate # ABC123
                                // (TX)", and with no state it shows "Plate # ABC123".
                                String displayLicensePlateText = sLicensePlateStateCode.isEmpty() ? sLicensePlateNumber : (sLicensePlateNumber + " (" + sLicensePlateStateCode + ")");

                                licensePlateNumber.setVisibility(View.VISIBLE);
                                licensePlateNumber.setText("Plate # " + displayLicensePlateText);

                                // The three values are joined with single spaces, so an empty
                                // field leaves a double space.
                                String carDisplayText = sMake + " " + sModel + " " + sColor;

                                vehicleMakeModelColor.setVisibility(View.VISIBLE);
                                vehicleMakeModelColor.setText(carDisplayText);


                                // The overlap check runs again here because the labels only now
                                // take up space; the one-shot layout listener ran while they were
                                // still hidden.
                                checkSmallScreenLayout();
                            }
                        });
                    }
                }
                catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener vehicleDetailsErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Vehicle Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest vehicleDetailsRequest = new JsonObjectRequest(vehicleDetailsWebServiceUrl, null, vehicleDetailsResponseListener, vehicleDetailsErrorListener);

        // Unlike the other two requests, this one keeps Volley's default retry policy.
        vehicleDetailsRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(vehicleDetailsRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + vehicleDetailsWebServiceUrl + "]");
    }

}
