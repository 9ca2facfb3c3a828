/*
 * Shows a purchased car wash code, with its optional free vacuum code and barcode image, and keeps
 * it across restarts until the user confirms they are finished. onViewCreated merges the fragment
 * arguments with a purchase saved in SharedPreferences and styles the screen. When nothing is
 * saved, it asks the server for a code through one of two request methods, chosen by whether a
 * payment transaction id was passed. Each successful reply updates the shared fields, redraws them
 * through refreshView and writes the purchase to the preference keys that resetStoredParameters
 * later blanks. For a pre-authorized purchase the Finished button stays disabled while a Timer
 * polls the transaction status until a completed status shows a payment summary and unlocks it.
 * onStart and onStop raise and restore window brightness when barcode display is configured.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.jalbevel.Swiftwater.utilities.CarWashExtraItem;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its arguments bundle to hold a serializable HashMap under BUNDLE_PARAMETERS_MAP. The
 * view fields below are bound in onViewCreated and read by refreshView, which therefore may only
 * run after that binding.
 */
public class CarWashServicesWashCodeFragment extends Fragment {
    TextView programName;
    ImageView barcodeImageViewTopScreen;
    TextView washCodeTimestamp;
    TextView washCodeValue, freeVacuumCodeValue;
    Button finishedButton;
    /**
     * Non-null only while transaction polling is running. setupStatusCheckTimer treats null as no
     * timer, stopStatusCheckTimer resets it to null, and processTransactionStatusUpdate checks it
     * to ignore replies that arrive after polling ended.
     */
    Timer timer;

    /**
     * Set by both attach callbacks and cleared in onDetach. refreshView skips the barcode download
     * while it is null, so a reply that lands after detach does not start an image load.
     */
    Context context;
    /**
     * Window brightness captured in onStart before any change and written back in onStop.
     */
    float currentScreenBrightness;
    /**
     * Purchase state shared by the view, the request callbacks and the preference writes.
     * onViewCreated fills it from the arguments first and then overwrites it from a saved purchase
     * if one exists.
     */
    String sCarWashServiceId, sCarWashProgramId, sCarWashProgramName, sWashCode, sFreeVacuumCode, sBarcodeValue, sBarcodeType, sBarcodePercentWidth;
    /**
     * Starts as an empty list, so refreshView can call isEmpty even when no extras were passed or
     * saved.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();
    /**
     * Milliseconds since the epoch when the shown code was received. Zero means no code yet and
     * hides the created-on line.
     */
    long washCodeTimestampUTC;
    String sPosType;

    /**
     * Both attach overloads feed the same setter, so the context field is set whichever overload
     * the platform invokes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Platform versions without the Context overload call only this one, so it stores the context
     * as well; the deprecation warning is suppressed for that reason.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");
    }

    /**
     * Inflates without attaching to the container, because the framework adds the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);
    }

    /**
     * Order matters here. State is settled from the arguments and then from saved preferences
     * before any text is set, refreshView draws that state once, and only then is a code
     * requested, so a restored code appears without a network call.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");
        // Retrieve passed parameters
        Bundle extras = getArguments();
        // getArguments is dereferenced directly, so arguments must be set before this fragment is
        // shown. A missing map inside the bundle is handled by the null checks below.
        final HashMap<String, Object> parameterMap = (HashMap<String, Object>) extras.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Configure Car Wash App Logo
        String sCarWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        // Picasso loads the logo asynchronously, using a URL from the carwashservices section of
        // the app content JSON.
        ImageView iv = view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(sCarWashLogoImageUrl).into(iv);

        barcodeImageViewTopScreen = view.findViewById(R.id.img_car_wash_services_barcode_top_screen);

        // Only the exact value Y shows the barcode; any other or missing value hides it. A POS
        // type below can still force it visible.
        String sDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int displayBarcodeVisibility = View.GONE;
        if (!sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y")) {
            displayBarcodeVisibility = View.VISIBLE;
        }
        barcodeImageViewTopScreen.setVisibility(displayBarcodeVisibility);

        washCodeValue = view.findViewById(R.id.text_car_wash_services_wash_code);
        // Placeholder dots stay on screen until a code arrives from the server or from storage.
        // The other defaults mean no vacuum code, no barcode and no timestamp.
        sWashCode = ".....";
        sFreeVacuumCode = "";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        // Barcode type and width fraction default to code39 and 0.9 here, and again whenever the
        // arguments omit them.
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Retrieve passed parameters
        String sOrderReferenceId = "";
        String sPaymentTransactionId = "";
        if (parameterMap != null) {
            sCarWashServiceId = (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME");
            sOrderReferenceId = (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_ORDER_REFERENCE_ID");
            sPaymentTransactionId = (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID");
            // Missing keys become the same defaults as above rather than null, so the later
            // isEmpty and Double.valueOf calls on these fields always have a string to work with.
            sPosType = (parameterMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE") == null) ? "" : (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");

            sBarcodeType = (parameterMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_TYPE") == null) ? "code39" : (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = (parameterMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_PERCENT_WIDTH") == null) ? "0.9" : (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_BARCODE_PERCENT_WIDTH");

            // Extras arrive as one serialized string and AppManager turns them into
            // CarWashExtraItem objects. Without the key the list stays empty.
            String programExtras = (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS");
            if (programExtras != null) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(programExtras);
            }
        }

        // Pre-Process Stored Preferences, Restore Wash Code View along with Extras
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);

        // Each key is read with a default equal to the field's initial value, so a key that was
        // never written behaves like no saved purchase.
        String sStoredWashCode = prefs.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE", "");
        String sStoredFreeVacuumCode = prefs.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        String sStoredBarcodeValue = prefs.getString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE_PURCHASE", "");
        long lStoredWashCodeTimestamp = prefs.getLong("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0l);
        String sStoredCarWashServiceId = prefs.getString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", "");
        String sStoredCarWashProgramId = prefs.getString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", "");
        String sStoredCarWashProgramName = prefs.getString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", "");
        String sStoredPosType = prefs.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        String sStoredBarcodeType = prefs.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "code39");
        String sStoredBarcodePercentWidth = prefs.getString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "0.9");

        String sStoredProgramExtras = prefs.getString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS", "");

        // A saved wash code means an earlier purchase is still open. Its values replace everything
        // taken from the arguments, including program, POS type and barcode settings, so the
        // earlier purchase is shown even when new arguments were passed.
        if (!sStoredWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sStoredWashCode + "], Barcode Value [" + sStoredBarcodeValue + "], Program ID [" + sStoredCarWashProgramId + "], Program Name [" + sStoredCarWashProgramName + "]");

            sWashCode = sStoredWashCode;
            sFreeVacuumCode = sStoredFreeVacuumCode;
            sBarcodeValue = sStoredBarcodeValue;
            washCodeTimestampUTC = lStoredWashCodeTimestamp;
            sCarWashServiceId = sStoredCarWashServiceId;
            sCarWashProgramId = sStoredCarWashProgramId;
            sCarWashProgramName = sStoredCarWashProgramName;

            sPosType = sStoredPosType;

            sBarcodeType = sStoredBarcodeType;
            sBarcodePercentWidth = sStoredBarcodePercentWidth;

            // Saved extras replace the argument extras only when non-empty; otherwise the list
            // from the arguments is kept.
            if (!sStoredProgramExtras.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sStoredProgramExtras);
            }
        }

        // The instructions text may be overwritten twice below, first with time-charge wording and
        // then with POS wording, so a known POS type wins over the time-charge text.
        TextView thankYouTextView = view.findViewById(R.id.text_car_wash_services_instructions);

        // Time-charge purchases are scanned by the cashier
        if (parameterMap != null) {
            // Whenever the map exists it must contain the time-charge flag, because equals is
            // called on it directly. Y switches the instructions to cashier wording.
            String sTimeChargeYN = (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_TIME_CHARGE");
            if (sTimeChargeYN.equals("Y")) {
                thankYouTextView.setText("Please have the cashier scan this code");
            }
        }

        // Display POS-specific Text
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            thankYouTextView.setText("Scan or enter this wash code");

            int codeSize = AppManager.getInstance().getPixelValueFromDpValue(10);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeSize);
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // This branch is the only one that takes its text from app content, falling back to a
            // built-in sentence when the style value is empty.
            String sWashCodeInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            if (sWashCodeInstructions.isEmpty()) {
                sWashCodeInstructions = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
            }
            thankYouTextView.setText(sWashCodeInstructions);

            int codeSize = AppManager.getInstance().getPixelValueFromDpValue(10);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeSize);
        } else if (!sPosType.isEmpty() && "sonnys".equals(sPosType)) {
            thankYouTextView.setText("Scan barcode at top of screen or enter this wash code");
            // Overrides the visibility chosen from displayWashBarcode earlier. refreshView still
            // loads the image only when displayWashBarcode is Y.
            barcodeImageViewTopScreen.setVisibility(View.VISIBLE);
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            thankYouTextView.setText("Scan barcode at top of screen or enter this wash code");

            int codeSize = AppManager.getInstance().getPixelValueFromDpValue(10);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeSize);
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            thankYouTextView.setText("Scan barcode at top of screen");

            int codeSize = AppManager.getInstance().getPixelValueFromDpValue(10);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeSize);
        }

        programName = view.findViewById(R.id.text_car_wash_services_program_name);

        freeVacuumCodeValue = view.findViewById(R.id.text_car_wash_services_free_vacuum_code);
        washCodeTimestamp = view.findViewById(R.id.text_car_wash_services_wash_code_timestamp);

        finishedButton = view.findViewById(R.id.button_car_wash_services_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Built on the attached context, so the dialog belongs to the hosting activity.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                String sAlertTitle;
                String sAlertMessage;

                // The title and message are picked in this order: a time-charge purchase, then a
                // program id of exactly vacuum, then a general wash. Non-empty app content values
                // for title and message then replace whichever text was picked.
                if (parameterMap != null && ((String) parameterMap.get("com.jalbevel.Swiftwater.KEY_TIME_CHARGE")).equals("Y")) {
                    sAlertTitle = "Cashier Finished?";
                    sAlertMessage = "Has the cashier already scanned your app to finalize the payment? Tap \"Yes\" if the cashier already scanned or entered the code on this screen.";
                } else if (sCarWashProgramId.equals("vacuum")) {
                    sAlertTitle = "Finished Your Vacuum?";
                    sAlertMessage = "Have you already entered your vacuum code into the kiosk? Tap \"Yes\" if your vacuum is complete and you have used your code.";
                } else {
                    sAlertTitle = "Finished Your Wash?";
                    sAlertMessage = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.";
                }

                String sOverrideAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                if (!sOverrideAlertTitle.isEmpty()) {
                    sAlertTitle = sOverrideAlertTitle;
                }

                String sOverrideAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                if (!sOverrideAlertMessage.isEmpty()) {
                    sAlertMessage = sOverrideAlertMessage;
                }

                alertDialog.setTitle(sAlertTitle);
                alertDialog.setMessage(sAlertMessage);
                // No only closes the dialog, leaving both the code on screen and the saved
                // purchase in place.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Yes clears the saved purchase and leaves this screen through displayNextView.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView();
                    }
                });
                alertDialog.show();
            }
        });

        // A non-empty payment transaction id marks a pre-authorized purchase whose payment
        // completes later. The button is relabelled for that case and disabled until polling
        // reports completion.
        boolean isPreAuthorization = (sPaymentTransactionId != null && !sPaymentTransactionId.isEmpty());
        if (isPreAuthorization) {
            if (parameterMap != null && ((String) parameterMap.get("com.jalbevel.Swiftwater.KEY_TIME_CHARGE")).equals("Y")) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }
        // Regular purchases get an enabled button at once. Pre-authorized ones wait for
        // processTransactionStatusUpdate, the only place that enables it again.
        finishedButton.setEnabled(!isPreAuthorization);

        // First draw with the state settled so far: placeholder or restored code, program name
        // with extras, and any saved barcode and timestamp.
        refreshView();

        // If no restored code, request code from server
        if (sStoredWashCode.isEmpty()) {
            // With a transaction id the pre-authorization request is sent, and its success handler
            // starts polling. Otherwise the order reference id goes to the regular purchase
            // request.
            if (sPaymentTransactionId != null && !sPaymentTransactionId.isEmpty()) {
                getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, sPaymentTransactionId);
            } else {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId, sOrderReferenceId);
            }
        } else if (isPreAuthorization) {
            // A restored pre-authorized purchase skips the request but restarts polling, because
            // only a completed status re-enables the Finished button that was disabled above.
            setupStatusCheckTimer();
        }

        // Configure Animations
        TextView thankYouTextView2 = view.findViewById(R.id.text_car_wash_services_thank_you);
        // This is the same view as thankYouTextView above, looked up again for colouring and
        // animation.
        TextView thankYouTextView3 = view.findViewById(R.id.text_car_wash_services_instructions);

        String sTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // The text colour is applied only when the value contains rgb, the form passed to
        // AppManager.getColorWithRGB; otherwise the layout colours stay.
        if (!sTextColor.isEmpty() && sTextColor.indexOf("rgb") >= 0) {
            int textColor = AppManager.getInstance().getColorWithRGB(sTextColor);

            thankYouTextView2.setTextColor(textColor);
            programName.setTextColor(textColor);
            thankYouTextView3.setTextColor(textColor);
            washCodeValue.setTextColor(textColor);
        }

        String sColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String sColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String sColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        boolean validColorTopLeft = false;
        boolean validColorBottomRight = false;

        // The literal string null is rejected as well as an empty value, so a JSON null in the
        // styles does not count as a colour.
        if (sColorTopLeft != null && !"null".equals(sColorTopLeft) && !sColorTopLeft.isEmpty()) {
            if (sColorTopLeft.indexOf("rgb") >= 0) {
                validColorTopLeft = true;
            }
        }
        if (sColorBottomRight != null && !"null".equals(sColorBottomRight) && !sColorBottomRight.isEmpty()) {
            if (sColorBottomRight.indexOf("rgb") >= 0) {
                validColorBottomRight = true;
            }
        }

        // A two-colour top-to-bottom gradient needs both ends valid. Failing that, a single-colour
        // fill is tried, and if neither is configured the button keeps its layout background. Both
        // drawables use the pixel value for 8 dp as corner radius.
        if (validColorTopLeft && validColorBottomRight) {
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ AppManager.getInstance().getColorWithRGB(sColorTopLeft), AppManager.getInstance().getColorWithRGB(sColorBottomRight) });
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gd);
        } else if (!sColor.isEmpty() && sColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(sColor);

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(color);

            finishedButton.setBackground(gd);
        }

        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // The three text views that share leftRightAnimation run one Animation instance, so they
        // slide in together.
        Animation topDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation leftRightAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        iv.startAnimation(topDownAnimation);
        thankYouTextView2.startAnimation(leftRightAnimation);
        programName.startAnimation(leftRightAnimation);
        thankYouTextView3.startAnimation(leftRightAnimation);
        finishedButton.startAnimation(bottomUpAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");
        super.onStart();

        refreshView();

        // Set screen brightness to max
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // The current value is saved before any change, and even when brightness is not raised, so
        // onStop always has a value to put back.
        currentScreenBrightness = lp.screenBrightness;

        String sDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y")) {
            // Full brightness is requested for this window only, and only when barcode display is
            // configured; the system setting itself is not changed.
            lp.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");
        super.onStop();

        // Reset screen brightness to user setting
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Writes back the value captured in onStart, including the window's no-override value if
        // that is what was saved.
        lp.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");
        super.onDetach();
        // Clearing the context makes displayWashCodeErrorAlert fall back to the activity or skip
        // the alert. The timer is stopped so that no status request runs for a detached
        // fragment.
        context = null;

        stopStatusCheckTimer();
    }

    /**
     * Redraws every displayed piece of state from the fields, so callers change fields first and
     * then call it. It is called from onViewCreated, onStart and both code-request success
     * handlers.
     */
    private void refreshView() {
        // NOTE:  should be invoked on main UI Thread

        Log.i("INFO", "Refresh View...");

        // Extras are listed by name after the program name. For example, program Basic with extras
        // Wax and Tire Shine shows Basic (+ Wax, Tire Shine); with no extras only the program name
        // shows.
        String sCarWashProgramExtrasShortName = "";
        if (!selectedCarWashExtras.isEmpty()) {
            List<String> extraNameList = new ArrayList<String>();
            for (CarWashExtraItem i : selectedCarWashExtras) {
                extraNameList.add(i.getExtraName());
            }
            sCarWashProgramExtrasShortName = TextUtils.join(", ", extraNameList);
        }

        String sDisplayedProgramName = (sCarWashProgramExtrasShortName.isEmpty()) ? sCarWashProgramName : sCarWashProgramName + " (+ " + sCarWashProgramExtrasShortName + ")";
        programName.setText(sDisplayedProgramName);

        washCodeValue.setText(sWashCode);

        // The free vacuum line is hidden when there is no vacuum code and otherwise shows the code
        // with a fixed prefix.
        if (sFreeVacuumCode.isEmpty()) {
            freeVacuumCodeValue.setVisibility(View.GONE);
        } else {
            freeVacuumCodeValue.setText("Free Vacuum " + sFreeVacuumCode);
            freeVacuumCodeValue.setVisibility(View.VISIBLE);
        }

        // Get Barcode Image
        String sDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode is requested as an image from the backend only with a context, the Y setting
        // and a non-empty barcode value, so nothing is fetched while the code is still pending.
        if (context != null && !sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            // The barcode value and type go into the query; size, orientation and scale factor are
            // fixed.
            String sBarcodeImageUrl = "https://api.carwash-backend.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
            Log.i("INFO", "Barcode Image URL [" + sBarcodeImageUrl + "]");

            // Picasso loads into the top image asynchronously, and the callback runs after the
            // image is set.
            Picasso.with(context).load(sBarcodeImageUrl).into(barcodeImageViewTopScreen, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Barcode Image Load Callback Success");
                    // The image view is narrowed only when the configured fraction is below 0.9.
                    // For example, 0.6 on a 1080 pixel wide display gives 648 pixels; at 0.9 or
                    // above the layout width stays. The fraction must parse as a number.
                    if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        // This runs inside the load callback, so the activity must still be
                        // attached when the image arrives.
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int deviceWidth = displayMetrics.widthPixels;
                        int newWidth = (int) (Double.valueOf(sBarcodePercentWidth) * deviceWidth);
                        Log.i("INFO", "Barcode Image... Window Width [" + deviceWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + newWidth + "]");

                        barcodeImageViewTopScreen.getLayoutParams().width = newWidth;
                        barcodeImageViewTopScreen.requestLayout();
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Barcode Image Load Callback Error");
                }
            });
        }

        Log.i("INFO", "Display Barcode [" + sDisplayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // Formats in the device's default locale and time zone: day, short month, year, then
            // the 12-hour time with AM or PM.
            Format localFormatter = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String sLocalTimestamp = localFormatter.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + sLocalTimestamp);

            double dCurrentTimestampUTC = System.currentTimeMillis();
            // 21600000 ms is 6 hours (6 × 60 × 60 × 1000). Once the code is older than that, an
            // alert suggests finishing and generating a new one. Because refreshView runs on each
            // start, the alert can appear every time the screen returns while the code is that
            // old.
            double dExpirationTimestampUTC = washCodeTimestampUTC + 21600000;
            if (dCurrentTimestampUTC > dExpirationTimestampUTC) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + sLocalTimestamp + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + dCurrentTimestampUTC + "]");
        }
        else
        {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the saved purchase before navigating, so the next visit to this screen restores
     * nothing and requests a fresh code.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // Reset stored preferences
        resetStoredParameters();

        // Redirect
        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
    }

    /**
     * Writes empty values to every key the purchase handlers store, leaving user email, location
     * and review counters untouched. commit writes synchronously, so the cleared state is saved
     * before navigation continues.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE", "");
        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE_PURCHASE", "");
        prefsEditor.putLong("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0l);
        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", "");
        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", "");
        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", "");
        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        // Type and width are blanked rather than removed, so a later read returns an empty string
        // instead of the code39 and 0.9 defaults. onViewCreated reads them back only when a wash
        // code is saved too, and each code request writes both again.
        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "");
        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "");
        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS", "");

        prefsEditor.commit();
    }

    /**
     * Shared by both code requests for server-reported errors and network failures. The user can
     * either return to the services list or reach support.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Fallback order is the attached context, then the activity; with neither the alert is
        // not shown.
        Context c = context;
        if (c == null) {
            if (getActivity() == null) {
                return;
            } else {
                c = getActivity();
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(c).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The activity is checked again because the dialog may be dismissed after this
                // fragment has been detached.
                if (getActivity() != null) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contactSupport();
            }
        });
        alertDialog.show();
    }

    /**
     * Only the exact value email selects email; any other or missing method falls back to the
     * phone dialer.
     */
    private void contactSupport() {
        // Invoke appropriate contact method for support
        String sContactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + sContactUsMethod + "]");

        if (!sContactUsMethod.isEmpty() && sContactUsMethod.equals("email")) {
            String sEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { sEmailAddress });
            // A run of blank lines leaves room for the user's message above a footer with device
            // make, model and OS release, plus fixed app version text.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n" + "-------------------------------------" + "\n" + "To help us debug issues:" + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.5");

            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } else {
            String sPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + sPhoneNumber));
            startActivity(callIntent);
        }
    }

    /**
     * A second call while a timer exists does nothing, so the restore path and the
     * pre-authorization success handler cannot start two pollers.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();

            // Each tick runs on the Timer's own background thread and calls getTransactionStatus
            // after a 1.5 s delay, then every 1.5 s. A new request is sent on each tick without
            // waiting for the previous reply, so several can be in flight.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // Schedule (task, delay, period)
            timer.schedule(task, 1500, 1500);
        }
    }

    /**
     * cancel discards the scheduled task. Setting the field to null lets setupStatusCheckTimer
     * create a fresh timer and tells late status replies that polling is over.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Hands the reply to the main thread because it shows a dialog and changes the button; without
     * an activity the reply is dropped.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString gives an empty string for a missing field, which counts as not
                    // complete, so polling simply continues.
                    String sTransactionCompleteYN = jsonResponse.optString("transactionComplete");

                    // The timer check drops replies that arrive after polling stopped. With
                    // several polls in flight, only the first completed status shows the summary
                    // and refreshes the balance.
                    if (sTransactionCompleteYN.equals("Y") && timer != null) {
                        String sTotalAmount = jsonResponse.optString("totalAmount");
                        String sChargeAmount = jsonResponse.optString("chargeAmount");

                        String sOriginalAccountBalance = jsonResponse.optString("accountBalance");
                        String sUpdatedAccountBalance = jsonResponse.optString("accountBalanceUpdated");
                        String sCouponAmountCharged = jsonResponse.optString("couponAmount");

                        // The amounts come straight from the status reply and must be decimal
                        // strings for the summary below.
                        String sOrderDescription = getPurchaseDescription(sTotalAmount, sChargeAmount, sOriginalAccountBalance, sUpdatedAccountBalance, sCouponAmountCharged);

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(sOrderDescription);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Closing the summary clears the saved purchase and leaves the
                                // screen, the same as confirming Finished.
                                displayNextView();
                            }
                        });
                        alertDialog.show();

                        // Invoke method on Activity to fetch account balance
                        ((TabsActivity) getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop polling
                        stopStatusCheckTimer();

                        // Unblock confirmation button
                        finishedButton.setText("Finished");
                        // Relabelled and re-enabled only here, after polling has stopped, which is
                        // the single point where a pre-authorized purchase unlocks the button.
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

     /**
      * Picks one of seven messages from three flags: whether the balance changed, whether a coupon
      * above zero applied, and whether a charge above zero remains. Every amount is printed with
      * two decimals in US format after the currency symbol. With no charge, no balance change and
      * no coupon, the result is an empty string.
      */
     private String getPurchaseDescription(String sTotalAmount, String sChargeAmount, String sOriginalAccountBalance, String sUpdatedAccountBalance, String sCouponAmountCharged) {
        Log.i("INFO", "Get Purchase Description... Total [" + sTotalAmount + "], Charge [" + sChargeAmount + "], Balance [" + sOriginalAccountBalance + "], Balance Updated [" + sUpdatedAccountBalance + "]");

        String sDescription = "";

        String sCurrency = AppManager.getInstance().getCurrencySymbol();

        // Balance use means the before and after values differ exactly; any difference at all
        // counts.
        boolean isAccountBalanceUsed = (Double.valueOf(sOriginalAccountBalance).doubleValue() != Double.valueOf(sUpdatedAccountBalance).doubleValue());
        boolean isCouponUsed = (Double.valueOf(sCouponAmountCharged) > 0);
        boolean isAdditionalCharge = (Double.valueOf(sChargeAmount) > 0);

        // Fully Covered by Balance
        if (!isAdditionalCharge) {
            if (isAccountBalanceUsed && isCouponUsed) {
                sDescription = "Your account balance of " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sOriginalAccountBalance)) + " plus the coupon for " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmountCharged)) + " was enough to fully cover this " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + " order, so no additional payment is needed. Your new account balance is " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sUpdatedAccountBalance)) + ".";
            } else if (isAccountBalanceUsed) {
                // Example: balance 20 falling to 12 on an 8 order with no charge or coupon gives
                // Starting Wallet Balance 20.00, Balance Used Today 8.00, Current Wallet Balance
                // 12.00. This message reports the order total as the amount used.
                sDescription = "Starting Wallet Balance: " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sOriginalAccountBalance)) + "\n" + "Balance Used Today: " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + "\n" + "Current Wallet Balance: " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sUpdatedAccountBalance));
            } else if (isCouponUsed) {
                sDescription = "Your coupon for " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmountCharged)) + " was enough to fully cover this " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + " order, so no additional payment is needed.";
            }
        }
        // Account Balance Full or Partial Payment plus Charge
        else {
            if (isAccountBalanceUsed && isCouponUsed) {
                // Amount applied is the drop in balance. For example, balance 5.00 down to 0.00
                // with coupon 2.00 and charge 3.00 reports 5.00 from the balance, 2.00 from the
                // coupon and 3.00 remaining.
                double amountUsed = Double.valueOf(sOriginalAccountBalance) - Double.valueOf(sUpdatedAccountBalance);
                sDescription = "We were able to apply " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(amountUsed)) + " from your account balance to this order plus " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmountCharged)) + " from your coupon." + " The remaining payment amount is " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + " and your new account balance is " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sUpdatedAccountBalance)) + ".";
            } else if (isAccountBalanceUsed) {
                double amountUsed = Double.valueOf(sOriginalAccountBalance) - Double.valueOf(sUpdatedAccountBalance);
                sDescription = "We were able to apply " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(amountUsed)) + " from your account balance to this order. The remaining payment amount is " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + " and your new account balance is " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sUpdatedAccountBalance)) + ".";
            } else if (isCouponUsed) {
                sDescription = "We were able to apply " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sCouponAmountCharged)) + " from your coupon to this order. The remaining payment amount is " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + ".";
            } else {
                // No balance or coupon was involved, so only the charged amount is reported.
                sDescription = "Thank you for your purchase! Total amount charged is " + sCurrency + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + ".";
            }
        }

        return sDescription;
     }

    /**
     * Requests a new code for a regular purchase. The query carries the app id, the saved location
     * id, the encoded user email, the program id, the order reference id and today's date.
     */
    private void getCarWashCode(final String programId, final String serviceId, final String orderId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "], Order Reference ID [" + orderId + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        String sUserEmail = prefs.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = prefs.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        Format localFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Today's date from the device clock in yyyy-MM-dd, default time zone.
        String localTime = localFormatter.format(new Date());

        String sUrl = "https://api.carwash-backend.example/ws/mobile/getcarwashcodepurchase.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sUserEmail) + "&programid=" + programId + "&orderid=" + orderId + "&localtime=" + localTime;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");

                try {
                    // getBoolean and getString throw JSONException for missing fields, and the
                    // catch below only logs. A malformed reply therefore leaves the placeholder on
                    // screen and stores nothing.
                    boolean isError = response.getBoolean("error");
                    if (isError) {
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = response.getString("washCode");
                        final String freeVacuumCode = response.getString("freeVacuumCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        // With an activity the update runs on its UI thread; without one, the
                        // fields and view are updated directly in this handler.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Free Vacuum Code [" + freeVacuumCode + "]");

                                    sWashCode = washCode;
                                    sFreeVacuumCode = freeVacuumCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sFreeVacuumCode = freeVacuumCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Store Wash Code Purchase Parameters
                        Bundle extras = getArguments();
                        // The extras string is read again from the arguments so the stored value
                        // is the original serialized form; a missing key stores an empty string.
                        final HashMap<String, Object> parameterMap = (HashMap<String, Object>) extras.getSerializable("BUNDLE_PARAMETERS_MAP");

                        String sProgramExtras = (parameterMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS") == null) ? "" : (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS");

                        // These are the keys that onViewCreated reads back in its restore block
                        // and that resetStoredParameters blanks.
                        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE", washCode);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        prefsEditor.putLong("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_EXTRAS", sProgramExtras);

                        // Any program id containing vacuum is excluded. Other programs bump two
                        // review-prompt counters by one each, each read from the committed
                        // preferences rather than from this editor's pending edits.
                        if (!sCarWashProgramId.contains("vacuum")) {
                            int interactionCount = prefs.getInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            interactionCount = interactionCount + 1;
                            prefsEditor.putInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", interactionCount);
                            interactionCount = prefs.getInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            interactionCount = interactionCount + 1;
                            prefsEditor.putInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", interactionCount);
                        }

                        // commit saves all edits at once and synchronously, so a restart after
                        // this point restores the new code.
                        prefsEditor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        // Network and HTTP failures show a fixed message through the same alert used for
        // server-reported errors.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // A null body makes this a GET with the parameters in the query string.
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(sUrl, null, successListener, errorListener);
        webServiceRequest.setShouldCache(false);
        // A retry limit of -1 leaves no retries, so each request is a single attempt, and
        // setShouldCache(false) keeps replies from being stored in Volley's cache. The 0 ms
        // timeout is passed to the HTTP stack as given.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Add the request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
    }

    /**
     * Works like getCarWashCode but for a pre-authorized payment. It sends the transaction id
     * instead of an order reference, reads no free vacuum code, starts status polling on success,
     * and stores fewer keys.
     */
    private void getCarWashCodePreAuthorization(final String programId, final String serviceId, final String transactionId) {
        Log.i("INFO", "Get Car Wash Code Pre Authorization... Program ID [" + programId + "], Service ID [" + serviceId + "], Transaction ID [" + transactionId + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        String sUserEmail = prefs.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = prefs.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        Format localFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String localTime = localFormatter.format(new Date());

        String sUrl = "https://api.carwash-backend.example/ws/mobile/getcarwashcodepurchasepreauthorize.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sUserEmail) + "&programid=" + programId + "&transactionid=" + transactionId + "&localtime=" + localTime;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + response.toString() + "]");

                try {
                    boolean isError = response.getBoolean("error");
                    if (isError) {
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Poll for transaction completion
                        if (getActivity() != null) {
                            // Polling starts only when an activity is attached, since each
                            // completed status is shown through it.
                            setupStatusCheckTimer();
                        }

                        // Store new Wash Code Purchase
                        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);

                        // Only one review counter is bumped here, and for every program, vacuum
                        // included.
                        int interactionCount = prefs.getInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                        interactionCount = interactionCount + 1;

                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        // Free vacuum code and extras are not written, so those keys keep whatever
                        // value they already held.
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE", washCode);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        prefsEditor.putLong("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        prefsEditor.putString("com.jalbevel.Swiftwater.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        prefsEditor.putInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", interactionCount);

                        prefsEditor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        JsonObjectRequest webServiceRequest = new JsonObjectRequest(sUrl, null, successListener, errorListener);
        webServiceRequest.setShouldCache(false);
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Add the request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
    }

    /**
     * Runs on the Timer thread for each poll. It reads the transaction id from the arguments each
     * time and posts it as a JSON body with the single field id.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // Retrieve passed parameters
        Bundle extras = getArguments();
        HashMap<String, Object> parameterMap = (HashMap<String, Object>) extras.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Polling starts only when the arguments carried a non-empty transaction id, so the map
        // and the id are present here.
        String sTransactionId = (String) parameterMap.get("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID");

        // Setup JSON Parameters
        Map<String,String> jsonParams = new HashMap<>();
        jsonParams.put("id", sTransactionId);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                processTransactionStatusUpdate(response);
            }
        };
        // Failures are only logged. The timer keeps running, so the next tick simply tries again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://api.carwash-backend.example/ws/exacta/gettransactionstatus.php";

        // A non-null JSON body makes Volley send this request as a POST.
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(url, new JSONObject(jsonParams), successListener, errorListener);
        webServiceRequest.setShouldCache(false);
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Add the request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + jsonParams.toString() + "]");
    }
}
