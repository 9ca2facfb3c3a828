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

public class CarWashMemberClubNayaxFragment extends Fragment {

    /**
     * Host context, set on attach and cleared on detach; Picasso and the dialog builder read it.
     */
    Context context;
    Button activateMachineButton;
    CharSequence activateMachineButtonText;
    Button closeDialogButton;
    ProgressBar progressBar;
    TextView transactionStatus;
    FrameLayout frameLayout;
    /**
     * Null whenever no polling is active; setupStatusCheckTimer relies on that.
     */
    Timer timer;
    /**
     * Id returned by the notify call; empty until that call succeeds.
     */
    String nayaxTransactionId = "";
    /**
     * Set true by a notify error reply and by every final transaction step. Close then returns to
     * the summary screen instead of only dismissing. Never reset, so it stays true for the life of
     * this fragment instance.
     */
    boolean exitScreen = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Context)...");

        // Attach
        onAttachToContext(context);

    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Activity)...");

        // Attach
        onAttachToContext(activity);

    }

    /**
     * Both onAttach overloads route here. On API 23 and above the platform calls both, below it
     * only the Activity one exists, so repeating the assignment does no harm.
     */
    private void onAttachToContext(Context context) {

        // Save off the context
        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreateView...");

        // Return the inflated fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_nayax,container,false);

    }

    /**
     * Reads the map stored under "BUNDLE_PARAMETERS_MAP"; keys absent from it come back null. Both
     * the name and the description views show the program name.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onViewCreated...");

        // Get the bundle
        Bundle bundle = getArguments();

        // Get the bundle parameters map
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get the program name
        String programName = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_NAME");

        // Get the program price
        String programPrice = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_PRICE");

        // Get the nayax machine Id
        String nayaxId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_NAYAX_MACHINE_ID");

        // Log information
        Log.i("INFO", "Program Name [" + programName + "], Price [" + programPrice + "], Nayax ID [" + nayaxId + "]");

        // Get the car wash logo image url
        String carWashMemberAppClubCarWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        // Assign/set the image
        ImageView carWashMemberClubAppLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);

        // Download/set the car wash logo image
        Picasso.with(context).load(carWashMemberAppClubCarWashLogoImageUrl).into(carWashMemberClubAppLogoImageView);

        // Get the text view
        TextView carWashProgramName = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_name);

        // Get the text view
        TextView carWashProgramDescription = (TextView)view.findViewById(R.id.text_car_wash_services_item_description);

        // Set the program name
        carWashProgramName.setText(programName);

        // Set the program description
        carWashProgramDescription.setText(programName);

        // Get the button
        activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);

        // Assign the listener to the button
        activateMachineButton.setOnClickListener(new View.OnClickListener() {

            // The button is disabled and relabelled before the request, so repeated taps cannot
            // start a second activation.
            public void onClick(final View view) {

                // Log information
                Log.i("INFO", "Pressed ACTIVATE");

                // Play the click sound
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Keep the current label so it can be shown again
                activateMachineButtonText = activateMachineButton.getText();

                // Show the processing text
                activateMachineButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_PROCESSING"));

                // Disable the button
                activateMachineButton.setEnabled(false);

                // Notify nayax
                notifyNayax();

            }

        });

    }

    @Override
    public void onStart() {

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStart...");

        super.onStart();

    }

    @Override
    public void onStop() {

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStop...");

        super.onStop();

    }

    /**
     * Stops polling on detach so the timer stops queuing requests for a screen that is gone. Later
     * responses are dropped by the getActivity() check in processTransactionStatusUpdate.
     */
    @Override
    public void onDetach() {

        // Log information
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onDetach...");

        super.onDetach();

        // Remove the context
        context = null;

        // Stop the status check timer
        stopStatusCheckTimer();

    }

    /**
     * Builds the status dialog and keeps its views in fields so the response handlers can update
     * it. Needs an attached fragment: it uses context, getView() and getActivity().
     */
    private void displayTransactionStatusDialog() {

        // Log information
        Log.i("INFO", "Display Transaction Status Dialog");

        // Play a sound
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Create the dialog builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Create the dialog object
        final AlertDialog dialog = builder.create();

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Get the custom dialog layout
        View customLayout = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);

        // Set the custom dialog layout
        dialog.setView(customLayout);

        // Disable canceling this dialog via the back button
        dialog.setCancelable(false);

        // Disable canceling this dialog by touching outside
        dialog.setCanceledOnTouchOutside(false);

        // Get the transaction status view
        transactionStatus = (TextView)customLayout.findViewById(R.id.nayax_transaction_status_description);

        // Get the progress bar view
        progressBar = (ProgressBar) customLayout.findViewById(R.id.progress_spinner_nayax_transaction_status);

        // Display the progress bar spinner
        progressBar.setVisibility(View.VISIBLE);

        // Get the close dialog button
        closeDialogButton = (Button)customLayout.findViewById(R.id.button_nayax_transaction_status_close);

        // Hide the close dialog button
        closeDialogButton.setVisibility(View.GONE);

        // Assign the listener for the close dialog button
        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            // The dialog cannot be cancelled by back or by touching outside, so this button is the
            // only way out. It stays hidden until a final step or a failure. The screen is left
            // only when exitScreen was set.
            public void onClick(final View view) {

                // Log information
                Log.i("INFO", "Pressed CLOSE");

                // Play the click sound
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the dialog
                dialog.dismiss();

                // Check if we are supposed to exit this screen
                if (exitScreen) {

                    // Return to summary screen
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

                } else {

                    // Stop the status check timer
                    stopStatusCheckTimer();

                    // Allow the user to try again
                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);

                }

            }

        });

        // Display this dialog
        dialog.show();

    }

    /**
     * Polls the status 1.5 s after start, then 1.5 s after each run (java.util.Timer.schedule is
     * fixed-delay). The task only enqueues a request, so a new poll is queued every 1.5 s whether
     * or not the last one has answered. The null check keeps a second call from starting a second
     * timer.
     */
    private void setupStatusCheckTimer() {

        // Log information
        Log.i("INFO", "Setup Status Check Timer");

        // Check if the timer does not exist
        if (timer == null) {

            // Create a timer  object
            timer = new Timer();

            // Create a timer task object
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {

                    // Get the transaction status
                    getTransactionStatus();

                }

            };

            // Start the timer
            timer.schedule(timerTask, 1500, 1500);

        }

    }

    /**
     * Cancels future polls, but a request already queued may still answer and reach
     * processTransactionStatusUpdate. Clearing the field is required because a cancelled Timer
     * cannot be scheduled again, so the next setupStatusCheckTimer must build a new one.
     */
    private void stopStatusCheckTimer() {

        // Log information
        Log.i("INFO", "Stop Status Check Timer");

        // Check if the timer exists
        if (timer != null) {

            // Stop the timer
            timer.cancel();

            // Remove the timer
            timer = null;

        }

    }

    /**
     * Posts the view updates through runOnUiThread. If the fragment is no longer attached to an
     * activity, the response is dropped.
     */
    private void processTransactionStatusUpdate(JSONObject jsonResponse) {

        // Log information
        Log.i("INFO", "Process Transaction Status Update");

        // Ensure we are attached to the parent activity
        if (getActivity() != null) {

            // Update the UI thread
            getActivity().runOnUiThread(new Runnable() {

                // Steps NOTIFY_SENT and AUTHORIZATION_RECEIVED are in progress. They show the
                // server's responseMessage, or a fixed fallback when it is empty, and polling goes
                // on. SETTLEMENT_RECEIVED, CANCEL_RECEIVED, REFUND_RECEIVED, SALE_RECEIVED and
                // SALE_END_NOTIFICATION_RECEIVED are final: each sets exitScreen, hides the
                // spinner, shows Close and stops the timer. Only SETTLEMENT_RECEIVED and
                // SALE_RECEIVED also refresh the account balance. A missing or unknown currentStep
                // reads as "" through optString, matches no branch, and leaves the dialog as it is
                // while polling continues.
                public void run() {

                    // Log information
                    Log.i("INFO", "UI Thread Run Method");

                    // Get the current step
                    String currentStep = jsonResponse.optString("currentStep");

                    // Get the response message
                    String responseMessage = jsonResponse.optString("responseMessage");

                    // Check if the notify was sent
                    if (currentStep.equals("NOTIFY_SENT")) {

                        // Check if a status was provided
                        if (responseMessage.isEmpty()) {

                            // Set to default message
                            responseMessage = "Contacting Machine...";

                        }

                        // Update the transaction status
                        transactionStatus.setText(responseMessage);

                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {

                        // Check if a status was provided
                        if (responseMessage.isEmpty()) {

                            // Set to default message
                            responseMessage = "Please refer to the machine and select your item(s)...";

                        }

                        // Update the transaction status
                        transactionStatus.setText(responseMessage);

                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {

                        // Set the exit screen flag
                        exitScreen = true;

                        // Update the transaction status
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        // Stop the progress spinner
                        progressBar.setVisibility(View.GONE);

                        // Display the close button
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Now get the updated account balance of competed transactions
                        ((TabsActivity)getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop the status check timer
                        stopStatusCheckTimer();

                    } else if (currentStep.equals("CANCEL_RECEIVED")) {

                        // Set the exit screen flag
                        exitScreen = true;

                        // Update the transaction status
                        transactionStatus.setText("Transaction cancelled...");

                        // Stop the progress spinner
                        progressBar.setVisibility(View.GONE);

                        // Display the close button
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Stop the status check timer
                        stopStatusCheckTimer();

                    } else if (currentStep.equals("REFUND_RECEIVED")) {

                        // Set the exit screen flag
                        exitScreen = true;

                        // Update the transaction status
                        transactionStatus.setText("Transaction refunded...");

                        // Stop the progress spinner
                        progressBar.setVisibility(View.GONE);

                        // Display the close button
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Stop the status check timer
                        stopStatusCheckTimer();

                    } else if (currentStep.equals("SALE_RECEIVED")) {

                        // Set the exit screen flag
                        exitScreen = true;

                        // Update the transaction status
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        // Stop the progress spinner
                        progressBar.setVisibility(View.GONE);

                        // Display the close button
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Now get the updated account balance of competed transactions
                        ((TabsActivity)getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop the status check timer
                        stopStatusCheckTimer();

                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {

                        // Set the exit screen flag
                        exitScreen = true;

                        // Update the transaction status
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        // Stop the progress spinner
                        progressBar.setVisibility(View.GONE);

                        // Display the close button
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Stop the status check timer
                        stopStatusCheckTimer();

                    }

                }

            });

        }

    }

    /**
     * Opens the status dialog and sends the activation request. The dialog has to exist before any
     * response is handled, because it assigns transactionStatus, progressBar and
     * closeDialogButton, which both listeners write to. With a non-null body, JsonObjectRequest
     * sends a POST with a JSON body. "localtime" holds only the device's local date as yyyy-MM-dd,
     * with no time of day. Missing location id or email are sent as empty strings. A retry count
     * of -1 means the request is sent once and never resent on failure.
     */
    private void notifyNayax() {

        // Log information
        Log.i("INFO", "Notify Nayax");

        // Display the transaction status dialog
        displayTransactionStatusDialog();

        // Get the bundle
        Bundle bundle = getArguments();

        // Get the bundle parameters map
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get the nayax machine id
        String nayaxMachineId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_NAYAX_MACHINE_ID");

        // Get the program id
        String programId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PROGRAM_ID");

        // Get the selected plan id
        String selectedPlanId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");

        // Get the selected vehicle id
        String selectedVehicleId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");

        // Get the vehicle plan id
        String vehiclePlanId = bundleParametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_PLAN_ID");

        // Get the current date
        String currentDateAndTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Get the app shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get the location id
        String locationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        // Get the email address
        String userEmailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // Declare a Map to hold the POST parameters
        Map<String, String> postParametersMap = new HashMap<>();

        // Add the parameter
        postParametersMap.put("appid", AppManager.getInstance().getAppId());

        // Add the parameter
        postParametersMap.put("locationid", locationId);

        // Add the parameter
        postParametersMap.put("email", userEmailAddress);

        // Add the parameter
        postParametersMap.put("nayaxid", nayaxMachineId);

        // Add the parameter
        postParametersMap.put("programid", programId);

        // Add the parameter
        postParametersMap.put("localtime", currentDateAndTime);

        // Add the parameter
        postParametersMap.put("planid", selectedPlanId);

        // Add the parameter
        postParametersMap.put("vehicleid", selectedVehicleId);

        // Add the parameter
        postParametersMap.put("vehicleplanid", vehiclePlanId);

        // Create a listener for the web service response
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Log information
                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

                // getBoolean and getString throw JSONException when "error", "errorMessage" or
                // "transactionId" is missing or not convertible, which lands in the catch block.
                // On success the id is stored before the timer starts, because every poll reads
                // nayaxTransactionId.
                try {

                    // Get the error flag
                    boolean error = response.getBoolean("error");

                    // Check if an error occurred
                    if (error) {

                        // Get the error message
                        String errorMessage = response.getString("errorMessage");

                        // Update the transaction status
                        transactionStatus.setText(errorMessage);

                        // Stop the progress spinner
                        progressBar.setVisibility(View.GONE);

                        // Display the close button
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Set the exit screen flag
                        exitScreen = true;

                    } else {

                        // Get the transaction id
                        String transactionId = response.getString("transactionId");

                        // Save off the transaction id
                        nayaxTransactionId = transactionId;

                        // Setup the status check timer, unless the screen was left meanwhile
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }

                    }

                } catch (JSONException e) {

                    // Log information
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");

                    // Update the transaction status
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    // Stop the progress spinner
                    progressBar.setVisibility(View.GONE);

                    // Display the close button
                    closeDialogButton.setVisibility(View.VISIBLE);

                }

            }

        };

        // Create an error listener for the web service response
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            // Reached on a connection failure, a status outside 200-299 or an unparseable body.
            // The dialog shows a generic message and Close, and exitScreen keeps its value, so
            // Close only dismisses.
            @Override
            public void onErrorResponse(VolleyError error) {

                // Log information (no network response exists when the connection itself failed)
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");

                // Update the transaction status
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                // Stop the progress spinner
                progressBar.setVisibility(View.GONE);

                // Display the close button
                closeDialogButton.setVisibility(View.VISIBLE);

            }

        };

        // Create a JSON request object
        JsonObjectRequest jsonRequest = new JsonObjectRequest("https://ws.carwash-services.example/ws/nayax/notifymember.php", new JSONObject(postParametersMap), listener, errorListener);

        // Set the caching to false
        jsonRequest.setShouldCache(false);

        // Set the retry policy
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add the request object to the queue
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        // Log information
        Log.i("INFO", "Invoked Web Service at URL [https://ws.carwash-services.example/ws/nayax/notifymember.php], Post Parameters [" + postParametersMap.toString() + "]");

    }

    /**
     * Asks the server for the current step of the transaction in nayaxTransactionId, sent as "id".
     * Caching is off so each poll reflects the server's latest step. A failure shows Close, so the
     * member can leave; the timer keeps running, so the next tick asks again.
     */
    private void getTransactionStatus() {

        // Log information
        Log.i("INFO", "Get Transaction Status");

        // Declare a Map to hold the POST parameters
        Map<String, String> postParametersMap = new HashMap<>();

        // Add the parameter
        postParametersMap.put("id", nayaxTransactionId);

        // Create a listener for the web service response
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            // Every reply goes to processTransactionStatusUpdate, which decides from currentStep
            // whether polling stops.
            @Override
            public void onResponse(JSONObject response) {

                // Log information
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                // Process the transaction status update
                processTransactionStatusUpdate(response);

            }

        };

        // Create an error listener for the web service response
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Log information (no network response exists when the connection itself failed)
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");

                // Display the close button
                closeDialogButton.setVisibility(View.VISIBLE);

            }

        };

        // Create a JSON request object
        JsonObjectRequest jsonRequest = new JsonObjectRequest("https://ws.carwash-services.example/ws/nayax/gettransactionstatus.php", new JSONObject(postParametersMap), listener, errorListener);

        // Set the caching to false
        jsonRequest.setShouldCache(false);

        // Set the retry policy
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add the request object to the queue
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        // Log information
        Log.i("INFO", "Invoked Web Service at URL [https://ws.carwash-services.example/ws/nayax/gettransactionstatus.php], Post Parameters [" + postParametersMap.toString() + "]");

    }

}
