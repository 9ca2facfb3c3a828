/*
 * Shows a fleet car wash code on screen, with an optional barcode image, and keeps it across
 * visits by saving it in shared preferences. onViewCreated first reads the fragment arguments,
 * then lets any wash code already saved in preferences override them. It asks the web service for
 * a new code only when none was saved. When the service returns a pre-authorization transaction
 * id, a Timer polls the transaction status every 1500 ms until a reply says the transaction is
 * complete. The Finished flow then clears the saved state and returns to the fleet check-in
 * screen. onStart raises screen brightness when barcodes are shown, and onStop puts back the value
 * captured in onStart.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state lives in the fields below, which refreshView, the network callbacks and the timer
 * task all read and write. refreshView needs programName, washCodeValue,
 * barcodeImageViewTopScreen, washCodeTimestamp and finishedButton bound first, so onViewCreated
 * looks them up before its first call.
 */
public class CarWashFleetWashCodeFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so callbacks that run after detach can see null
     * here.
     */
    Context context;
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    String sWashCode;
    String sBarcodeValue;
    /**
     * An empty string means no pre-authorization is pending. A non-empty value disables the
     * Finished button and drives the status polling.
     */
    String sPreAuthorizationTransactionId;
    /**
     * Creation time in epoch milliseconds from System.currentTimeMillis. Zero means there is no
     * code yet, and refreshView then hides the timestamp row.
     */
    long washCodeTimestampUTC;
    String sPosType;
    String sBarcodeType;
    /**
     * Kept as text and parsed with Double.valueOf only when the barcode image has loaded. It is a
     * fraction of the screen width, not a percentage.
     */
    String sBarcodePercentWidth;
    /**
     * The window brightness captured in onStart before it may be forced to full. onStop writes it
     * back.
     */
    float currentScreenBrightness;
    TextView programName;
    TextView washCodeValue;
    ImageView barcodeImageViewTopScreen;
    TextView washCodeTimestamp;
    Button finishedButton;
    /**
     * Null whenever no polling is active. setupStatusCheckTimer and processTransactionStatusUpdate
     * use that to decide whether to start the timer or act on a reply.
     */
    Timer timer;

    /**
     * On newer platform levels the framework's Context overload also calls the Activity overload,
     * so onAttachToContext can run twice with the same object. That is harmless because it only
     * assigns a field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * This is the only attach callback on older platform levels, so the context is captured here
     * as well.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");

        // The logo URL comes from the "carwashfleet" section of the downloaded app content, and
        // Picasso loads it into the header image without waiting for it.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
        ImageView imageView = (ImageView)v.findViewById(R.id.img_car_wash_fleet_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(imageView);

        programName = (TextView)v.findViewById(R.id.text_car_wash_fleet_program_name);

        // Defaults used until the arguments or the saved state replace them. The dots stay on
        // screen as a placeholder until a service reply arrives.
        sWashCode = ".....";
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        TextView thankYouMessage = (TextView)v.findViewById(R.id.text_car_wash_fleet_thank_you);

        // This assumes the fragment was created with an arguments bundle. The map itself may be
        // null, and then only the saved state or the defaults apply.
        HashMap<String, String> parametersHashMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (parametersHashMap != null) {
            sCarWashServiceId = parametersHashMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = parametersHashMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = parametersHashMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME");
            // Missing POS type, barcode type and width keys fall back to the same defaults set
            // above, so a partial map never leaves these fields null.
            sPosType = parametersHashMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE") == null ? "" : parametersHashMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");
            sBarcodeType = parametersHashMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_TYPE") == null ? "code39" : parametersHashMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parametersHashMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parametersHashMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_PERCENT_WIDTH");
        }

        String storedWashCode = "";
        String storedBarcodeValue = "";
        long storedWashCodeTimestamp = 0;
        String storedServiceId = "";
        String storedProgramId = "";
        String storedProgramName = "";
        String storedTransactionId = "";
        String storedPosType = "";
        String storedBarcodeType = "code39";
        String storedBarcodePercentWidth = "0.9";

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Every saved field is read only when a non-empty wash code is stored. An empty code, as
        // written by resetStoredParameters, means no active code, even if other keys still hold
        // values.
        if (!preferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET", "").equals("")) {
            storedWashCode = preferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET", "");
            storedBarcodeValue = preferences.getString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE_FLEET", "");
            storedWashCodeTimestamp = preferences.getLong("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
            storedServiceId = preferences.getString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", "");
            storedProgramId = preferences.getString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", "");
            storedProgramName = preferences.getString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", "");
            storedTransactionId = preferences.getString("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID", "");
            storedPosType = preferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_POS_TYPE", "");
            storedBarcodeType = preferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "code39");
            storedBarcodePercentWidth = preferences.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "0.9");
        }
        // A restored code replaces every field taken from the arguments, including the program and
        // service ids. The screen therefore shows the code from the earlier visit rather than the
        // newly selected program.
        if (!storedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Program ID [" + storedProgramId + "], Program Name [" + storedProgramName + "]");
            sWashCode = storedWashCode;
            sBarcodeValue = storedBarcodeValue;
            washCodeTimestampUTC = storedWashCodeTimestamp;
            sCarWashServiceId = storedServiceId;
            sCarWashProgramId = storedProgramId;
            sCarWashProgramName = storedProgramName;
            sPreAuthorizationTransactionId = storedTransactionId;
            sPosType = storedPosType;
            sBarcodeType = storedBarcodeType;
            sBarcodePercentWidth = storedBarcodePercentWidth;
            // Polling restarts after a restore only if a transaction was pending. Otherwise the
            // restored code is shown as it is, with no network call.
            if (!sPreAuthorizationTransactionId.isEmpty()) {
                setupStatusCheckTimer();
            }
        }

        washCodeValue = (TextView)v.findViewById(R.id.text_car_wash_fleet_wash_code);

        barcodeImageViewTopScreen = (ImageView)v.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);

        // Only the exact value "Y" shows the barcode. The same check is repeated in onStart and
        // refreshView, so all three places must stay in step.
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int visibilityValue = View.GONE;
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            visibilityValue = View.VISIBLE;
        }
        barcodeImageViewTopScreen.setVisibility(visibilityValue);

        washCodeTimestamp = (TextView)v.findViewById(R.id.text_car_wash_fleet_wash_code_timestamp);

        TextView carWashCodeMessage = (TextView)v.findViewById(R.id.text_car_wash_fleet_instructions);

        // For time-charge programs the instructions say to show the phone to a cashier. A POS type
        // below may overwrite this text again.
        if (parametersHashMap != null && parametersHashMap.get("com.jalbevel.Swiftwater.KEY_TIME_CHARGE").equals("Y")) {
            carWashCodeMessage.setText("Please have the cashier scan this code");
        }

        // Each of the four recognised POS type values sets its own instruction text and shrinks
        // the wash code text to 10 dp converted to pixels. Any other or empty value keeps the
        // layout's default size and text. Only one branch has text that the "styles" content can
        // override.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            carWashCodeMessage.setText("Scan or enter this wash code");
            int pixelValue = AppManager.getInstance().getPixelValueFromDpValue(10);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelValue);
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            String instructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            carWashCodeMessage.setText(instructions.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : instructions);
            int pixelValue = AppManager.getInstance().getPixelValueFromDpValue(10);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelValue);
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            carWashCodeMessage.setText("Scan barcode at top of screen or enter this wash code");
            int pixelValue = AppManager.getInstance().getPixelValueFromDpValue(10);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelValue);
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            carWashCodeMessage.setText("Scan barcode at top of screen");
            int pixelValue = AppManager.getInstance().getPixelValueFromDpValue(10);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelValue);
        }

        finishedButton = (Button)v.findViewById(R.id.button_car_wash_fleet_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
        // clicked finish button
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Vacuum programs skip the confirmation dialog and clear the saved state at once.
                // Every other program must confirm through the Yes button before the state is
                // cleared.
                if (sCarWashProgramId.equals("vacuum")) {
                    resetStoredParameters();
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    String title = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    title = title.isEmpty() ? "Finished Your Wash?" : title;
                    String message = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    message = message.isEmpty() ? "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code." : message;
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // Called after finishedButton is bound and given its listener, because refreshView changes
        // that button's text and enabled state.
        refreshView();

        // invoke web service to get wash code
        if (storedWashCode.isEmpty()) {
            // Only a fresh visit requests a code. A restored code is never re-requested, so a
            // saved code stays until the Finished flow clears it.
            getCarWashCodeFleet(this.sCarWashProgramId, this.sCarWashServiceId);
        }

        TextView thankYouTextView = (TextView)v.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView instructionsTextView = (TextView)v.findViewById(R.id.text_car_wash_fleet_instructions);

        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Text colors apply only when the style string contains "rgb", the form that
        // getColorWithRGB is given. Otherwise the layout colors stay.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(textColor);
            thankYouTextView.setTextColor(color);
            programName.setTextColor(color);
            instructionsTextView.setTextColor(color);
            washCodeValue.setTextColor(color);
        }

        String topLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String bottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String enabledBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        boolean hasEnabledColor1 = false;
        // Both gradient ends must be non-empty, must not be the literal text "null" and must
        // contain "rgb".
        if (topLeftColor != null && !"null".equals(topLeftColor) && !topLeftColor.isEmpty() && topLeftColor.indexOf("rgb") >= 0) {
            hasEnabledColor1 = true;
        }
        boolean hasEnabledColor2 = false;
        if (bottomRightColor != null && !"null".equals(bottomRightColor) && !bottomRightColor.isEmpty() && bottomRightColor.indexOf("rgb") >= 0) {
            hasEnabledColor2 = true;
        }
        // Precedence runs from a top-to-bottom gradient, to a single flat color, to the layout's
        // own background. Both drawn cases use a rectangle with 8 dp rounded corners.
        if (hasEnabledColor1 && hasEnabledColor2) {
            int startColor = AppManager.getInstance().getColorWithRGB(topLeftColor);
            int endColor = AppManager.getInstance().getColorWithRGB(bottomRightColor);
            int[] colors = new int[]{startColor, endColor};
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            int pixels = AppManager.getInstance().getPixelValueFromDpValue(8);
            drawable.setCornerRadius(pixels);
            int shape = GradientDrawable.RECTANGLE;
            drawable.setShape(shape);
            finishedButton.setBackground(drawable);
        } else if (!enabledBackgroundColor.isEmpty() && enabledBackgroundColor.indexOf("rgb") >= 0) {
            int enabledColor = AppManager.getInstance().getColorWithRGB(enabledBackgroundColor);
            GradientDrawable buttonShape = new GradientDrawable();
            int pixels = AppManager.getInstance().getPixelValueFromDpValue(8);
            buttonShape.setCornerRadius(pixels);
            int shape = GradientDrawable.RECTANGLE;
            buttonShape.setShape(shape);
            buttonShape.setColor(enabledColor);
            finishedButton.setBackground(buttonShape);
        }

        // view animations
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // One animation instance is shared by the three left-sliding views, so they move together.
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        imageView.startAnimation(slideInTopFadeInAnimation);
        thankYouMessage.startAnimation(slideInLeftFadeInAnimation);
        programName.startAnimation(slideInLeftFadeInAnimation);
        carWashCodeMessage.startAnimation(slideInLeftFadeInAnimation);
        finishedButton.startAnimation(slideInBottomFadeInAnimation);

        AppManager.getInstance().configureActionButtonFont(context, finishedButton);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");
        super.onStart();
        // The current brightness is read before the override so onStop can put back exactly what
        // was there. A value of 1 is full brightness for this window only.
        android.view.WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        currentScreenBrightness = layoutParams.screenBrightness;
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            layoutParams.screenBrightness = 1;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");
        super.onStop();
        // This runs whether or not onStart raised the brightness. Without the override it just
        // writes back the same value.
        android.view.WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onDetach...");
        super.onDetach();
        // Stopping the timer here means no status poll is queued after detach. A request already
        // in flight can still deliver its reply later.
        context = null;
        stopStatusCheckTimer();
    }

    /**
     * Pushes the current field values into the views. It is called once from onViewCreated and
     * again whenever a service reply sets a new code.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            if (!sBarcodeValue.isEmpty()) {
                // The barcode image is drawn by a remote renderer. The barcode value and type are
                // passed as query parameters, and Picasso loads the result without waiting for it.
                String barcodeUrl = "https://www.service-host.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                Picasso.with(context).load(barcodeUrl).into(barcodeImageViewTopScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");
                        // The image shrinks only below 0.9 of the window width; at 0.9 or above
                        // the layout width stays. For example, 0.75 on a 1080 px wide window gives
                        // (int)(0.75 × 1080) = 810 px.
                        if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int windowWidth = metrics.widthPixels;
                            int updatedWidth = (int)(Double.valueOf(sBarcodePercentWidth) * windowWidth);
                            Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");
                            barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }
                    @Override
                    public void onError() {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }
                });

            }
        }
        Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // While a transaction id is pending, the button shows a waiting label and stays disabled.
        // processTransactionStatusUpdate enables it again once the transaction is complete.
        boolean hasPreAuthorizationTransactionId = !sPreAuthorizationTransactionId.isEmpty();
        if (hasPreAuthorizationTransactionId) {
            HashMap<String, String> parametersHashMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if (parametersHashMap != null && parametersHashMap.get("com.jalbevel.Swiftwater.KEY_TIME_CHARGE").equals("Y")) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }
        finishedButton.setEnabled(!hasPreAuthorizationTransactionId);

        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String dateTimeText = sdf.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + dateTimeText);
            // The age check runs each time refreshView runs. For example, a code created at
            // 1,000,000 ms triggers the alert once the clock passes 22,600,000 ms.
            double currentTimestamp = System.currentTimeMillis();
            // 6 hour = 6 x 60 x 60 x 1000 milliseconds = 21600000
            if (currentTimestamp > (washCodeTimestampUTC + 21600000)) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + dateTimeText + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestamp + "]");
        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every saved fleet code field. Because the wash code becomes empty, the next
     * onViewCreated takes the fresh-request path.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE_FLEET", "");
        editor.putLong("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        editor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "");
        // commit writes synchronously, so the cleared state is on disk before the caller shows the
        // check-in fragment.
        editor.commit();
    }

    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Network callbacks can arrive after onDetach has cleared context, so the dialog falls
        // back to the activity and is skipped when neither is available.
        Context headingContext = (context == null) ? getActivity() : context;
        if (headingContext == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(headingContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        // Cancel leaves this screen for the check-in fragment. It is skipped when the fragment is
        // no longer attached.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity() != null) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                }
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contactSupport();
            }
        });
        alertDialog.show();
    }

    private void contactSupport() {
        // Only the exact value "email" opens an email chooser. Any other value, including empty,
        // opens the dialer with the configured phone number.
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            // invoke email intent
            String emailAddressToUse = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
            sendEmailIntent.setType("text/email");
            sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddressToUse });
            // The body starts with blank lines so the user types above the device details appended
            // below the separator.
            sendEmailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\n" + "To help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.5");
            startActivity(Intent.createChooser(sendEmailIntent, "Send Email"));
        } else {
            // invoke phone intent
            String phoneNumberToUse = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            Intent callPhoneIntent = new Intent(Intent.ACTION_DIAL);
            callPhoneIntent.setData(Uri.parse("tel:" + phoneNumberToUse));
            startActivity(callPhoneIntent);
        }
    }






    /**
     * Does nothing if a timer already exists, so repeated calls never stack pollers. The first
     * poll runs 1500 ms after setup and then every 1500 ms on the Timer's own thread, not the UI
     * thread.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");
        if (timer == null) {
            timer = new Timer();
            final int STATUS_CHECK_INTERVAL_MS = 1500;
            TimerTask statusCheckTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            timer.schedule(statusCheckTask, STATUS_CHECK_INTERVAL_MS, STATUS_CHECK_INTERVAL_MS);
        }
    }

    /**
     * Safe to call at any time. Setting the field to null is what later status replies check in
     * order to ignore themselves.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Status replies are handled on the UI thread because they show a dialog and change the
     * button. Nothing happens if the fragment has no activity.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonObject) {
        Log.i("INFO", "Process Transaction Status Update");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    String transactionComplete = jsonObject.optString("transactionComplete");
                    // Any other value, including a missing field, leaves the timer running so the
                    // next poll checks again. Once stopped, late replies are ignored.
                    if (transactionComplete.equals("Y") && timer != null) {
                        String totalAmount = jsonObject.optString("totalAmount");
                        // The currency symbol is placed directly before the server's totalAmount
                        // text. For example, a symbol of "$" and "12.50" give "$12.50".
                        String alertMessage = "Your company's fleet account has been charged " + AppManager.getInstance().getCurrencySymbol() + totalAmount + " for your total wash time. Thank you for your visit!";

                        // display alert
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(alertMessage);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        alertDialog.show();

                        // Stopping here, on the UI thread, clears the timer field. A second "Y"
                        // reply that is already queued then fails the timer check above and shows
                        // no second dialog.
                        stopStatusCheckTimer();

                        // After completion the button becomes a normal Finished button. For
                        // non-vacuum programs it leads through the confirmation dialog to
                        // displayNextView.
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    // clears the stored wash code and returns to the fleet check-in screen
    private void displayNextView() {
        // Reached from the Yes button of the Finished dialog and from the OK button of the
        // completion alert. Clearing first keeps a stale code from being restored.
        Log.i("INFO", "Display Next View");
        resetStoredParameters();

        ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
    }





    private void getCarWashCodeFleet(String carWashProgramId, String carWashServiceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        // An empty string is sent if the user's email or location was never saved.
        String locationId = preferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only the calendar date is sent as local time, for example a value such as 2024-01-31
        // with no time of day.
        String currentDate = sdf.format(new Date());

        String sPreAuthorizationAmount = "";
        // An absent pre-authorization amount is sent as an empty parameter rather than being left
        // out.
        HashMap<String, String> parametersHashMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (parametersHashMap != null) {
            if (parametersHashMap.get("com.jalbevel.Swiftwater.KEY_PRE_AUTHORIZATION_AMOUNT") != null) {
                sPreAuthorizationAmount = parametersHashMap.get("com.jalbevel.Swiftwater.KEY_PRE_AUTHORIZATION_AMOUNT");
            }
        }

        // Only the email is URI-encoded. The other values go into the query string as they are.
        String washCodeFleetUrl = "https://www.service-host.example/ws/mobile/getcarwashcodefleet.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + carWashProgramId + "&serviceid=" + carWashServiceId + "&localtime=" + currentDate + "&preauthamount=" + sPreAuthorizationAmount;
        JsonObjectRequest jsonRequest = new JsonObjectRequest(washCodeFleetUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = [" + response.toString() + "]");

                try {
                    // Any required field that is missing throws JSONException, which the catch
                    // below only logs. The screen then keeps its placeholder code and no state is
                    // saved.
                    Boolean errorOccurred = response.getBoolean("error");
                    if (errorOccurred) {
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");
                        final String transactionId = response.getString("transactionId");

                        // With an activity the update is posted to the UI thread. Without one the
                        // fields are set directly and refreshView runs here.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Transaction ID [" + transactionId + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;

                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;

                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Polling starts only for a non-empty transaction id and only while the
                        // fragment is attached.
                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null) {
                            setupStatusCheckTimer();
                        }

                        // Saving the full set of values lets a later visit rebuild this exact
                        // screen through the restore path in onViewCreated.
                        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET", washCode);
                        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE_FLEET", barcodeValue);
                        editor.putLong("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_POS_TYPE", sPosType);
                        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        // increment interaction counts for yelp and google reviews prompts
                        if (!sCarWashProgramId.contains("vacuum")) {
                            // Each count rises by one per wash code issued, for example 3 becomes
                            // 4. Both use the same editor, so they are written by the single
                            // commit below.
                            int currentInteractionCount = preferences.getInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (currentInteractionCount + 1));

                            currentInteractionCount = preferences.getInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", (currentInteractionCount + 1));
                        }

                        editor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and error status codes both end in the same generic alert. That
                // alert also offers the return to check-in.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + error.getMessage() + "]");
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        });
        jsonRequest.setShouldCache(false);
        int timeoutValue = 0;
        // A negative retry count means Volley attempts no retry after the first failure.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutValue, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + washCodeFleetUrl + "]");
    }

    /**
     * Runs on the Timer thread for each poll. Only the request is built here, and the reply is
     * handled by processTransactionStatusUpdate.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        Map<String, String> params = new HashMap<String, String>();
        // The transaction id is sent as the single "id" field of a JSON body.
        params.put("id", this.sPreAuthorizationTransactionId);

        String apiUrl = "https://www.service-host.example/ws/exacta/gettransactionstatus.php";
        // Because the JSON body is not null, this Volley constructor sends the request as a POST.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(apiUrl, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                processTransactionStatusUpdate(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failed polls are only logged. The timer keeps running, so the next tick tries
                // again.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        });
        jsonRequest.setShouldCache(false);
        int timeoutValue = 0;
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutValue, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + apiUrl + "], Post Parameters [" + params.toString() + "]");
    }
}
