/*
 * Scans a QR code with the camera and uses it to activate a car-wash purchase whose order, program
 * and POS type arrive in the fragment's arguments. onViewCreated builds a QR-only barcode detector
 * feeding a camera source, and configureCamera starts the preview once camera permission is held,
 * asking for it otherwise. The first detection that passes the displayedModalDialog flag and the
 * check-in timeout check opens a status dialog and posts the purchase to a web service chosen by
 * POS type. The synchronous path shows the final result from one response; the asynchronous path
 * stores a transaction id and polls a status service on a Timer until the reply marks the
 * transaction complete. The dialog's close button then navigates based on washActivationSuccess,
 * and onDetach releases the camera, tone generator and timer.
 */
package com.jalbevel.Swiftwater.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields below are shared between the detector's callback thread, the Timer thread, Volley's
 * response callbacks and the UI thread, so their order of assignment matters: the dialog views
 * must exist before any purchase or status response writes to them.
 */
public class CarWashServicesQrCodeAutomaticScanFragment extends Fragment
{
    private SurfaceView cameraView;
    TextView qrCodeValue;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Set to true just before a purchase request is sent and never reset in this instance, so the
     * scanner can start at most one purchase per fragment; every later detection is dropped both
     * before and inside the posted Runnable.
     */
    private boolean displayedModalDialog = false;
    /**
     * Set when the check-in timeout alert is shown and never reset here; while true, neither
     * purchase branch runs, so a late detection cannot start a purchase after the user was told to
     * check in again.
     */
    private boolean displayedTimeoutAlert = false;

    /**
     * Non-null only while the asynchronous path is polling for transaction status; startTimer and
     * stopTimer use null to mean no polling is active.
     */
    Timer timer;
    /**
     * Created lazily on the first detection and released in onDetach; null means no tone has been
     * played yet or it was already released.
     */
    private ToneGenerator toneGenerator;
    /**
     * Assigned in onAttach and cleared in onDetach; the detector lock, dialogs, toasts and Play
     * services check all use it, so they rely on running between those two callbacks.
     */
    Context context;
    /**
     * These three views belong to the status dialog and are assigned in displayQrCodeStatusDialog;
     * the purchase and status callbacks update them, so they stay null until a dialog is shown.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;

    /**
     * Decides where the dialog's close button navigates; it becomes true on a successful
     * synchronous response or on a completed asynchronous status whose activation flag is "Y".
     */
    boolean washActivationSuccess = false;
    /**
     * Holds the id returned by the asynchronous purchase call; each status poll sends it, so it
     * must be set before startTimer runs.
     */
    String sTransactionId = "";

    @Override
    public void onAttach(Context context)
    {
        // On the framework Fragment the Context overload also calls the Activity overload when a
        // host activity exists, so onAttachToContext can run twice with the same value; the plain
        // assignment makes the repeat harmless.
        super.onAttach(context);

        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Activity)...");

        // Older platforms call only this overload, so the context is captured here as well as in
        // the Context overload.
        onAttachToContext(activity);  //fall-back for older devices
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic_scan, container, false);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onViewCreated...");

        // The arguments must carry this map under this key; it is captured by the close listener
        // and the detection Runnable below, and the later methods read the same map again from
        // getArguments.
        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        Log.i("INFO","Order Reference ID [" + parametersMap.get("com.jalbevel.Swiftwater.KEY_ORDER_REFERENCE_ID") + "], Program ID [" + parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID") + "], Program Name [" + parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME") + "], POS Type [" + parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE") + "]");

        Button closeButton = view.findViewById(R.id.button_close);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO","Pressed CLOSE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic","",false,parametersMap);
            }
        });


        // The result is only logged; the detector below is built whether or not Play services
        // report success.
        boolean googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

        String logMessage = "Inside CarWashServicesQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + googlePlayServicesAvailable + "]... ";

        cameraView = view.findViewById(R.id.live_camera_view);
        qrCodeValue = view.findViewById(R.id.text_qrcodevalue);

        // The surface is shown only by displayCameraPreview, after permission is confirmed, so no
        // preview surface exists before the camera may be started.
        cameraView.setVisibility(View.INVISIBLE);  //make camera surface invisible until we navigate and get permission

        // Restricting formats to QR codes means only QR codes reach the processor below.
        barcodeDetector = new BarcodeDetector.Builder(context)
                                             .setBarcodeFormats(Barcode.QR_CODE)
                                             .build();

        // The requested preview size is taken from the screen's pixel dimensions; the camera
        // source picks a supported size near what is requested.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width  = displayMetrics.widthPixels;

        // Autofocus is enabled so codes held at varying distances can come into focus; the source
        // feeds its frames to barcodeDetector, whose processor is set next.
        cameraSource = new CameraSource.Builder(context,barcodeDetector)
                                       .setRequestedPreviewSize(height,width)
                                       .setAutoFocusEnabled(true)
                                       .build();

        logMessage += "Camera Window Height [" + height + " px]... Camera Window Width [" + width + " px]... ";

        // The processor is set before configureCamera starts the camera source, so no frame is
        // detected without a handler in place.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void release()
            {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                // Called for each processed frame on a thread other than the main thread; an empty
                // array means no code was in that frame and nothing happens.
                SparseArray<Barcode> barcodeSparseArray = detections.getDetectedItems();

                if (barcodeSparseArray.size() != 0)
                {
                    // The lock keeps overlapping detector callbacks from both creating a tone
                    // generator; it relies on context still being the attached context at this
                    // point.
                    synchronized (context)
                    {
                        if (toneGenerator == null)
                        {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);  //tone volume (range is 0 to 100)
                        }
                        // The tone starts for every frame that contains a code, before the dialog
                        // flag is checked, and lasts 150 ms where the device allows it.
                        toneGenerator.startTone(44, 150);  //length is milliseconds (may not play for full length based on device settings...ex: if ringers are muted)

                        // When several codes are in view, only the one at index 0 of the sparse
                        // array is used.
                        final String sQrCodeValue = barcodeSparseArray.valueAt(0).rawValue;

                        Log.i("INFO","QR Code Detected... Value [" + sQrCodeValue + "]");

                        // Detections arrive for nearly every camera frame while a code is in view.
                        // Once a purchase dialog has been started, this flag stops any further
                        // work from the same or a later scan; the Runnable tests it again.
                        if (getActivity() != null && !displayedModalDialog)
                        {
                            // Dialogs, text views and navigation must be touched on the main
                            // thread, so the rest of the work is posted there.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.i("INFO","Execute Code on Main Thread");

                                    // Frames detected before this runs each posted a Runnable;
                                    // only the first may start a purchase.
                                    if (displayedModalDialog)
                                    {
                                        return;
                                    }

                                    qrCodeValue.setText("QR Code Detected");

                                    // The timeout is read as a string from the app's styles
                                    // content; an empty value or one not above zero skips the
                                    // check-in timeout test and goes straight to the purchase
                                    // branch below.
                                    String singleWashTimeout = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashQrCodeTimeoutSeconds");

                                    if (!singleWashTimeout.isEmpty() && Double.valueOf(singleWashTimeout) > 0)
                                    {
                                        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                                        // A timestamp of 0 is returned when no check-in has been
                                        // stored and after resetStoredParameters clears it; the
                                        // test below then treats the check-in as not expired.
                                        long checkInTimestamp = preferences.getLong("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP",0);
                                        // For example, a timeout of "600" and a check-in at
                                        // 1,000,000 ms give a threshold of 1,000,000 + 600 × 1000
                                        // = 1,600,000 ms; a scan at 1,700,000 ms is past it and
                                        // shows the alert, while one at 1,500,000 ms starts the
                                        // purchase.
                                        long timeoutThreshold = checkInTimestamp + (long) (Double.valueOf(singleWashTimeout) * 1000);

                                        long currentTimestamp = System.currentTimeMillis();

                                        Log.i("INFO", "QR Timeout Seconds [" + singleWashTimeout + "], Check In Timestamp [" + checkInTimestamp + "], Timeout Threshold [" + timeoutThreshold + "], Current Timestamp [" + currentTimestamp + "]");

                                        // Both conditions must hold: a stored check-in and a
                                        // current time past the threshold; a zero timestamp always
                                        // falls through to the purchase branch.
                                        if (checkInTimestamp > 0 && timeoutThreshold < currentTimestamp)
                                        {
                                            // Detections keep arriving while the alert is open,
                                            // since displayedModalDialog is not set on this path,
                                            // so this flag limits the alert to one showing.
                                            if (!displayedTimeoutAlert)
                                            {
                                                displayedTimeoutAlert = true;

                                                Log.i("INFO", "Display Timeout Alert");

                                                // The alert is built with the fragment's stored
                                                // context and shown without blocking the scanner;
                                                // its OK button dismisses it and sends the user to
                                                // the car wash services screen.
                                                AlertDialog timeoutDialog = new AlertDialog.Builder(context).create();

                                                timeoutDialog.setTitle("Please Check In Again");
                                                timeoutDialog.setMessage("\nSince your wash purchase happened some time ago, you will need to check in again so we can verify your location.\n\nYour unredeemed purchase is saved and can be redeemed after you check in again.");

                                                timeoutDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        dialog.dismiss();

                                                        //display wash services fragment so user can check in again
                                                        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
                                                    }
                                                });

                                                timeoutDialog.show();
                                            }
                                        }
                                        else
                                        {
                                            //retrieve parameters from arguments (these were passed to us by main fragment for selected wash purchase)
                                            if (!displayedTimeoutAlert)
                                            {
                                                // Set before the request starts so any Runnable
                                                // already queued from earlier frames returns at its
                                                // first check instead of sending a second purchase.
                                                displayedModalDialog = true;

                                                // Dispatch by POS type: the first two named values
                                                // go to the asynchronous path that polls for status,
                                                // while the third value and every other value go to
                                                // the synchronous path.
                                                String sPosType = parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");

                                                if (sPosType.equals("exacta"))
                                                {
                                                    processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
                                                }
                                                else if (sPosType.equals("unitec"))
                                                {
                                                    processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
                                                }
                                                else if (sPosType.equals("washddi"))
                                                {
                                                    processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
                                                }
                                                else
                                                {
                                                    processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        //retrieve parameters from arguments (these were passed to us by main fragment for selected wash purchase)
                                        if (!displayedTimeoutAlert)
                                        {
                                            displayedModalDialog = true;

                                            String sPosType = parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");

                                            if (sPosType.equals("exacta"))
                                            {
                                                processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
                                            }
                                            else if (sPosType.equals("unitec"))
                                            {
                                                processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
                                            }
                                            else if (sPosType.equals("washddi"))
                                            {
                                                processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
                                            }
                                            else
                                            {
                                                processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // isOperational is false while the detector's native dependencies are not yet available on
        // the device; the detector then returns no detections.
        logMessage += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        if (!barcodeDetector.isOperational())
        {
            Log.i("INFO","Barcode Detector Dependencies Are Not Yet Available");

            IntentFilter intentFilter  = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver for this sticky broadcast returns the last sticky intent
            // without subscribing, so a non-null result means the low-storage condition is
            // currently in effect.
            Intent lowStorageIntent = getActivity().registerReceiver(null,intentFilter);

            boolean hasLowStorage = lowStorageIntent != null;

            logMessage += "Has Low Storage [" + hasLowStorage + "]... ";

            // Low storage keeps the dependencies from downloading, so the user is told why
            // scanning will not work; otherwise nothing is shown and the dependencies may arrive
            // later.
            if (hasLowStorage)
            {
                Toast.makeText(context,"Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage",Toast.LENGTH_LONG).show();

                Log.i("INFO","Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Called last so the detector, camera source and processor all exist before the preview
        // surface can start the camera.
        configureCamera();
    }

    @Override
    public void onStart()
    {
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onDetach...");

        super.onDetach();

        // Cleared after super.onDetach; any later callback that uses context, such as a queued
        // detection or a late response, now sees null.
        context = null;

        //When the fragment is detached, cancel the timer and release the resources being used by the camera
        cameraSource.release();

        if (toneGenerator != null)
        {
            toneGenerator.release();
            toneGenerator = null;
        }

        // Cancels any status polling so no further requests are sent after the fragment leaves its
        // activity.
        stopTimer();
    }


    private void configureCamera()
    {
        // Below API 23 permissions are granted at install time, so the runtime check is skipped
        // there.
        boolean cameraPermissionGranted = (Build.VERSION.SDK_INT < 23) || (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        Log.i("INFO","Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");

        if (cameraPermissionGranted)
        {
            displayCameraPreview();
        }
        else
        {
            // The result arrives in onRequestPermissionsResult, which matches this same request
            // code before calling configureCamera again.
            requestPermissions(new String[]{Manifest.permission.CAMERA},50000);
        }
    }

    private void displayCameraPreview()
    {
        Log.i("INFO","Display Camera Preview");

        // Making the surface visible is what creates it, which triggers surfaceCreated in the
        // callback added next.
        cameraView.setVisibility(View.VISIBLE);  //only make camera surface visible after we navigate to it and get permissions

        // The camera source is started only from surfaceCreated, because it needs a valid surface
        // holder to draw the preview on.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder)
            {
                Log.i("INFO","Camera Surface Created...");

                try
                {
                    //only start the Camera Source if camera permission is granted
                    boolean cameraPermissionGranted = (Build.VERSION.SDK_INT < 23) || (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

                    if (cameraPermissionGranted)
                    {
                        Log.i("INFO","Camera Source Start");

                        // start throws IOException when the camera cannot be opened, for example
                        // while another app holds it, which the catch turns into a toast.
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
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2)
            {
                //no code
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder)
            {
                // Stopping the source here and starting it again in surfaceCreated keeps scanning
                // tied to the surface's lifetime.
                cameraSource.stop();  //don't keep listening for barcodes when the App goes to background
            }
        });
    }


    /**
     * Shows a non-cancellable status dialog with a spinner and a hidden close button and stores
     * its views in fields so the purchase and status callbacks can fill in the message and reveal
     * the button once a result is final.
     */
    private void displayQrCodeStatusDialog()
    {
        Log.i("INFO","Display QR Code Status Dialog");

        // getView must be non-null here; the dialog is only opened from the detection Runnable
        // while the fragment's view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View modalDialogView = inflater.inflate(R.layout.dialog_qr_code_status,null);

        qrCodeStatusDialog.setView(modalDialogView);
        // With both cancel options off, the close button is the only way out, so the user cannot
        // leave before the close handler decides where to go.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView)modalDialogView.findViewById(R.id.qr_code_status_description);

        progressBar = (ProgressBar) modalDialogView.findViewById(R.id.progress_spinner_qr_code_status);

        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button)modalDialogView.findViewById(R.id.button_qr_code_status_close);

        // The close button stays hidden until a callback has a final result, or until a status
        // poll fails.
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO","Pressed CLOSE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The dialog is dismissed first, then navigation runs; the fragment is replaced,
                // so no further scanning happens from this instance.
                qrCodeStatusDialog.dismiss();

                //if wash activation was successful, go to the claim tickets fragment when enabled, otherwise to the first tab
                if (washActivationSuccess)
                {
                    // Only the exact string "Y" enables going to the claim tickets screen; a
                    // missing value gives an empty string and falls to the first-tab branch.
                    String enableWashClaimTicketNavigationAfterSuccessfulPurchase = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableSingleWashClaimTicketNavigation");

                    if (!enableWashClaimTicketNavigationAfterSuccessfulPurchase.isEmpty() && enableWashClaimTicketNavigationAfterSuccessfulPurchase.equals("Y"))
                    {
                        //display wash claim tickets fragment
                        ((TabsActivity) getActivity()).displayFragment("CarWashClaimTickets", "", false, null);
                    }
                    else
                    {
                        // Relies on the first child of the bottom button bar being a LinearLayout
                        // whose tag is a TabsActivity.MenuItem; a different layout would throw a
                        // ClassCastException here.
                        LinearLayout ll = (LinearLayout) ((TabsActivity) getActivity()).getBottomButtonBar().getChildAt(0);  //first child should be first button

                        //get fragment ID of first fragment in the tabs menu
                        String sFirstFragmentId = ((TabsActivity.MenuItem) ll.getTag()).getFragmentId();
                        String sFirstMenuItemId = ((TabsActivity.MenuItem) ll.getTag()).getMenuItemId();

                        //always highlight the first tab menu item
                        ((TabsActivity) getActivity()).highlightSelectedTab(sFirstMenuItemId);

                        //always display the first fragment
                        ((TabsActivity) getActivity()).displayFragment(sFirstFragmentId, "", false, null);
                    }
                }
                else
                {
                    //retrieve parameters from arguments (these were passed to us by main fragment for selected wash purchase)
                    final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    //go back to the automatic wash QR code fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }


    /**
     * Clears the stored QR purchase values and sets the check-in timestamp to 0; it is called only
     * after a successful activation.
     */
    private void resetStoredParameters()
    {
        Log.i("INFO","Reset Stored Parameters");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        //reset values
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID","");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID","");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME","");
        editor.putString("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_POS_TYPE","");
        editor.putLong("com.jalbevel.Swiftwater.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP",0);
        // commit writes synchronously, so the cleared values are on disk before the dialog's close
        // button is pressed.
        editor.commit();
    }


    /**
     * Only one timer is ever active; a second call while polling is running does nothing because
     * timer is non-null.
     */
    private void startTimer()
    {
        Log.i("INFO","Start Timer");

        if (timer == null)
        {
            timer = new Timer();

            TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the Timer's own thread, so getTransactionStatus only queues a Volley
                    // request and touches no views directly.
                    getTransactionStatus();
                }
            };

            // The first poll fires 1500 ms after starting and then every 1500 ms, so a transaction
            // finishing after 4 seconds is seen by the third poll at 4500 ms.
            timer.schedule(timerTask, 1500, 1500);  //call web service to check the transaction status
        }
    }

    private void stopTimer()
    {
        Log.i("INFO","Stop Timer");

        if (timer != null)
        {
            // A cancelled Timer cannot be reused, so the field is nulled and startTimer creates a
            // new one next time.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Applies one status reply to the dialog; called from the status success listener for every
     * poll, final or not.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse)
    {
        Log.i("INFO","Process Transaction Status Update");

        // After the fragment detaches getActivity returns null and the reply is dropped, leaving
        // the views untouched.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.i("INFO","UI Thread Run Method");

                    // optString returns an empty string for a missing key, so a reply without
                    // transactionComplete counts as not complete and polling goes on.
                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    boolean activationSuccess = jsonResponse.optString("washActivationSuccess").equals("Y");

                    // The message is updated on every poll, so the user sees intermediate status
                    // text while the spinner keeps running.
                    responseMessage.setText(sResponseMessage);

                    // Only the exact value "Y" ends polling; any other value leaves the spinner up
                    // and the timer running.
                    if (sTransactionComplete.equals("Y"))
                    {
                        washActivationSuccess = activationSuccess;

                        //hide spinner and display the close button
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        //reset stored parameters so we can't do this again until the next check in
                        if (washActivationSuccess)
                        {
                            // Clearing the stored purchase data means the next scan needs a fresh
                            // purchase and check-in.
                            resetStoredParameters();
                        }

                        //cancel the timer once we have a final transaction status (yes or no)
                        stopTimer();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO","Got Request Permission Result");

        // Only the camera request made in configureCamera uses this code; other results are
        // ignored here.
        if (requestCode == 50000)
        {
            // An empty result array means the request was interrupted; it and a denial both leave
            // the camera surface invisible and scanning off.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.i("INFO","Permission for CAMERA Granted");

                // configureCamera touches views, so it is posted to the main thread when an
                // activity is available.
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Log.i("INFO","Call Configure Camera on Main UI Thread");

                            configureCamera();
                        }
                    });
                }
                else
                {
                    Log.i("INFO","Call Configure Camera on NOT on Main UI Thread");

                    configureCamera();
                }
            }
            else
            {
                Log.i("INFO","Permission for CAMERA Denied");
            }
        }
    }

    /**
     * Sends the purchase once and shows its result from that single response; no polling follows.
     */
    private void processAutomaticWashQrCodePurchaseSynchronous(final String sQrCodeId)
    {
        Log.i("INFO","Process Automatic Wash QR Code Purchase (Synchronous)... QR Code ID [" + sQrCodeId + "]");

        // The dialog is shown before the request is queued, so its views exist before any response
        // callback writes to them.
        displayQrCodeStatusDialog();  //empty modal dialog displayed...when API call returns, response will get set in message box

        //retrieve parameters from arguments (these were passed to us by main fragment for selected wash purchase)
        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String orderReferenceId = parametersMap.get("com.jalbevel.Swiftwater.KEY_ORDER_REFERENCE_ID");
        final String sCarWashProgramId = parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");

        final String sPosType  = parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");
        // localtime carries only the device's date in year-month-day form, with no time of day.
        final String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        String sApiServiceUrl;
        final SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String sLocationId = preferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        final String sUserEmailAddresss = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // Only the third POS value gets its own endpoint; every other value reaching this method
        // uses the shared device endpoint.
        if (sPosType.equals("washddi"))
        {
            sApiServiceUrl = "https://www.wash-api.example/ws/washddi/automaticwashactivation/processrequestpurchase.php";
        }
        else
        {
            sApiServiceUrl = "https://www.wash-api.example/ws/iotdevice/automaticwashactivation/processrequestpurchase.php";
        }

        // The same eight fields are sent on both purchase paths; location and email come from
        // shared preferences and default to empty strings when not stored.
        Map<String,String> postParameters = new HashMap<>();
        postParameters.put("appid",AppManager.getInstance().getAppId());
        postParameters.put("locationid", sLocationId);
        postParameters.put("email", sUserEmailAddresss);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("qrcodeid", sQrCodeId);
        postParameters.put("localtime", localTime);
        postParameters.put("postype", sPosType);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Synchronous) = [" + jsonResponse.toString() + "]");

                try
                {
                    // getBoolean throws JSONException when error is missing or not a boolean,
                    // which sends control to the catch block and its generic message.
                    boolean hasError = jsonResponse.getBoolean("error");

                    if (!hasError)
                    {
                        // Success is recorded and stored data cleared before the message is read,
                        // so even a reply missing responseMessage keeps both effects.
                        washActivationSuccess = true;
                        resetStoredParameters();

                        // Program ids containing "vacuum" do not count toward the review prompts;
                        // every other successful purchase adds one to each counter.
                        if (!sCarWashProgramId.contains("vacuum"))
                        {
                            //increment interaction count for prompting reviews
                            SharedPreferences.Editor editor = preferences.edit();

                            // Both review-prompt counters start at 0 when absent, so the first
                            // counted purchase stores 1 in each.
                            int interactionCount = preferences.getInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1;

                            editor.putInt("com.jalbevel.Swiftwater.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", interactionCount);

                            //increment the number of interactions for the Google reviews prompt (needs its own counter)
                            interactionCount = preferences.getInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1;

                            editor.putInt("com.jalbevel.Swiftwater.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", interactionCount);

                            editor.commit();
                        }
                    }

                    // The server's message is shown for both success and error replies; with no
                    // error the dialog just reports it and offers the close button.
                    String sResponseMessage = jsonResponse.getString("responseMessage");

                    responseMessage.setText(sResponseMessage);

                    //hide spinner and make the close button visible...we have a final response so nothing more will happen
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
                catch (JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Synchronous)... Message [" + e.getMessage() + "]");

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
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Synchronous)... Error Message [" + error.getMessage() + "]");

                //hide spinner and make the close button visible...response message lets user know to click Close to dismiss
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
            }
        };

        // Passing a JSON body to this constructor makes Volley send a POST, with the parameters
        // serialised as a JSON object.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sApiServiceUrl, new JSONObject(postParameters), successListener, errorListener);

        jsonObjectRequest.setShouldCache(false);  //never cache the request (make sure fresh content is always returned)
        // A retry count below zero makes Volley send the request only once with no retries, so a
        // failed or slow reply does not post the same purchase twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Volley delivers the listeners' callbacks on the main thread, which is why they can
        // update the dialog's views directly.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + sApiServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Starts a purchase whose final outcome arrives later; a reply without error only yields a
     * transaction id, and startTimer polls for the result.
     */
    private void processAutomaticWashQrCodePurchaseAsynchronous(final String sQrCodeId)
    {
        Log.i("INFO","Process Automatic Wash QR Code Purchase (Asynchronous)... QR Code ID [" + sQrCodeId + "]");

        displayQrCodeStatusDialog();  //empty modal dialog displayed...when API call returns, response will get set in message box

        String sApiServiceUrl;

        //retrieve parameters from arguments (these were passed to us by main fragment for selected wash purchase)
        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String orderReferenceId = parametersMap.get("com.jalbevel.Swiftwater.KEY_ORDER_REFERENCE_ID");
        final String sCarWashProgramId = parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
        final String sPosType  = parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");

        final String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String sLocationId = preferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        final String sUserEmailAddresss = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // The first POS value uses its own trigger endpoint; every other value reaching this
        // method uses the second one.
        if (sPosType.equals("exacta"))
        {
            sApiServiceUrl = "https://www.wash-api.example/ws/exacta/washbaytriggerpurchase.php";
        }
        else
        {
            sApiServiceUrl = "https://www.wash-api.example/ws/unitec/washbaytriggerpurchase.php";
        }

        Map<String,String> postParameters = new HashMap<>();
        postParameters.put("appid",AppManager.getInstance().getAppId());
        postParameters.put("locationid", sLocationId);
        postParameters.put("email", sUserEmailAddresss);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("qrcodeid", sQrCodeId);
        postParameters.put("localtime", localTime);
        postParameters.put("postype", sPosType);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous) = [" + jsonResponse.toString() + "]");

                try
                {
                    // Both fields are read before branching, so a reply missing either goes to the
                    // catch block with its generic message.
                    boolean hasError = jsonResponse.getBoolean("error");

                    String sResponseMessage = jsonResponse.getString("responseMessage");

                    responseMessage.setText(sResponseMessage);

                    // Only an error reply ends the flow here; on success the spinner stays up and
                    // the close button stays hidden until polling reports completion.
                    if (hasError)
                    {
                        //hide spinner and make the close button visible...we have a final response that there was an error so nothing more will happen
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // The id is stored in the field that getTransactionStatus sends on each
                        // poll; a missing id throws and ends the flow in the catch block.
                        String sTransId = jsonResponse.getString("transactionId");

                        sTransactionId = sTransId;

                        //start the timer if there was no error and we got a transaction ID, while the screen is shown
                        if (getActivity() != null)
                        {
                            startTimer();
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Asynchronous)... Message [" + e.getMessage() + "]");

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
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous)... Error Message [" + error.getMessage() + "]");

                //hide spinner and make the close button visible...response message lets user know to click Close to dismiss
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sApiServiceUrl, new JSONObject(postParameters), successListener, errorListener);

        jsonObjectRequest.setShouldCache(false);  //never cache the request (make sure fresh content is always returned)
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + sApiServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }


    /**
     * Runs on the Timer thread each tick and queues one status request for sTransactionId; the
     * reply goes to processTransactionStatusUpdate.
     */
    private void getTransactionStatus()
    {
        Log.i("INFO","Get Transaction Status");

        String sApiServiceUrl;

        //retrieve parameters from arguments (these were passed to us by main fragment for selected wash purchase)
        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPosType = parametersMap.get("com.jalbevel.Swiftwater.KEY_POS_TYPE");

        // The endpoint follows the same POS value split as the asynchronous purchase, so polls
        // reach the service that issued the transaction id.
        if (sPosType.equals("exacta"))
        {
            sApiServiceUrl = "https://www.wash-api.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        }
        else
        {
            sApiServiceUrl = "https://www.wash-api.example/ws/unitec/gettransactionstatus.php";
        }

        Map<String,String> postParameters = new HashMap<>();
        // The status call carries only the transaction id, under the key "id".
        postParameters.put("id", sTransactionId);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // Every successful reply is passed on, whether or not the transaction is complete;
                // processTransactionStatusUpdate decides when to stop.
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed status call shows the close button, so the user can leave. The timer
                // keeps polling until a final status arrives or the fragment detaches.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");

                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Polling requests use the same POST, no-cache and no-retry settings as the purchase
        // calls; the next timer tick acts as the retry.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sApiServiceUrl, new JSONObject(postParameters), successListener, errorListener);

        jsonObjectRequest.setShouldCache(false);  //never cache the request (make sure fresh content is always returned)
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + sApiServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
