package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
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
 * {@link Fragment} responsible for the activation of Nayax vending/washing machines when used as a part of the Pet Wash Member Club add-on.
 */
public class PetWashMemberClubNayaxFragment extends Fragment {

    // Timer to update the transaction status (after a successful notification has been sent to the vending machine)
    Timer timer;

    // Variable to hold the Nayax transaction ID (returned when the machine was initially notified and started processing the "order")
    String nayaxTransactionId = "";

    // Variable to keep track if the screen should be exited after showing the status update message
    boolean exitScreen = false;

    // Parent activity/super class
    Context context;

    FrameLayout frameLayout;

    // Button to Activate the Machine
    Button activateMachineButton;
    CharSequence activateMachineButtonText;

    // References for the transaction status
    TextView transactionStatus;
    ProgressBar progressBar;
    Button closeDialogButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Context)...");

        // On newer platform levels the framework's onAttach(Context) also calls
        // onAttach(Activity), so this assignment may run twice with the same object.
        onAttachToContext(context);
    }

    // Deprecated in API Level 23 (instead, onAttach(Context) should be used)
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_pet_wash_member_club_nayax, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onViewCreated...");

        // Get Selected Program Name from Arguments Bundle
        Bundle bundle = this.getArguments();
        // The fragment must be given arguments holding a HashMap under "BUNDLE_PARAMETERS_MAP".
        // Without them this throws, and the price is used only for logging.
        HashMap<String, String> parameters = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programName = parameters.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME");
        String programPrice = parameters.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_PRICE");
        String nayaxGroupId = parameters.get("com.jalbevel.Swiftwater.KEY_NAYAX_MACHINE_ID");

        Log.i("INFO", "Program Name [" + programName + "], Price [" + programPrice + "], Nayax ID [" + nayaxGroupId + "]");

        // Get Car Wash Membership Logo Image URL from App Content
        String petWashMemberClubLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        // Setup Pet Wash Member Club Logo Image
        ImageView petWashMemberClubImg = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        Picasso.with(context).load(petWashMemberClubLogoUrl).into(petWashMemberClubImg);

        // Setup Pet Wash Member Club Program Name and Item Description
        TextView petWashMemberClubTitle = (TextView) view.findViewById(R.id.text_pet_wash_member_club_program_name);
        TextView petWashMemberClubDescription = (TextView) view.findViewById(R.id.text_pet_wash_services_item_description);
        petWashMemberClubTitle.setText(programName);
        petWashMemberClubDescription.setText(programName);

        // Setup Button to Activate Vending Machine
        activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
        activateMachineButtonText = activateMachineButton.getText();
        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed ACTIVATE");

                // Play audio feedback for item selection
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Update button text to user with processing message and then disable it
                activateMachineButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_PROCESSING"));
                // Disabling the button stops a second tap from sending another notification and
                // opening a second dialog; it is enabled again only when the dialog is closed after a
                // failed request.
                activateMachineButton.setEnabled(false);

                // Notify Nayax of pet selection
                notifyNayax();
            }
        });
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onDetach...");

        super.onDetach();
        // The timer is stopped here so polling does not continue once the fragment has detached.
        context = null;
        stopStatusCheckTimer();
    }

    private void displayTransactionStatusDialog() {

        Log.i("INFO", "Display Transaction Status Dialog");

        // Play audio feedback for when dialog is displayed
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Create the dialog itself
        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();

        // Inflate the appropriate layout and set as the dialog's view
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogLayout);

        // Set other dialog parameters
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        // Get a reference to the status text
        transactionStatus = (TextView) dialogLayout.findViewById(R.id.nayax_transaction_status_description);

        // Get a reference to the progress bar
        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);

        // Get a reference to the Close Button and set the listener
        closeDialogButton = (Button) dialogLayout.findViewById(R.id.button_nayax_transaction_status_close);
        // The close button stays hidden while the request or polling is in progress. Together with
        // the non-cancelable dialog, this leaves Close as the only way to dismiss it, and it
        // appears only after a final step or an error.
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE");

                // Play audio feedback for item selection
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the dialog
                transactionStatusDialog.dismiss();

                // Exit the selection screen
                if (exitScreen) {
                    // The host activity must be a TabsActivity, or this cast throws.
                    TabsActivity activity = (TabsActivity) getActivity();
                    activity.displayFragment("PetWashMemberClubSummary", "", false, null);
                } else {
                    stopStatusCheckTimer();
                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        });

        // Show the dialog
        transactionStatusDialog.show();
    }

    private void setupStatusCheckTimer() {

        Log.i("INFO", "Setup Status Check Timer");

        // Timer checks every 1.5 seconds for an update to the transaction status
        if (timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's own background thread; it only queues the request,
                    // and any UI change is posted to the UI thread by
                    // processTransactionStatusUpdate.
                    getTransactionStatus();
                }
            };
            // The first poll fires 1.5 s after the transaction ID arrives, then again every 1.5 s
            // after each run (fixed delay), e.g. at about 1.5 s, 3.0 s and 4.5 s, until a final
            // step stops the timer or the fragment detaches.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {

        Log.i("INFO", "Stop Status Check Timer");

        // Cancel and eliminate the timer
        if (timer != null) {
            // Timer.cancel does not interrupt a task that is already running, so one last status
            // request may still be queued after this.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        // After the fragment has detached there is no activity, so a late status response is
        // dropped without touching the views.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    // Parse JSON response
                    String currentStep = jsonResponse.optString("currentStep");
                    String message = jsonResponse.optString("responseMessage");

                    // A missing or unrecognised currentStep (optString gives "") matches no
                    // branch, so nothing changes and polling continues. NOTIFY_SENT and
                    // AUTHORIZATION_RECEIVED only update the text; every other listed step is
                    // final and stops the timer.
                    if (currentStep.equals("NOTIFY_SENT")) {

                        // UI update steps processed upon machine start
                        String statusMessage = message.isEmpty() ? "Contacting Machine..." : message;
                        transactionStatus.setText(statusMessage);

                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {

                        // UI update steps processed upon authorization received
                        String statusMessage = message.isEmpty() ? "Please refer to the machine and select your item(s)..." : message;
                        transactionStatus.setText(statusMessage);

                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")){

                        // UI update steps processed upon settlement received
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        TabsActivity activity = (TabsActivity) getActivity();
                        // Only the settlement and sale steps ask the activity to refresh the
                        // account balance; cancel, refund and sale-end do not.
                        activity.getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();

                    } else if (currentStep.equals("CANCEL_RECEIVED")) {

                        // UI update steps processed upon cancel received
                        exitScreen = true;
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();

                    } else if (currentStep.equals("REFUND_RECEIVED")) {

                        // UI update steps processed upon refund received
                        exitScreen = true;
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();

                    } else if (currentStep.equals("SALE_RECEIVED")) {

                        // UI update steps processed upon sale received
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        TabsActivity activity = (TabsActivity) getActivity();
                        activity.getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();

                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {

                        // UI update steps processed upon sale end received
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    private void notifyNayax () {

        // The dialog must be built before the request is queued, because both listeners write to
        // the status text, progress bar and close button that it assigns.
        Log.i("INFO", "Notify Nayax");

        // Display transaction status dialog
        displayTransactionStatusDialog();

        // Get necessary values to build request parameter map
        Bundle bundle = getArguments();
        HashMap<String, String> parameters = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String nayaxId = parameters.get("com.jalbevel.Swiftwater.KEY_NAYAX_MACHINE_ID");
        String programId = parameters.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");
        String planId = parameters.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");
        String petId = parameters.get("com.jalbevel.Swiftwater.KEY_PET_ID");
        // This is a date only, with no time, in the device's default time zone and locale, e.g. a
        // four-digit year, then a two-digit month and day separated by dashes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentLocalTime = sdf.format(new Date());

        // Get other necessary values from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        // An empty string is sent when no location or email has been stored.
        String locationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // Build request parameters map
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", locationId);
        postParameters.put("email", email);
        postParameters.put("nayaxid", nayaxId);
        postParameters.put("programid", programId);
        postParameters.put("localtime", currentLocalTime);
        postParameters.put("planid", planId);
        postParameters.put("petid", petId);

        // Prepare to call web service to notify nayax of product selection
        String notifyNayaxUrl = "https://www.service-host.example/ws/nayax/notifymemberpet.php";
        JsonObjectRequest notifyNayaxRequest = null;
        Response.Listener<JSONObject> responseListener = null;
        Response.ErrorListener errorListener = null;

        responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Notify Nayax Pet) = [" + jsonResponse.toString() + "]");

                try {

                    // Check if there was an error processing the user's selection
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        // Notify user if there was an error
                        String errorMessage = jsonResponse.getString("errorMessage");
                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // Only a server-reported error sets exitScreen; after a JSON or network
                        // failure, Close just dismisses the dialog and the user stays on this
                        // screen.
                        exitScreen = true;
                    } else {
                        // Get Nayax transaction ID from the response and setup timer to check for a status update
                        nayaxTransactionId = jsonResponse.getString("transactionId");
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                    }
                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Notify Nayax Pet)... Message [" + e.getMessage() + "]");

                    // Notify user of the error
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Notify Nayax Pet)... Error Message [" + error.getMessage() + "]");

                // Notify user of the error
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Set up request and disable request caching
        notifyNayaxRequest = new JsonObjectRequest(notifyNayaxUrl, new JSONObject(postParameters), responseListener, errorListener);
        notifyNayaxRequest.setShouldCache(false);

        // Configure a retry policy so that the web service request won't timeout
        int socketTimeout = 0;
        // A -1 retry count means Volley makes no retry attempt, so a failure goes straight to the
        // error listener. A timeout of 0 is passed to the connection as "no limit".
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, -1, 1.0F);
        notifyNayaxRequest.setRetryPolicy(retryPolicy);

        // Add the request to the HTTP Request Queue
        AppManager.getInstance().httpRequestQueue.add(notifyNayaxRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + notifyNayaxUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        // Build request parameters map
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("id", nayaxTransactionId);

        // Prepare to call getTransactionStatus web service
        String getTransactionStatusUrl = "https://www.service-host.example/ws/nayax/gettransactionstatus.php";
        JsonObjectRequest getTransactionStatusRequest = null;
        Response.Listener<JSONObject> responseListener = null;
        Response.ErrorListener errorListener = null;

        responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // Update the UI depending upon the provided status
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {

                // A missing network response logs empty values. The body is decoded with the
                // platform's default charset.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");

                // The timer requests the status again on its next tick, but Close is shown so that
                // the user can leave
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Set up request and disable request caching
        getTransactionStatusRequest = new JsonObjectRequest(getTransactionStatusUrl, new JSONObject(postParameters), responseListener, errorListener);
        getTransactionStatusRequest.setShouldCache(false);

        // Configure a retry policy so that the web service request won't timeout
        int socketTimeout = 0;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, -1, 1.0F);
        getTransactionStatusRequest.setRetryPolicy(retryPolicy);

        // Add the request to the HTTP Request Queue
        AppManager.getInstance().httpRequestQueue.add(getTransactionStatusRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + getTransactionStatusUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
