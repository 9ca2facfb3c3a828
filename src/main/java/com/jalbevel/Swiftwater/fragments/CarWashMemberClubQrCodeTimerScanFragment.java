/*
 * Scans a QR code with the live camera and sends it to a timer-activation web service, along with
 * the program, plan and vehicle chosen on the previous page and the location and email kept in
 * shared preferences. onViewCreated builds a QR-only barcode detector and a camera source that
 * feeds it. configureCamera then either starts the preview or asks for camera permission, and runs
 * again from onRequestPermissionsResult once the user grants it. The first detection hops to the
 * UI thread, sets displayedModalDialog so later frames are ignored, and calls
 * processTimerQrCodeMember, which opens a status dialog and queues the request. The reply fills
 * that dialog, sets timerActivationSuccess and stores the returned transaction id, and the
 * dialog's close button reads both to pick the next fragment.
 */
package com.jalbevel.Swiftwater.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubQrCodeTimerScanFragment extends Fragment
{
	/**
	 * Assigned on attach and set to null in onDetach. It builds the detector, camera source,
	 * toasts and dialog, and is also the lock for detection handling.
	 */
	Context context;

	private CameraSource cameraSource;
	private BarcodeDetector barcodeDetector;
	private SurfaceView cameraView;
	TextView qrCodeValue;
	/**
	 * Only ever set to true, on the UI thread, when the first scanned code is passed to
	 * processTimerQrCodeMember. After that, no later detection starts another request.
	 */
	private boolean displayedModalDialog = false;
	/**
	 * These dialog views are assigned in displayQrCodeStatusDialog, and the request callbacks
	 * update them, so the dialog must be built before the request is queued.
	 */
	TextView responseMessage;
	ProgressBar progressBar;
	Button closeDialogButton;
	/**
	 * Set only when the service reply carries a false "error" flag. The dialog close button reads
	 * it to choose between the count-up path and going back to scan again.
	 */
	boolean timerActivationSuccess = false;
	/**
	 * Created lazily on the first detected code and released in onDetach.
	 */
	private ToneGenerator toneG;

	/**
	 * Both onAttach forms are overridden so that context is set whichever form the platform calls.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		Log.i ("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Context)...");
		onAttachToContext (context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		Log.i ("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		Log.i ("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i ("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreateView...");

		return (inflater.inflate (R.layout.fragment_car_wash_member_club_qr_code_timer_scan, container, false));
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		Log.i ("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onViewCreated...");

		// Retrieve parameters back from the calling fragment
		final HashMap parametersMap = (HashMap) getArguments ().getSerializable ("BUNDLE_PARAMETERS_MAP");

		Button buttonClose = view.findViewById (R.id.button_close);
		buttonClose.setOnClickListener(new View.OnClickListener ()
		{
			public void onClick (View view)
			{
				Log.i ("INFO", "Pressed CLOSE...");
				// Returns to the timer fragment without scanning and without contacting the
				// service.
				view.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity)getActivity ()).displayFragment ("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
			}
		});

		String statusLog = "";

		int googlePlayServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		statusLog += "Inside CarWashMemberClubQrCodeTimerScanFragment (onCreate)... Google Play Services Available [" + (googlePlayServicesStatus == ConnectionResult.SUCCESS) + "]... ";

		cameraView = (SurfaceView) view.findViewById (R.id.live_camera_view);
		qrCodeValue = (TextView) view.findViewById (R.id.text_qrcodevalue);

		// Restricted to QR codes, so other barcode formats in view are never reported to the
		// processor.
		barcodeDetector = new BarcodeDetector.Builder(context) .setBarcodeFormats(Barcode.QR_CODE) .build();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int requestedWindowHeight = displayMetrics.heightPixels;
		int requestedWindowWidth = displayMetrics.widthPixels;

		cameraSource = new CameraSource.Builder(context, barcodeDetector)
			.setRequestedPreviewSize(requestedWindowHeight, requestedWindowWidth)
			.setAutoFocusEnabled(true)
			.build();

		statusLog += "Camera Window Height [" + requestedWindowHeight + " px]... Camera Window Width [" + requestedWindowWidth + " px]... ";

		// receiveDetections is called for each processed camera frame on the detector's thread,
		// not on the UI thread. Frames with no codes are ignored.
		barcodeDetector.setProcessor (new Detector.Processor<Barcode> ()
		{
			@Override
			public void release () { }

			@Override
			public void receiveDetections (Detector.Detections<Barcode> detections)
			{
				final SparseArray<Barcode> qrCodes = detections.getDetectedItems();
				if (qrCodes.size() != 0)
				{
					// The lazy creation of toneG and the flag check below run under this lock, so
					// overlapping callbacks cannot create two tone generators.
					synchronized (context)
					{
						if (toneG == null)
							toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
						// The beep sounds on every frame that contains a code, including frames
						// after the first scan has already been accepted.
						toneG.startTone (ToneGenerator.TONE_CDMA_PIP, 150);

						// When several codes are in view, only the first entry of the sparse array
						// is used.
						final String sQrCodeValue = qrCodes.valueAt(0).rawValue;
						Log.i ("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

						// This check runs on the detector thread and saves posting once the flag
						// is set. getActivity is null after detach, and then nothing is posted.
						if (getActivity() != null && displayedModalDialog == false)
						{
							getActivity().runOnUiThread (new Runnable()
							{
								@Override
								public void run ()
								{
									Log.i ("INFO", "Execute Code on Main Thread");

									// Frames detected before this runs each posted a Runnable;
									// only the first may start the timer.
									if (displayedModalDialog)
									{
										return;
									}

									qrCodeValue.setText ("QR Code Detected");

									// The flag is set on the UI thread before the request starts,
									// so the recheck above in any Runnable queued behind this one
									// returns early.
									displayedModalDialog = true;
									processTimerQrCodeMember (sQrCodeValue);

								}
							});
						}
					}
				}
			}
		});

		statusLog += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

		// isOperational is false while the detector's native dependencies are not yet on the
		// device. Until they are, no codes are detected.
		if (!barcodeDetector.isOperational ())
		{
			Log.i ("INFO", "Barcode Detector Dependencies Are Not Yet Available");

			boolean lowStorage = false;
			IntentFilter lowStorageFilter = new IntentFilter (Intent.ACTION_DEVICE_STORAGE_LOW);
			// Registering a null receiver returns the current sticky broadcast for this action, if
			// one exists. A non-null result therefore means the device is reporting low storage.
			if (getActivity ().registerReceiver (null, lowStorageFilter) != null)
				lowStorage = true;

			statusLog += "Has Low Storage [" + lowStorage + "]... ";

			if (lowStorage)
			{
				Toast.makeText (context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
				Log.i ("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
			}
		}

		// This runs last so that the processor is attached before the camera can deliver frames.
		configureCamera ();
	}

	@Override
	public void onStart ()
	{
		Log.i ("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStart...");

		super.onStart ();
	}

	@Override
	public void onStop ()
	{
		Log.i ("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStop...");

		super.onStop ();
	}

	@Override
	public void onDetach ()
	{
		Log.i ("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onDetach...");

		super.onDetach ();

		context = null;
		// Frees the camera source built in onViewCreated, then the tone generator. toneG is nulled
		// so a later detection would create a new one rather than use a released one.
		cameraSource.release ();
		if (toneG != null)
		{
			toneG.release ();
			toneG = null;
		}
	}

	private void configureCamera ()
	{
		boolean hasCameraPermission = false;

		// Below API level M, camera permission is granted at install time, so no runtime check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission (AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				hasCameraPermission = false;
			else
				hasCameraPermission = true;
		}
		else
			hasCameraPermission = true;

		Log.i ("INFO", "Configure Camera... Camera Permission Granted [" + hasCameraPermission + "]");

		if (hasCameraPermission)
		{
			displayCameraPreview ();
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				requestPermissions (new String[] {Manifest.permission.CAMERA}, 50000);
		}
	}

	private void displayCameraPreview ()
	{
		Log.i ("INFO", "Display Camera Preview");

		// This callback ties the camera to the surface lifecycle: it starts when the surface is
		// created and stops when it is destroyed.
		final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated (SurfaceHolder holder)
			{
				Log.i ("INFO", "Camera Surface Created...");

				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						// Permission is checked again here because the surface can be created
						// later than configureCamera ran. Without permission, nothing starts.
						if (ContextCompat.checkSelfPermission (AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
							cameraSource.start (cameraView.getHolder ());
					}
					else
					{
						cameraSource.start (cameraView.getHolder ());
					}
				}
				catch (IOException e)
				{
					// start throws IOException when the camera cannot be opened, for example while
					// another app holds it. The user is then only shown a toast.
					e.printStackTrace ();
					Toast.makeText (context, "Unable to start the camera. Please close other apps using the camera and try again.", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void surfaceChanged (SurfaceHolder holder, int format, int a, int b) { }

			@Override
			public void surfaceDestroyed (SurfaceHolder holder)
			{
				cameraSource.stop ();
			}
		};
		cameraView.getHolder ().addCallback (surfaceCallback);
		// A callback added after the surface already exists never receives surfaceCreated, so it
		// is called directly. This can happen when the permission grant brings the code here while
		// the view is already on screen.
		if (cameraView.getHolder ().getSurface () != null && cameraView.getHolder ().getSurface ().isValid ())
			surfaceCallback.surfaceCreated (cameraView.getHolder ());
	}

	/**
	 * The dialog opens with the spinner showing and the close button hidden until a reply or error
	 * arrives. Because it is not cancelable, the close button is the only way out.
	 */
	private void displayQrCodeStatusDialog ()
	{
		Log.i ("INFO", "Display QR Code Status Dialog");
		getView().playSoundEffect(SoundEffectConstants.CLICK);

		final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder (context). create();
		View view = getActivity ().getLayoutInflater ().inflate(R.layout.dialog_qr_code_status, null);
		qrCodeStatusDialog.setView (view);
		qrCodeStatusDialog.setCancelable (false);
		qrCodeStatusDialog.setCanceledOnTouchOutside (false);

		responseMessage = (TextView) view.findViewById (R.id.qr_code_status_description);
		progressBar = (ProgressBar) view.findViewById (R.id.progress_spinner_qr_code_status);
		progressBar.setVisibility (View.VISIBLE);

		closeDialogButton = (Button) view.findViewById (R.id.button_qr_code_status_close);
		closeDialogButton.setVisibility (View.GONE);
		closeDialogButton.setOnClickListener(new View.OnClickListener ()
		{
			public void onClick (View view)
			{
				Log.i ("INFO", "Pressed CLOSE");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				qrCodeStatusDialog.dismiss ();

				// There are three outcomes. Success with a stored transaction id shows the
				// count-up fragment. Success without one resets the stored values and goes to the
				// first tab. Failure returns to the timer fragment to scan again.
				if (timerActivationSuccess == true)
				{
					// Retrieve parameters back from the calling fragment
					final HashMap parametersMap = (HashMap) getArguments ().getSerializable ("BUNDLE_PARAMETERS_MAP");

					// Retrieve the permanent shared preferences for the application
					SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

					// Get the stored transaction ID.  If there is a transaction ID, display the QR Code Timer count up fragment.  Otherwise reset the
					// stored parameters and return to the first tab.
					String sMemberClubQrCodeTimerTransactionId = sharedPreferences.getString ("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
					// The id read here was written by onResponse. An empty string, for example
					// from a reply with no transactionId key, leads to the reset branch.
					if (!sMemberClubQrCodeTimerTransactionId.isEmpty ())
					{
						// Mark the timer count up as started
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putBoolean ("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true);
						// commit writes synchronously, so the started flag is saved before the
						// count-up fragment is displayed.
						editor.commit();

						((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
					}
					else
					{
						// Clear the stored parameters for a fresh start
						resetStoredParameters ();

						// The first tab's button is the first child of the bottom button bar, and
						// its tag holds the MenuItem with the fragment and menu ids. The tab is
						// highlighted before its fragment is shown.
						LinearLayout buttonLinearLayout = (LinearLayout) ((TabsActivity) getActivity()).getBottomButtonBar().getChildAt(0);

						// Retrieve the fragment and menu ids associated with the first button
						String fragmentId = ((TabsActivity.MenuItem) buttonLinearLayout.getTag()).getFragmentId();
						String menuItemId = ((TabsActivity.MenuItem) buttonLinearLayout.getTag()).getMenuItemId();
						((TabsActivity) getActivity()).highlightSelectedTab(menuItemId);

						((TabsActivity) getActivity()).displayFragment(fragmentId, "", false, null);
					}
				}
				else
				{
					// Retrieve parameters back from the calling fragment
					final HashMap parametersMap = (HashMap) getArguments ().getSerializable ("BUNDLE_PARAMETERS_MAP");

					// Timer activation was not successful.  Display the QR Code Timer fragment so that the user can scan a new QR Code.
					((TabsActivity)getActivity ()).displayFragment ("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
				}
			}
		});

		qrCodeStatusDialog.show ();
	}

	/**
	 * Clears every timer key this fragment and the count-up path rely on: the id strings become
	 * empty and the count-up flag becomes false.
	 */
	private void resetStoredParameters ()
	{
		Log.i ("INFO", "Reset Stored Parameters");

		// Retrieve the permanent shared preferences for the application and clear out the various stored values
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString ("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
		editor.putString ("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
		editor.putString ("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
		editor.putString ("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
		editor.putString ("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
		editor.putString ("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
		editor.putBoolean ("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
		editor.commit();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult (requestCode, permissions, grantResults);

		Log.i ("INFO", "Got Request Permission Result");

		// Only the camera request from configureCamera is handled. grantResults can be empty when
		// the request is interrupted, which the length check treats as a denial.
		if (requestCode == 50000)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Log.i ("INFO", "Permission for CAMERA Granted");

				if (getActivity() != null)
				{
					// configureCamera touches views, so it is posted to the UI thread whenever an
					// activity is available.
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Log.i ("INFO", "Call Configure Camera on Main UI Thread");
							configureCamera ();
						}
					});
				}
				else
				{
					Log.i ("INFO", "Call Configure Camera on NOT on Main UI Thread");
					configureCamera ();
				}
			}
			else
				Log.i ("INFO", "Permission for CAMERA Denied");
		}
	}

	private void processTimerQrCodeMember (String sQrCodeId)
	{
		Log.i ("INFO", "Process Timer QR Code Member... QR Code ID [" + sQrCodeId + "]");

		// The dialog is built first so that responseMessage, progressBar and closeDialogButton
		// exist before either request callback can run.
		displayQrCodeStatusDialog ();

		// Get the parameters passed from the previous page
		final HashMap parametersMap = (HashMap) getArguments ().getSerializable ("BUNDLE_PARAMETERS_MAP");

		// Get the program and plan id from the parameters passed from the previous page
		final String sProgramId = (String) parametersMap.get ("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
		final String sPlanId = (String) parametersMap.get ("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");
		final String sVehiclePlanId = (String) parametersMap.get ("com.jalbevel.Swiftwater.KEY_VEHICLE_PLAN_ID");
		final String sVehicleId = (String) parametersMap.get ("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");
		final String sCarWashMemberDiscountClub = (String) parametersMap.get ("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
		// The order reference defaults to an empty string when the key is absent, so a map without
		// it sends discountcluborderid as "". The other values are cast straight from the map.
		final String sCarWashMemberDiscountClubOrderReferenceId = (parametersMap.get ("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) ? "" : (String) parametersMap.get ("com.jalbevel.Swiftwater.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

		// Get the current local date to send up to the web service
		@SuppressLint("SimpleDateFormat") final SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
        // Only the date, year-month-day, is sent, formatted in the device's default time zone.
        final String sLocalTime = sdf.format (new Date());

		// Retrieve the permanent shared preferences for the application
		final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// Both values default to an empty string when they were never stored.
		final String sLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
		final String sUserEmailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

		final String web_service_url = "https://www.service.example/ws/iotdevice/timeractivation/processrequestmember.php";
		Map<String, String> post_parameters = new HashMap<> ();
		post_parameters.put ("appid", AppManager.getInstance().getAppId());
		post_parameters.put ("locationid", sLocationId);
		post_parameters.put ("email", sUserEmailAddress);
		post_parameters.put ("programid", sProgramId);
		post_parameters.put ("qrcodeid", sQrCodeId);
		post_parameters.put ("localtime", sLocalTime);
		post_parameters.put ("planid", sPlanId);
		post_parameters.put ("vehicleid", sVehicleId);
		post_parameters.put ("discountclub", sCarWashMemberDiscountClub);
		post_parameters.put ("discountcluborderid", sCarWashMemberDiscountClubOrderReferenceId);
		post_parameters.put ("vehicleplanid", sVehiclePlanId);
		// Passing a JSON body makes Volley send this as a POST. Volley delivers its listeners on
		// the main thread, which is why they can update the dialog views directly.
		JsonObjectRequest request = new JsonObjectRequest(web_service_url, new JSONObject(post_parameters),
			new Response.Listener<JSONObject> ()
			{
				@Override
				public void onResponse (JSONObject response)
				{
					Log.i ("INFO", "Web Service Response (Process Timer QR Code Member) = [" + response.toString() + "]");

					try
					{
						// getBoolean throws JSONException when "error" is missing or not a
						// boolean, and control jumps to the catch. For example,
						// {"error":false,"transactionId":"T1"} sets success to true and stores
						// "T1".
						if (!response.getBoolean ("error"))
							timerActivationSuccess = true;

						// Retrieve the transaction id sent down from the web service
						String sTransactionId = response.optString ("transactionId");

						// Store the transaction ID.  Its presence decides whether the count-up fragment is shown when the dialog is closed.
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString ("com.jalbevel.Swiftwater.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", sTransactionId);
						editor.commit ();

						String sResponseMessage = response.optString ("responseMessage");
						// A reply without responseMessage leaves the dialog text empty, but the
						// close button is still revealed below.
						responseMessage.setText (sResponseMessage);

						progressBar.setVisibility (View.GONE);
						closeDialogButton.setVisibility (View.VISIBLE);
					}
					catch (JSONException e)
					{
						// On a parse failure the stored transaction id is left as it was and
						// success stays false, so closing returns to the timer fragment.
						Log.i ("INFO", "Error Parsing JSON (Process Timer QR Code Member)... Message [" + e.getMessage() + "]");
						responseMessage.setText ("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

						progressBar.setVisibility (View.GONE);
						closeDialogButton.setVisibility (View.VISIBLE);
					}
				}
			},
			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse (VolleyError error)
				{
					// Network and HTTP failures show the same generic message. Success stays
					// false, so closing the dialog leads back to scanning.
					Log.i ("INFO", "Error in Web Service Response (Process Timer QR Code Member)... Error Message [" + error.getMessage() + "]");
					responseMessage.setText ("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

					progressBar.setVisibility (View.GONE);
					closeDialogButton.setVisibility (View.VISIBLE);
				}
			});

		// Do not cache the request; no timeout and no retries.
		request.setShouldCache (false);
		request.setRetryPolicy (new DefaultRetryPolicy (0,
			-1,
			1.0f));

		// Add the request to the RequestQueue.
		AppManager.getInstance().httpRequestQueue.add (request);

		Log.i ("INFO", "Invoked Web Service at URL [" + web_service_url + "], Post Parameters [" + post_parameters.toString() + "]");
	}
}
