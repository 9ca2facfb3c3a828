/*
 * Runs the QR scan step of a timer purchase. It shows a camera preview, feeds frames to a QR-only
 * barcode detector, and sends the first code it finds, along with the order, program and
 * transaction values from the argument map, to a web service that activates the timer. The camera
 * starts only after two things happen: the CAMERA permission is held (requested with code 50000
 * and resumed in onRequestPermissionsResult) and the preview surface has been created. Detections
 * are handed to the main thread, where the displayedModalDialog flag lets only one code start a
 * request. A non-cancelable status dialog shows a spinner until the reply; its Close button then
 * leads to the count-up screen, the first menu tab or back to the timer screen, depending on
 * timerActivationSuccess and the transaction ID.
 */
package com.jalbevel.Swiftwater.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeTimerScanFragment extends Fragment
{
    /**
     * Set in onAttach and nulled in onDetach; it is also the lock object for detection handling
     * and the context used for the detector, camera source, dialog and toasts.
     */
    Context							    context;

    private SurfaceView                 cameraView;     // displays camera preview stream for mobile device
    TextView                            qrCodeValue;    // displays a status text after successful barcode scan

    private BarcodeDetector             barcodeDetector;    // detects QR codes within the camera image
    private CameraSource                cameraSource;       // camera underlying the barcode detector

    private boolean                     displayedModalDialog = false;   // set once the modal dialog is displayed, so that further detections do not display it again

    private ToneGenerator               toneGenerator;      // plays the detection beep; released at detach

    TextView                            responseMessage;        // displays the message indicating the result of the timer activation request
    ProgressBar                         progressBar;            // displays while the timer activation request is pending
    Button                              closeDialogButton;      // button to close this dialog box

    boolean                             timerActivationSuccess = false;     // flag indicating the web service reported no error for the timer activation

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onAttach(Activity)...");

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

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer_scan, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onViewCreated...");

        // Kept final so the Close listener below can reuse it without reading the arguments again.
        final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        Button closeButton = (Button)rootView.findViewById(R.id.button_close);
        // Closing the scanner returns to the timer screen with the same map, which writes the four
        // QR timer preferences again.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CLOSE...");

                view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
            }
        });

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        int googlePlayAvailability = apiAvailability.isGooglePlayServicesAvailable(this.context);
        boolean googlePlayAvailabilityDetected = (googlePlayAvailability == ConnectionResult.SUCCESS) ? true : false;

        String assetMessage = "Inside CarWashServicesQrCodeTimerScanFragment (onCreate)... Google Play Services Available [" + googlePlayAvailabilityDetected + "]... ";

        cameraView = (SurfaceView)rootView.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView)rootView.findViewById(R.id.text_qrcodevalue);

        // The preview stays hidden until displayCameraPreview runs, which happens only once the
        // camera permission is held.
        cameraView.setVisibility(View.INVISIBLE);

        // Only QR_CODE is enabled, so other barcode formats in view never trigger a purchase.
        barcodeDetector = new BarcodeDetector.Builder(this.context).setBarcodeFormats(Barcode.QR_CODE).build();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int cameraHeight = displayMetrics.heightPixels;
        int cameraWidth = displayMetrics.widthPixels;

        // The detector is given to the camera source as its frame consumer, so each preview frame
        // reaches the processor set below; the display's pixel dimensions are the requested
        // preview size.
        cameraSource = new CameraSource.Builder(this.context, barcodeDetector).setRequestedPreviewSize(cameraHeight, cameraWidth).setAutoFocusEnabled(true).build();

        assetMessage += "Camera Window Height [" + cameraHeight + " px]... Camera Window Width [" + cameraWidth + " px]... ";

        // The processor receives one callback per processed frame; a code that stays in view
        // produces a stream of detections, which the flag checks below reduce to a single
        // purchase.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void release() {}

            // Process the response for a barcode scan
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                // When several codes are in one frame only valueAt(0) is used, which is the entry
                // with the lowest key in the SparseArray.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();

                // If qr code was detected
                if (qrcodes.size() != 0)
                {
                    // Reading the value and testing the flag happen while holding the lock on the
                    // attached context object.
                    synchronized (context)
                    {
                        // Held in a local so the posted Runnable captures this frame's value even
                        // if later frames detect other codes.
                        String qrCode = qrcodes.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + qrCode + "]");

                        // UI work is posted to the main thread and the flag is set there; once it
                        // is true, later detections stop posting, and Runnables posted before then
                        // test it again, so the dialog and request are not started again.
                        if ((getActivity() != null) && (!displayedModalDialog))
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.i("INFO", "Execute Code on Main Thread");

                                    // Frames detected before this runs each posted a Runnable;
                                    // only the first may start the timer.
                                    if (displayedModalDialog)
                                    {
                                        return;
                                    }

                                    if (toneGenerator == null)
                                    {
                                        // Created on the first detection only and reused
                                        // afterward; onDetach releases it and sets it back to
                                        // null.
                                        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                                    }
                                    // Plays a 150 ms pip at maximum volume on the music stream as
                                    // feedback that a code was read.
                                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                                    qrCodeValue.setText("QR Code Detected");

                                    // Nothing in this class ever sets the flag back to false, so
                                    // one instance of this fragment activates at most one code.
                                    displayedModalDialog = true;

                                    processTimerQrCodePurchase(qrCode);
                                }
                            });
                        }
                    }
                }
            }
        });

        assetMessage += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // isOperational is false while the detector's dependencies are not yet available on the
        // device, and the check below tells the user when low storage is the cause.
        if (! barcodeDetector.isOperational())
        {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver does not register anything; the call only returns the
            // current sticky storage-low intent, so a non-null result means that state is in
            // effect.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;

            assetMessage += "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage)
            {
                Toast.makeText(this.context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();

                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Called last, so the processor is attached before the camera can deliver any frames.
        configureCamera();
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onDetach...");

        super.onDetach();

        this.context = null;

        // Releasing the camera source here, at detach, frees the camera; surfaceDestroyed has
        // usually stopped it earlier, when the preview surface went away.
        cameraSource.release();

        if (toneGenerator != null)
        {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    // Display the camera preview if permitted, otherwise request the camera permission
    private void configureCamera()
    {
        // Worked cases: on API 22 the left operand of the && is false, so the whole value is true
        // without any check; on API 23 or later it is true only if CAMERA is PERMISSION_GRANTED.
        boolean cameraPermissionGranted = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED);

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");

        if (cameraPermissionGranted)
        {
            displayCameraPreview();
        }
        else
        {
            // Request code 50000 is matched in onRequestPermissionsResult, which calls
            // configureCamera again once the permission is granted; on denial the preview stays
            // invisible and nothing is scanned.
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 50000);
        }
    }

    // Display the camera preview
    private void displayCameraPreview()
    {
        Log.i("INFO", "Display Camera Preview");

        // The SurfaceView gets its surface only while visible; the callback is added in the same
        // main-thread pass, so it receives surfaceCreated and starts the camera there.
        cameraView.setVisibility(View.VISIBLE);

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder)
            {
                Log.i("INFO", "Camera Surface Created...");

                try
                {
                    // Same permission test as configureCamera; CameraSource.start needs CAMERA
                    // granted at the moment it is called. If start throws IOException, the user is
                    // told the camera could not be started.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (!(ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)))
                    {
                        cameraSource.start(cameraView.getHolder());
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Toast.makeText(context, "Unable to start the camera. Please close other apps using the camera and try again.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder)
            {
                // Stops frame delivery when the surface is torn down, for instance when this
                // fragment's view is removed; a stopped source can be started again on the next
                // surfaceCreated.
                cameraSource.stop();
            }
        });
    }

    // Display the QR code status dialog box
    private void displayQrCodeStatusDialog()
    {
        Log.i("INFO", "Display QR Code Status Dialog");

        // Plays a click sound when the dialog opens; getView must still return this fragment's
        // view at this point.
        getView().playSoundEffect(AudioManager.FX_KEY_CLICK);

        // Non-cancelable and ignoring outside taps, so the only way out is the Close button, which
        // stays GONE until one of the web service listeners reveals it.
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_qr_code_status, null);
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        // Kept in fields so the Volley listeners in processTimerQrCodePurchase can update them;
        // that method calls this one before queuing the request, so they are set before any reply
        // arrives.
        responseMessage = (TextView)dialogView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button)dialogView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CLOSE");

                view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                // The dialog is dismissed before the branch below, so it closes whichever fragment
                // is displayed next.
                alertDialog.dismiss();

                // if QR code was processed successfully
                if (timerActivationSuccess)
                {
                    final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    String transactionId = parametersMap.get("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID");

                    // if a transaction ID exists, then display the count up timer view
                    if (!transactionId.isEmpty())
                    {
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Stores true under the count-up-started key and commits it synchronously
                        // before the count-up fragment is displayed.
                        editor.putBoolean("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                        editor.commit();

                        ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, parametersMap);
                    }
                    // else, return to the first menu tab
                    else
                    {
                        // reset the values stored for QR code timer
                        resetStoredParameters();

                        // identify the first button on the bottom button bar
                        LinearLayout firstButton = (LinearLayout)((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0);

                        // get the Fragment ID associated with the first menu tab
                        String fragmentId = ((TabsActivity.MenuItem)firstButton.getTag()).getFragmentId();

                        // get the Menu Item ID associated with the first menu tab
                        String menuItemId = ((TabsActivity.MenuItem)firstButton.getTag()).getMenuItemId();

                        // highlight the first menu tab
                        ((TabsActivity)getActivity()).highlightSelectedTab(menuItemId);

                        // display the fragment associated with the first menu tab
                        ((TabsActivity)getActivity()).displayFragment(fragmentId, "", false, null);
                    }
                }
                else
                {
                    // On failure the user goes back to the timer screen with the same map; it
                    // stores the four values again and offers another scan.
                    final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
                }
            }
        });

        alertDialog.show();
    }

    // Reset the key/value pairs for QR code Timer values which are stored in Shared Preferences
    private void resetStoredParameters()
    {
        // Blanks the four keys the timer screen wrote; it writes empty strings rather than
        // removing the keys.
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
        editor.commit();
    }

    // Parse the results of the permission request for CAMERA
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 50000)
        {
            // An empty grantResults array, returned when the permission request is interrupted, is
            // treated the same as a denial.
            boolean requestPermissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

            if (requestPermissionGranted)
            {
                Log.i("INFO", "Permission for CAMERA Granted");

                if (getActivity() != null)
                {
                    // configureCamera changes view visibility and adds a surface callback, so it
                    // is routed through the activity's main thread; without an activity it is
                    // called directly.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");

                            configureCamera();
                        }
                    });
                }
                else
                {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");

                    configureCamera();
                }
            }
            else
            {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    // Send the scanned QR code to the web service to activate the timer
    private void processTimerQrCodePurchase(String qrCodeId)
    {
        Log.i("INFO", "Process Timer QR Code Purchase... QR Code ID [" + qrCodeId + "]");

        // The dialog is shown first so that responseMessage, progressBar and closeDialogButton
        // exist before either listener can run.
        displayQrCodeStatusDialog();

        final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String officialOrderReferenceId = parametersMap.get("com.jalbevel.Swiftwater.KEY_ORDER_REFERENCE_ID");
        String programId = parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
        String preauthorizationTransactionId = parametersMap.get("com.jalbevel.Swiftwater.KEY_TRANSACTION_ID");

        // Formats the device's current local date as year-month-day with no time of day; this is
        // what the request sends as localtime.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String strDate = dateFormat.format(date);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Location and email come from shared preferences and default to empty strings when they
        // were never stored.
        String locationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // Eight fields are posted as the JSON body; the order, program and transaction values come
        // from the same argument map the timer screen stored.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", locationId);
        parameters.put("email", emailAddress);
        parameters.put("orderid", officialOrderReferenceId);
        parameters.put("programid", programId);
        parameters.put("qrcodeid", qrCodeId);
        parameters.put("localtime", strDate);
        parameters.put("transactionid", preauthorizationTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Process Timer QR Code Purchase) = [" + response.toString() + "]");

                try
                {
                    // A missing or non-boolean error field, or a missing responseMessage, lands in
                    // the catch block with the generic text; if error parsed as false first,
                    // timerActivationSuccess is already true there, so Close still takes the
                    // success path.
                    boolean error = response.getBoolean("error");

                    if (!error)
                    {
                        timerActivationSuccess = true;
                    }

                    String message = response.getString("responseMessage");

                    // Success and failure replies both show the server's message and reveal Close;
                    // only timerActivationSuccess decides where Close leads.
                    responseMessage.setText(message);

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
                catch (JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Purchase)... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network failures and error HTTP statuses arrive here; timerActivationSuccess
                // stays false, so Close returns to the timer screen.
                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Purchase)... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        String qrCodeUrl = "https://services.example/ws/iotdevice/timeractivation/processrequestpurchase.php";

        // Because a non-null JSONObject body is passed, this JsonObjectRequest constructor sends
        // the request as a POST.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(qrCodeUrl, new JSONObject(parameters), responseListener, errorListener);

        jsonRequest.setShouldCache(false);
        // A maximum retry count of -1 leaves no retry attempts, so Volley sends the activation
        // once and never resends it after a failure or timeout.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // The request is added to the shared queue held by AppManager; the dialog stays in its
        // spinner state until one of the two listeners runs.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + qrCodeUrl + "], Post Parameters [" + parameters.toString() + "]");
    }
}
