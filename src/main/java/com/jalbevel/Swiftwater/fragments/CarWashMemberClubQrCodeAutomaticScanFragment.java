/*
 * Scans a member QR code from the live camera and asks the back end to activate a car wash for it,
 * showing the outcome in a modal dialog. Setup in onViewCreated builds a QR-only barcode detector
 * and a camera source, then configureCamera either shows the preview or requests the camera
 * permission, and a grant runs configureCamera again. Detections arrive off the UI thread and are
 * handed to the UI thread, where the displayedModalDialog flag lets only the first one proceed.
 * The POS type in the argument map picks one of two paths: a single request whose reply ends the
 * dialog, or a trigger request that returns a transaction id, followed by Timer-driven polling
 * every 1500 ms until the server reports completion or the fragment detaches. The
 * washActivationSuccess flag, set by either path, decides where the dialog's close button
 * navigates, and onDetach releases the camera, the timer and the tone generator.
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
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a TabsActivity host and arguments holding a HashMap under BUNDLE_PARAMETERS_MAP. The
 * request methods, the status poll and the return-to-scanner paths of the close buttons all read
 * that map.
 */
public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Accepts only QR codes. Frames from cameraSource reach it, and the processor set in
     * onViewCreated receives its results.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Started in surfaceCreated, stopped in surfaceDestroyed and released in onDetach, so it can
     * restart each time the preview surface is recreated until the fragment detaches.
     */
    private CameraSource cameraSource;
    private SurfaceView cameraView;
    /**
     * Becomes true on the UI thread at the first accepted detection, and nothing here sets it
     * back. One fragment instance therefore starts at most one activation, and later frames are
     * dropped.
     */
    private boolean displayedModalDialog = false;
    /**
     * Label that changes to a detection notice once a code is accepted.
     */
    TextView qrCodeValue;

    /**
     * These three views belong to the status dialog and stay null until displayQrCodeStatusDialog
     * binds them, so every response handler relies on the dialog having been shown first.
     */
    ProgressBar progressBar;
    TextView responseMessage;
    Button closeDialogButton;
    /**
     * Set true by a successful synchronous reply or by a completed status poll that reports
     * success. When true, the dialog's close button goes to the summary screen; otherwise it goes
     * back to the scanner screen.
     */
    boolean washActivationSuccess = false;

    /**
     * Host context stored on attach and cleared in onDetach. The detector, camera source, dialog
     * and toasts are all built from it.
     */
    Context context;

    /**
     * Id returned by the asynchronous trigger request, and the only parameter sent by each status
     * poll.
     */
    String sTransactionId = "";
    /**
     * Non-null only while status polling is scheduled; startTimer and stopTimer use null to mean
     * no polling.
     */
    Timer timer;

    /**
     * Created with the fragment at volume 100 on the music stream and released in onDetach. It
     * plays the short beep on an accepted scan.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);

    /**
     * Both attach overloads store the host, so the context is set whichever one the platform
     * calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
    }

    /**
     * The layout must hold the close button, the camera surface and the status label that
     * onViewCreated looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
        return view;
    }

    /**
     * Setup happens here because it needs the inflated views. The order is: close button, detector
     * with its processor, camera source sized to the window, then the permission check that may
     * start the preview.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");

        // Retrieve the arguments
        Bundle bundle = getArguments();

        // Retrieve the map parameters
        final HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get reference to UI components
        Button closeButton = view.findViewById(R.id.button_close);
        // Leaves without activating anything, returning to the automatic QR screen with the same
        // argument map captured above.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed CLOSE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Return to the QR code automatic fragment
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic","",false,parametersMap);
            }
        });

        // Check to see if Google Play Services is installed
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int iGooglePlayServicesAvailable = apiAvailability.isGooglePlayServicesAvailable(context);
        boolean bGooglePlayServicesAvailable = false;
        if (iGooglePlayServicesAvailable == ConnectionResult.SUCCESS) {
            bGooglePlayServicesAvailable = true;
        }
        String debugMessage = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + bGooglePlayServicesAvailable + "]... ";

        // Get reference to UI components
        cameraView = view.findViewById(R.id.live_camera_view);
        qrCodeValue = view.findViewById(R.id.text_qrcodevalue);

        // Hide camera source view
        cameraView.setVisibility(View.INVISIBLE);

        // Configure barcode detector to detect Qr codes
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // Get window dimensions for the camera source preview
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height is passed first, as the requested preview width, and width second. For example, a
        // portrait window 1080 px wide and 2340 px tall asks for a 2340 by 1080 preview.
        int iWindowHeight = metrics.heightPixels;
        int iWindowWidth = metrics.widthPixels;

        // Configure camera source
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(iWindowHeight, iWindowWidth).setAutoFocusEnabled(true).build();

        // Log window dimensions
        debugMessage = debugMessage + "Camera Window Height [" + iWindowHeight +" px]... Camera Window Width [" + iWindowWidth + " px]... ";

        // Process barcode detections
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            // The processor holds nothing of its own to free.
            @Override
            public void release() {
            }

            // Called by the detector for each processed frame on its own thread, not the UI
            // thread, so nothing here touches views directly.
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Grab barcode detector detections
                SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                // Frames with no QR code give an empty array and are ignored.
                if (qrCodes.size() != 0) {
                    // The shared context object serializes detections while the first value is
                    // read and the UI work is posted.
                    synchronized (context) {

                        // When one frame holds several codes, only the first entry is used.
                        String sQrCodeValue = qrCodes.valueAt(0).rawValue;

                        Log.i("INFO","QR Code Detected... Value [" + sQrCodeValue + "]");

                        // Run code on main UI thread
                        if (getActivity() != null && !displayedModalDialog) {
                            // Posting is needed because the dialog, the tone and the views are
                            // handled on the UI thread. A fragment with no activity posts nothing.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Code to be executed on the UI thread
                                    Log.i("INFO","Execute Code on Main Thread");

                                    // Frames detected before this runs each posted a Runnable;
                                    // only the first may start an activation.
                                    if (displayedModalDialog) {
                                        return;
                                    }

                                    // A 150 ms pip confirms the accepted scan before the request
                                    // starts.
                                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150);

                                    qrCodeValue.setText("QR Code Detected");
                                    // Set before dispatch in the same UI-thread turn, so any
                                    // Runnable still queued from earlier frames sees true and
                                    // returns.
                                    displayedModalDialog = true;

                                    // Begin processing of the car wash wash identifier
                                    String posType = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");
                                    // exacta and unitec take the trigger-and-poll path; washddi
                                    // and any other value take the single-request path. For
                                    // example, posType "unitec" calls the asynchronous method, and
                                    // posType "xyz" calls the synchronous one.
                                    if (posType.equals("exacta")) {
                                        processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValue);
                                    } else if (posType.equals("unitec")) {
                                        processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValue);
                                    } else if (posType.equals("washddi")) {
                                        processAutomaticWashQrCodeMemberSynchronous(sQrCodeValue);
                                    } else {
                                        // Default behavior is synchronous wash activation
                                        processAutomaticWashQrCodeMemberSynchronous(sQrCodeValue);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // Update debugging
        debugMessage = debugMessage + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // When the detector is not yet operational, device storage is checked so that the
        // low-storage cause can be reported to the member.
        if (!barcodeDetector.isOperational()) {
            String message = "Barcode Detector Dependencies Are Not Yet Available";
            Log.i("INFO",message);
            boolean bHasLowStorage = false;
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver for a sticky broadcast registers nothing and returns the
            // last sticky Intent. A non-null result therefore means the storage-low broadcast is
            // in effect.
            if (getActivity().registerReceiver(null, lowStorageFilter) != null)
                bHasLowStorage = true;

            // Update debugging
            debugMessage = debugMessage + "Has Low Storage [" + bHasLowStorage + "]... ";

            // Only the low-storage case shows a toast; otherwise the not-operational state is only
            // logged.
            if (bHasLowStorage) {
                message = "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage";
                Toast.makeText(context,message,Toast.LENGTH_LONG).show();
                Log.i("INFO", message);
            }
        }

        // Configure the camera
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    /**
     * Tear-down order: the context is dropped, the camera is released, the timer is cancelled so
     * no further status polls are queued, and the tone generator is freed last.
     */
    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        context = null;
        cameraSource.release();

        stopTimer();
        toneGenerator.release();
    }

    /**
     * Starts the preview when the camera permission is held and otherwise asks for it. It runs
     * again from onRequestPermissionsResult after a grant.
     */
    private void configureCamera() {
        // Determine if we have permission to use the camera from the device itself
        boolean bCameraPermission = false;

        // Get permissions for camera for the device, starting with characteristics for Android SDK 23 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Check if camera permission is granted
            int hasCameraPermission = ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.CAMERA);

            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                // Camera permission granted
                bCameraPermission = true;
            }
        } else {
            // Android SDK less than 23 require camera permission be requested during installaiton
            bCameraPermission = true;
        }

        Log.i("INFO","Configure Camera... Camera Permission Granted [" + bCameraPermission + "]");

        // Check if we have permission to use the camera from the device itself
        if (bCameraPermission) {
            displayCameraPreview();
        } else {
            String[] permissions = {android.Manifest.permission.CAMERA};
            // Fragment.requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult, which matches on the same code 50000.
            requestPermissions(permissions, 50000);
        }
    }

    /**
     * Making the view visible lets its surface be created, and the callback added here starts the
     * camera when that happens.
     */
    private void displayCameraPreview() {
        Log.i("INFO","Display Camera Preview");

        // Display the camera source view
        cameraView.setVisibility(View.VISIBLE);

        // Add the call back to the camera view
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO","Camera Surface Created...");

                try {
                    // Permission is checked again because the surface can be created well after
                    // configureCamera ran. Without permission the camera simply stays off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            cameraSource.start(cameraView.getHolder());
                        }
                    } else {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A start failure leaves the preview blank, and the toast tells the member
                    // why.
                    Toast.makeText(context, "Unable to start the camera. Please close other apps using the camera and try again.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i("INFO","Camera Surface Changed...");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i("INFO","Camera Surface Destroyed...");
                // Stopping here frees the camera while the surface is gone; surfaceCreated starts
                // it again if the surface returns.
                cameraSource.stop();
            }
        });
    }

    /**
     * Builds a dialog whose spinner shows until a result arrives. It binds the fields used by
     * every response handler, so it must run before any request is queued.
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO","Display QR Code Status Dialog");

        View v = getView();
        v.playSoundEffect(SoundEffectConstants.CLICK);

        // Create the modal dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog qrCodeStatusDialog = dialogBuilder.create();

        // Set the modal dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogView);
        // Back presses and outside touches do nothing, so the close button is the only way out.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = dialogView.findViewById(R.id.qr_code_status_description);
        progressBar = dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = dialogView.findViewById(R.id.button_qr_code_status_close);
        // Hidden until a handler reports a result or a failure.
        closeDialogButton.setVisibility(View.GONE);

        // Close Dialog
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed CLOSE");

                // Play sound effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Close dialog
                qrCodeStatusDialog.dismiss();

                // The flag is read when the button is pressed, so it reflects the final reply.
                // Success goes to the summary screen with no map; otherwise the scanner screen is
                // shown again with the original arguments.
                if (washActivationSuccess) {
                    // Display car wash member club home screen
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary","",false,null);
                } else {
                    // Retrieve the arguments
                    Bundle bundle = getArguments();

                    // Retrieve the map parameters
                    HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Invoke the fragment
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic","",false, parametersMap);
                }
            }
        });

        // Display the dialog
        qrCodeStatusDialog.show();
    }

    /**
     * Blanks the six stored automatic QR discount-club values after a successful activation.
     * commit writes them synchronously before returning.
     */
    private void resetStoredParameters() {
        Log.i("INFO","Reset Stored Parameters");

        // Get the shared preferences editor
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Reset parameters for QR Code processing
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID","");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME","");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID","");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID","");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID","");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE","");

        // Commit the edits
        editor.commit();
    }

    /**
     * Schedules getTransactionStatus on a background Timer thread with fixed-delay timing: first
     * after 1500 ms, then 1500 ms after each previous run. For example, polls fall near 1.5 s, 3.0
     * s and 4.5 s after the trigger reply.
     */
    private void startTimer() {
        Log.i("INFO","Start Timer");
        // The null check keeps a second call from creating a second timer and doubling the polls.
        if (timer == null) {
            timer = new Timer();
            //Set the schedule function and rate
            timer.schedule(new TimerTask() {
                                public void run() {
                                    // Runs on the Timer thread. It only builds and queues a
                                    // request, so no view is touched here.
                                    getTransactionStatus();
                                }

                            },
                    //Set how long before to start calling the TimerTask (in milliseconds)
                    1500,
                    1500);
        }
    }

    /**
     * Cancelling discards future runs. Resetting to null lets a later startTimer create a fresh
     * timer, since a cancelled Timer cannot be scheduled again.
     */
    private void stopTimer() {
        Log.i("INFO", "Stop Timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Applies one poll reply on the UI thread. The message is always shown, and only a
     * transactionComplete of "Y" sets the result, ends the spinner and stops polling.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Code to be executed on the UI thread
                    Log.i("INFO", "UI Thread Run Method");
                    // optString returns an empty string for a missing key, so a reply without
                    // transactionComplete counts as still running and polling continues.
                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    // Anything other than exactly "Y", including a missing field, means failure.
                    boolean bWashActivationSuccess = jsonResponse.optString("washActivationSuccess").equals("Y");

                    responseMessage.setText(sResponseMessage);

                    // Check if transaction is complete via async method
                    if (sTransactionComplete.equals("Y")) {
                        // Wash activation success is changed via response from getTransactionStatus
                        washActivationSuccess = bWashActivationSuccess;
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Stored values are cleared only on success; a failed activation leaves
                        // them in place.
                        if (washActivationSuccess) {
                            // Reset the stored parameters for automatic quick wash
                            resetStoredParameters();
                        }

                        // Polling stops only here. Until the server reports completion, the
                        // spinner stays up and the close button stays hidden unless a poll fails.
                        stopTimer();
                    }
                }
            });
        }
    }

    /**
     * Only request code 50000, sent by configureCamera, is handled. An empty grantResults array,
     * which an interrupted request gives, counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO","Got Request Permission Result");
        if(requestCode == 50000 ) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");

                // configureCamera is run on the UI thread because it changes view visibility; with
                // no activity it is called directly.
                if (getActivity() != null) {
                    // Code to be executed on the UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                }
                else {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    configureCamera();
                }
            } else {
                // After a denial nothing else happens: the camera view stays invisible and only
                // the close button leads away.
                Log.i("INFO", "Permission for CAMERA Denied");
            }

        }
    }

    // This method uses synchronous calls to the back end server for processing the automatic wash activation
    private void processAutomaticWashQrCodeMemberSynchronous(String sQrCode) {
        // Shows the dialog first so the response handlers find its views. It then posts every
        // activation field in one request and waits for a single reply that ends the dialog.
        Log.i("INFO","Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + sQrCode + "]");

        // Display a modal dialog
        displayQrCodeStatusDialog();

        // Retrieve the arguments
        Bundle bundle = getArguments();

        // Retrieve the map parameters
        HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Retrieve the input parameters
        final String sCarWashProgramId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
        String sPlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");
        String sDiscountClub = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderReferenceId = "";
        // A missing order reference is sent as an empty string rather than left out.
        if (parametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null) {
            sDiscountClubOrderReferenceId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        }
        String sPosType = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");

        // Get local date of the transaction
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Only the device's local calendar date, in year-month-day form, is sent, with no time of
        // day.
        String sLocalTime = simpleDateFormat.format(new Date());

        // Get the shared preferences settings
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final SharedPreferences finalSettings = settings;

        String sLocationId = settings.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID","");
        String sEmail = settings.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS","");

        // Get appropriate API
        String sWsUrl = "https://www.mobile-services.example/ws/iotdevice/automaticwashactivation/processrequestmember.php";
        // washddi goes to its own endpoint. Every other type that reaches this method, including
        // unknown ones, uses the generic device endpoint.
        if (sPosType.equals("washddi")) {
            sWsUrl = "https://www.mobile-services.example/ws/washddi/automaticwashactivation/processrequestmember.php";
        }

        // Build the web service post parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmail);
        params.put("programid",sCarWashProgramId);
        params.put("qrcodeid",sQrCode);
        params.put("localtime", sLocalTime);
        params.put("planid", sPlanId);
        params.put("vehicleid",sVehicleId);
        params.put("discountclub",sDiscountClub);
        params.put("discountcluborderid",sDiscountClubOrderReferenceId);
        params.put("vehicleplanid",sVehiclePlanId);
        params.put("postype",sPosType);

        // A reply with error false counts as success. Its message is shown either way and the
        // dialog is finished.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + resp.toString() + "]");

                try {
                    // getBoolean throws if the key is missing, which sends the reply to the
                    // generic error text below.
                    boolean bError = resp.getBoolean("error");
                    if (!bError) {
                        // Woo hoo success
                        washActivationSuccess = true;

                        // Reset the stored parameters for automatic quick wash
                        resetStoredParameters();

                        // Check the type of program selected by the user. If the user purchased a vacuum cleaner do not increment interaction counts
                        if (!sCarWashProgramId.contains("vacuum")) {
                            // Increment the Yelp and Google review prompt counts
                            SharedPreferences.Editor editor = finalSettings.edit();
                            // Each counter rises by one per non-vacuum activation, starting from 0
                            // when absent; a stored 3 becomes 4.
                            editor.putInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT",finalSettings.getInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT",0) + 1);
                            editor.putInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT",finalSettings.getInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT",0) + 1);
                            editor.commit();
                        }
                    }

                    // Read after the success handling, so a reply missing responseMessage still
                    // leaves the success flag set and the stored values cleared, while the dialog
                    // shows the generic error text.
                    String sResponseMessage = resp.getString("responseMessage");

                    // Display the response message and hide progress spinner
                    responseMessage.setText(sResponseMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    // Hide progress spinner and display close dialog button
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network failures and non-success HTTP replies end the dialog with the generic text.
        // washActivationSuccess stays false, so close returns to the scanner.
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                // Hide progress spinner and display close dialog button
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // A non-null JSON body makes this constructor send a POST with the parameters as one JSON
        // object.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(sWsUrl, new JSONObject(params), listener, errListener);
        jsonRequest.setShouldCache(false); // Prevent caching

        // No retries
        int socketTimeout = 0;
        // A retry count of -1 leaves no attempt after the first, so a failed activation request is
        // never sent twice.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);

        // Add the request to the request queue (will be processed asynchronously)
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO","Invoked Web Service at URL [" + sWsUrl + "], Post Parameters [" + params.toString() + "]");
    }

    // This method uses asynchronous calls to the back end server for processing the automatic wash activation
    private void processAutomaticWashQrCodeMemberAsynchronous(String sQrCode) {
        // Shows the dialog and posts the same fields as the synchronous path to a trigger
        // endpoint. On acceptance it keeps the spinner up and starts polling with the returned
        // transaction id.
        Log.i("INFO","Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + sQrCode + "]");

        // Display a modal dialog
        displayQrCodeStatusDialog();

        // Retrieve the arguments
        Bundle bundle = getArguments();

        // Retrieve the map parameters
        HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Retrieve the input parameters
        final String sCarWashProgramId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
        String sPlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");
        String sDiscountClub = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderReferenceId = "";
        if (parametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null) {
            sDiscountClubOrderReferenceId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        }
        String sPosType = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");

        // Get local date of the transaction
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sLocalTime = simpleDateFormat.format(new Date());

        // Get the shared preferences settings
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sLocationId = settings.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID","");
        String sEmail = settings.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS","");

        // Invoke web service that will perform the asynchronous processing
        String sWsUrl = "https://www.mobile-services.example/ws/exacta/washbaytriggermember.php";
        // Only exacta keeps the default URL; unitec, the only other type dispatched here, gets its
        // own endpoint.
        if (sPosType.equals("exacta")) {
            // Use the default URL
        } else {
            sWsUrl = "https://www.mobile-services.example/ws/unitec/washbaytriggermember.php";
        }

        // Post message to web service
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmail);
        params.put("programid",sCarWashProgramId);
        params.put("qrcodeid",sQrCode);
        params.put("localtime", sLocalTime);
        params.put("planid", sPlanId);
        params.put("vehicleid",sVehicleId);
        params.put("discountclub",sDiscountClub);
        params.put("discountcluborderid",sDiscountClubOrderReferenceId);
        params.put("vehicleplanid",sVehiclePlanId);
        params.put("postype",sPosType);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + resp.toString() + "]");

                try {
                    // A missing error, responseMessage or transactionId field throws and lands in
                    // the catch below, ending the dialog with the generic text.
                    boolean bError = resp.getBoolean("error");

                    String sResponseMessage = resp.getString("responseMessage");

                    // Display the response message and if error hide progress spinner
                    responseMessage.setText(sResponseMessage);
                    // Only an error reply ends the dialog here. On acceptance the spinner stays
                    // until a poll reports completion.
                    if (bError) {
                        // Hide the progress spinner and display the dismiss button
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    } else {
                        // Store the transaction identifier
                        sTransactionId = resp.getString("transactionId");

                        // Start polling the transaction status, unless the screen was left meanwhile
                        if (getActivity() != null) {
                            startTimer();
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    // Hide progress spinner and display close dialog button
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // A failed trigger request ends the dialog. No timer has started yet, so nothing needs
        // stopping.
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                // Hide progress spinner and display close dialog button
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sWsUrl, new JSONObject(params), listener, errListener);
        jsonRequest.setShouldCache(false); // Prevent caching

        // No retries
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);

        // Add the request to the request queue (will be processed asynchronously)
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO","Invoked Web Service at URL [" + sWsUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Runs on the Timer thread at every poll. It rereads the POS type from the arguments, posts
     * the stored transaction id and hands the reply to processTransactionStatusUpdate.
     */
    private void getTransactionStatus() {
        Log.i("INFO","Get Transaction Status");

        // Retrieve the arguments
        Bundle bundle = getArguments();

        // Retrieve the map parameters
        HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Check whether message needs to be posted to Exacta or Unitec server
        String sPosType = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");

        // Invoke appropriate web service
        String sWsUrl = "https://www.mobile-services.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        // Same split as the trigger request: exacta keeps the default status URL, and every other
        // type uses the unitec one.
        if (sPosType.equals("exacta")) {
            // Use the default URL
        } else {
            sWsUrl = "https://www.mobile-services.example/ws/unitec/gettransactionstatus.php";
        }

        // Invoke web service
        Map<String, String> params = new HashMap<String, String>();
        // The id is the only parameter. startTimer runs only after the id is stored, so it is set
        // before the first poll.
        params.put("id",sTransactionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + resp.toString() + "]");
                JSONObject jsonResponse = resp;

                // Completion handling, including stopping the timer, happens in
                // processTransactionStatusUpdate.
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        // A failed poll shows the close button, so the member can leave. The timer keeps running,
        // so a temporary network error does not end the wait.
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");

                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Each poll is a separate POST. Polls do not wait for earlier ones to answer, because the
        // timer fires on its own schedule.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(sWsUrl, new JSONObject(params), listener, errListener);
        jsonRequest.setShouldCache(false); // Prevent caching

        // No retries
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);

        // Add the request to the request queue (will be processed asynchronously)
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO","Invoked Web Service at URL [" + sWsUrl + "], Post Parameters [" + params.toString() + "]");
    }

}
