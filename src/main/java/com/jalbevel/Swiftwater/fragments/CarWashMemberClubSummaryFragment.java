/*
 * Shows the signed-in user's car wash memberships as a list of vehicle and plan rows and routes
 * the user to adding a plan, changing a plan or starting a wash. onViewCreated fills the welcome
 * text, titles and buttons from localized strings and style overrides in the app content, then
 * calls getVehiclesPlans. Its success and error callbacks both end in refreshView, which rebuilds
 * VehiclePlan objects from the held JSON array, binds them through VehiclePlanArrayAdapter and
 * sets the Start Washing button's state. The current selection lives in three fragment fields
 * shared by refreshView, the row click handlers and the Start Washing handler. Navigation always
 * goes through TabsActivity.displayFragment with string-keyed parameter maps.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.jalbevel.Swiftwater.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubSummaryFragment extends Fragment {

    /**
     * Set whenever either onAttach overload runs and cleared in onDetach, so code that runs later
     * (refreshView, the adapter) must be ready for null and fall back to the activity or the
     * AppManager instance.
     */
    Context context;
    ExpandableHeightListView listView;
    TextView infoMessage;
    Button startWashingButton;
    /**
     * Last array received from the web service; it stays null until the first successful response,
     * so an error before any success leaves refreshView with an empty list.
     */
    JSONArray jsonVehiclesPlans = null;
    /**
     * Cleared and refilled on every refreshView, and handed directly to each new adapter, so the
     * rows always reflect the latest rebuild.
     */
    ArrayList<VehiclePlan> vehiclesPlans = new ArrayList<VehiclePlan>();
    /**
     * The three selection fields are set together, either by the single-active-plan auto-select in
     * refreshView or by tapping an uncancelled row; they stay null until then. Start Washing
     * checks the vehicle and plan ids, while row highlighting compares only selectedVehiclePlanId.
     */
    String selectedVehicleId = null;
    String selectedPlanId = null;
    String selectedVehiclePlanId = null;

    /**
     * Depending on the platform level, either this overload or the Activity one is invoked, and
     * both may run; each stores the same context, so a second call just overwrites the field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the attached context is stored, shared by both onAttach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);
        return rootView;
    }

    /**
     * Runs after the layout is inflated, so findViewById works here. listView, infoMessage and
     * startWashingButton must all be assigned before the closing getVehiclesPlans call, because
     * that method and its callbacks use them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onViewCreated...");

        // Get User's First Name (if we know it)
        String useFirstName = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", "");

        // Set Welcome Message with First Name
        String preWelcomeMessage = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME");
        String fullWelcomeMessage;
        // With an empty stored name the greeting ends right after the localized prefix, e.g.
        // prefix "Welcome" gives "Welcome!"; with name "Pat" it gives "Welcome, Pat!".
        if(useFirstName.isEmpty()) {
            fullWelcomeMessage = preWelcomeMessage + "!";
        } else {
            fullWelcomeMessage = preWelcomeMessage + ", " + useFirstName + "!";
        }
        TextView welcomeTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_summary_welcome);
        welcomeTextView.setText(fullWelcomeMessage);

        // Setup List View
        listView = (ExpandableHeightListView) view.findViewById(R.id.listview_vehicles_plans);
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_no_plans);

        // Setup Add Vehicle Plan Button OnClick Listener
        Button addVehiclePlanButton = (Button) view.findViewById(R.id.button_add_vehicle_plan);
        // Decides whether the plan flow starts with a disclaimer screen and tells the next screen
        // whether the user already holds an active plan.
        addVehiclePlanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO","Pressed ADD VEHICLE PLAN");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Count plans that are active (not cancelled and without a cancellation date)
                int activeDiscountedPlanCount = 0;
                // A plan counts as active only when its cancelled flag is exactly "N" and it has
                // no cancellation date. For example, three plans where one is "Y" and one is "N"
                // with a cancellation date yield a count of 1.
                for (final VehiclePlan plan : vehiclesPlans) {
                    String vehiclePlanCancelledDateTimeUTC = plan.getCancelledDateTimeUTC();
                    // A cancellation date that is null or the literal text "null" is treated as
                    // unset; any other string, including an empty one, counts as set.
                    boolean isCancelledDateSet = ((vehiclePlanCancelledDateTimeUTC == null) || ("null".equals(vehiclePlanCancelledDateTimeUTC))) ? false : true;
                    if((plan.getCancelled().equals("N")) && (isCancelledDateSet == false))
                        activeDiscountedPlanCount = activeDiscountedPlanCount + 1;
                }
                // Any positive count becomes "Y", e.g. 2 active plans give "Y" and 0 give "N"; the
                // count itself is not passed on.
                String discountedPlansFlag = "N";
                if(activeDiscountedPlanCount > 0)
                    discountedPlansFlag = "Y";
                Log.i("INFO","Active Plan Count [" + activeDiscountedPlanCount + "]");

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("com.jalbevel.Swiftwater.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClubSummary");
                parameters.put("com.jalbevel.Swiftwater.KEY_DISCOUNTED_PLANS", discountedPlansFlag);
                // The tag number is sent empty because this entry point has no tag to supply.
                parameters.put("com.jalbevel.Swiftwater.KEY_RFID_TAG_NUMBER", "");

                // The disclaimer screen is shown only when the style value is exactly "Y"; an
                // empty or any other value goes straight to plan selection.
                String washClubDisclaimerEnabledOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
                if((washClubDisclaimerEnabledOverride.isEmpty() == false) && (washClubDisclaimerEnabledOverride.equals("Y"))) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, parameters);
                }
                else {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parameters);
                }
            }
        });

        // If "Multiple Vehicles" is not enabled then hide the button
        String allowMultipleVehicles = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles");
        // A missing style value is treated as "N", so the Add Vehicle button is shown only for an
        // exact "Y".
        if(allowMultipleVehicles.isEmpty())
        	allowMultipleVehicles = "N";
        if(allowMultipleVehicles.equals("Y"))
            addVehiclePlanButton.setVisibility(View.VISIBLE);
        else
            addVehiclePlanButton.setVisibility(View.GONE);

        // Setup Start Wash Button OnClick Listener
        String startWashingButtonText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING");
        startWashingButton = (Button) view.findViewById(R.id.button_car_wash_member_club_start_washing);
        startWashingButton.setText(startWashingButtonText);
        // Three activation methods open their own instruction or scan screens without needing a
        // selected plan. Any other method requires a selected vehicle and plan and opens the
        // check-in screen with those ids.
        startWashingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO","Pressed START WASHING");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Get Member Activation Method
                String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

                // If attendant assist is enabled then display the attendant fragment
                if(memberActivationMethod.equals("attendant")) {
                	((TabsActivity)getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
                }

                // If LPR is enabled then display the LPR instructions fragment
                else if(memberActivationMethod.equals("lpr")) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
                }

                // If RFID is enabled then display the RFID instructions fragment
                else if(memberActivationMethod.equals("rfid")) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashRfidInstructions", "", false, null);
                }

                // Process all other activation methods...
                else {

                	// If a vehicle and plan are selected let's proceed
	                if((selectedVehicleId != null) && (selectedPlanId != null)) {

                    	// All three ids come from the shared selection fields, which are always
                    	// assigned together, so the vehicle-plan id is present whenever the two
                    	// checked ids are.
                    	HashMap<String, String> params = new HashMap<String, String>();
                        params.put("com.jalbevel.Swiftwater.KEY_VEHICLE_PLAN_ID", selectedVehiclePlanId);
                        params.put("com.jalbevel.Swiftwater.KEY_VEHICLE_ID", selectedVehicleId);
                        params.put("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID", selectedPlanId);
	                	((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCheckIn", "", false, params);
	                }

	                // Otherwise inform the user they need to select a vehicle and plan from the displayed list
	                else {
	                    // The dialog uses the fragment's stored context, which is set while the
	                    // fragment is attached and its buttons can be tapped.
	                    android.app.AlertDialog alertDialog = null;
	                    if(Build.VERSION.SDK_INT < 21) {
	                        alertDialog = new android.app.AlertDialog.Builder(context).create();
	                    } else {
	                        alertDialog = new android.app.AlertDialog.Builder(context).create();
	                    }
	                    // Title and message are fixed English text rather than localized strings,
	                    // unlike the rest of this screen.
	                    alertDialog.setTitle("Oops!");
	                    alertDialog.setMessage("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.");
	                    // The single neutral button only dismisses the dialog; the selection is
	                    // left unchanged so the user can pick a row.
	                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                    dialog.dismiss();
	                                }
	                            });
	                    alertDialog.show();
	                }
                }
            }
        });

        // Set Top Toolbar Title and Fragment Title
        TextView topToolbarTitleTextView = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_summary_title);
        TextView fragmentTitleTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_summary_title);
        // For both titles, a non-empty style value from the app content replaces the localized
        // default; an empty value keeps the localized text.
        String useTopToolbarTitleText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE");
        String topToolbarsummaryTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryToolbarTitle");
        if(!topToolbarsummaryTitle.isEmpty())
            useTopToolbarTitleText = topToolbarsummaryTitle;
        String useFragmentTitleText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW");
        String fragmentOverviewTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryOverview");
        if(!fragmentOverviewTitle.isEmpty())
            useFragmentTitleText = fragmentOverviewTitle;
        topToolbarTitleTextView.setText(useTopToolbarTitleText);
        fragmentTitleTextView.setText(useFragmentTitleText);

        // Same rule as the titles: a non-empty style value overrides the localized Add Vehicle
        // label.
        String useAddVehicleButtonText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE");
        String addVehiclePlanButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonTitle");
        if(!addVehiclePlanButtonTitle.isEmpty())
            useAddVehicleButtonText = addVehiclePlanButtonTitle;
        addVehiclePlanButton.setText(useAddVehicleButtonText);

        // Get Vehicles and Plans
        getVehiclesPlans();
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onStop...");
        super.onStop();
    }

    /**
     * Clearing context here keeps the detached fragment from holding the host; later refreshView
     * or adapter calls fall back to the activity or the AppManager instance.
     */
    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Puts the screen into a loading state, then starts an asynchronous GET for the user's
     * vehicles and plans. Start Washing stays disabled with the disabled drawable until a callback
     * runs refreshView and applies the activation-method rules.
     */
    private void getVehiclesPlans() {
        Log.i("INFO","Get Vehicles Plans...");

        // Update Member Button to be Disabled
        Drawable drawable = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        startWashingButton.setEnabled(false);
        startWashingButton.setBackground(drawable);

        // Update List View to Display Loading Message
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Web Service URL
        String useEmail = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String urlString = "https://www.mobileservice.example/ws/mobile/getvehiclesplans.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(useEmail);
        Response.Listener<JSONArray> vehiclesPlansListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // Log HTTP Response JSON Array
                Log.i("INFO", "Web Service Response (Get Vehicles Plans) = [" + response.toString() + "]");
                // The array is kept so that later refreshView calls, such as those after a row
                // tap, rebuild the list without a new request.
                jsonVehiclesPlans = response;

                // Update List View to no longer show the Loading Message
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshView();
            }
        };
        // On error a log line is written and the view is rebuilt from whatever data is held, so
        // Start Washing follows the activation method rules.
        Response.ErrorListener vehiclesPlansErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicles Plans)... Error Message [" + error.getMessage() + "]");

                // Update List View to no longer show the Loading Message
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshView();
            }
        };
        // GET with no request body; the response is expected to be a top-level JSON array, and the
        // success listener receives it on the main thread, where the views can be updated.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, urlString, null, vehiclesPlansListener, vehiclesPlansErrorListener);
        // Caching is off so each visit to this screen shows current plan data rather than a stored
        // earlier response.
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "]");
    }

    /**
     * Rebuilds the rows from jsonVehiclesPlans, applies auto-selection, keeps the scroll position
     * and sets the Start Washing state. It is called from both network callbacks and from every
     * row tap, so it must not start a request.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        vehiclesPlans.clear();

        int activePlanCount = 0;
        // Create List of Vehicles and Plans
        if (jsonVehiclesPlans != null) {
            // Every element becomes a row, cancelled or not; optString turns missing keys into
            // empty strings, so each VehiclePlan field is non-null.
            for (int i = 0; i < jsonVehiclesPlans.length(); i++) {
                JSONObject jsonObject = jsonVehiclesPlans.optJSONObject(i);
                String vehiclePlanId = jsonObject.optString("vehiclePlanId");
                String vehicleId = jsonObject.optString("vehicleId");
                String make = jsonObject.optString("make");
                String model = jsonObject.optString("model");
                String color = jsonObject.optString("color");
                String licensePlateNumber = jsonObject.optString("licensePlateNumber");
                String licensePlateStateCode = jsonObject.optString("licensePlateStateCode");
                String planId = jsonObject.optString("planId");
                String planName = jsonObject.optString("planName");
                String discountPlanFlag = jsonObject.optString("discountPlan");
                String cancelled = jsonObject.optString("cancelled");
                String cancelledDateTimeUTC = jsonObject.optString("cancelledDateTimeUTC");
                String nextBillingDateTimeUTC = jsonObject.optString("nextBillingDateTimeUTC");
                String nextMemberWashDateTime = jsonObject.optString("nextMemberWashDateTime");
                vehiclesPlans.add(new VehiclePlan(vehiclePlanId, vehicleId, make, model, color, licensePlateNumber, licensePlateStateCode, planId, planName, discountPlanFlag, cancelled, cancelledDateTimeUTC, nextBillingDateTimeUTC, nextMemberWashDateTime));
                // Only the cancelled flag is checked here, unlike the Add Vehicle count, so a plan
                // with cancelled "N" and a set cancellation date still counts toward
                // auto-selection.
                if (cancelled.equals("N"))
                    activePlanCount = activePlanCount + 1;
            }
        }

        // If exactly 1 plan is active, then automatically select it
        if (activePlanCount == 1) {
            for (final VehiclePlan v : vehiclesPlans) {
                if (v.getCancelled().equals("N")) {
                    selectedVehicleId = v.getVehicleId();
                    selectedPlanId = v.getPlanId();
                    selectedVehiclePlanId = v.getVehiclePlanId();
                }
            }
        }

        // Save State
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // Setup Arrayadapter
        Context useContext = this.context;
        if(useContext == null) {
            if(getActivity() == null) {
                useContext = AppManager.getInstance();
            } else {
                useContext = getActivity();
            }
        }
        // A new adapter is built each time over the same list, so every row is re-bound with the
        // current selection highlight.
        VehiclePlanArrayAdapter arrayAdapter = new VehiclePlanArrayAdapter(useContext, R.layout.list_row_vehicle_plan, vehiclesPlans);
        listView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
        listView.setExpanded(true);

        // Restore State
        listView.setSelectionFromTop(index,top);

        // Checked after binding so an empty result overrides the visibility the network callbacks
        // set just before calling this method.
        if(vehiclesPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans");
        }

        // Update Member Button (enabled or disabled)
        String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
        boolean enableStartWashButton = false;
        Drawable subtypeBackgroundDrawable = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            subtypeBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            subtypeBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        // "attendant", "lpr" and "rfid" always enable the button, even with no plans. The other
        // three listed methods enable it only when at least one row exists, and any other value,
        // including empty, leaves it disabled. Enabling never requires a selection, because the
        // click handler checks that.
        if( ( (memberActivationMethod.equals("attendant") == true) ||
                (memberActivationMethod.equals("lpr") == true) ||
                (memberActivationMethod.equals("rfid") == true) ) ||
                ((memberActivationMethod.equals("code")) && (vehiclesPlans.isEmpty() == false)) ||
                ((memberActivationMethod.equals("qrcodeautomatic")) && (vehiclesPlans.isEmpty() == false)) ||
                ((memberActivationMethod.equals("nayax")) && (vehiclesPlans.isEmpty() == false)) ) {
            enableStartWashButton = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                subtypeBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                subtypeBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Get Enabled Background Button Colors
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // A style color counts only if it is non-empty, not the text "null", and contains
            // "rgb". For example, "rgb(0,120,200)" qualifies while "#0078C8" does not.
            boolean hasEnabledBackgroundColorTopLeft = ((buttonEnabledBackgroundColorTopLeft == null) || ("null".equals(buttonEnabledBackgroundColorTopLeft)) || (buttonEnabledBackgroundColorTopLeft.isEmpty()) || (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0)) ? false : true;
            boolean hasEnabledBackgroundColorButtonBottomRight = ((buttonEnabledBackgroundColorBottomRight == null) || ("null".equals(buttonEnabledBackgroundColorBottomRight)) || (buttonEnabledBackgroundColorBottomRight.isEmpty()) || (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0)) ? false : true;

            // Setup Enabled Background
            if ((hasEnabledBackgroundColorTopLeft == true) && (hasEnabledBackgroundColorButtonBottomRight == true)) {
                subtypeBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)});
                ((GradientDrawable)subtypeBackgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) subtypeBackgroundDrawable).setShape(GradientDrawable.RECTANGLE);
            }
        }
        // Enabled state and background are always set together so a disabled button never shows
        // the enabled look.
        startWashingButton.setEnabled(enableStartWashButton);
        startWashingButton.setBackground(subtypeBackgroundDrawable);
    }

    /**
     * Inflates a new row on each getView call, fills it from one VehiclePlan, and attaches click
     * handlers that read and write the fragment's selection fields and call its refreshView.
     */
    public class VehiclePlanArrayAdapter extends ArrayAdapter<VehiclePlan> {
        /**
         * Shadows the fragment's context field; getView falls back to the activity or the
         * AppManager instance when it is null.
         */
        private final Context context;
        private final int resourceId;
        private final List<VehiclePlan> values;

        public VehiclePlanArrayAdapter(Context context, int resourceId, List<VehiclePlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context useContext = this.context;
            if(useContext == null) {
                if(getActivity() == null) {
                    useContext = AppManager.getInstance();
                } else {
                    useContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) useContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            // The position indexes the same list refreshView fills, so it is valid only while that
            // list is not being rebuilt.
            VehiclePlan vehiclePlan = values.get(position);

            // Copied into final locals so the click listeners below keep this row's values.
            final String sVehiclePlanId = vehiclePlan.getVehiclePlanId();
            final String sVehicleId = vehiclePlan.getVehicleId();
            final String sMake = vehiclePlan.getMake();
            final String sModel = vehiclePlan.getModel();
            final String sColor = vehiclePlan.getColor();
            final String sLicensePlateNumber = vehiclePlan.getLicensePlateNumber();
            final String sLicensePlateStateCode = vehiclePlan.getLicensePlateStateCode();
            final String sPlanId = vehiclePlan.getPlanId();
            final String sPlanName = vehiclePlan.getPlanName();
            final String sDiscountPlan = vehiclePlan.getDiscountPlan();
            final String sCancelled = vehiclePlan.getCancelled();
            final String sCancelledDateTimeUTC = vehiclePlan.getCancelledDateTimeUTC();
            final String sNextBillingDateTimeUTC = vehiclePlan.getNextBillingDateTimeUTC();
            final String sNextMemberWashDateTime = vehiclePlan.getNextMemberWashDateTime();

            // Set Title
            String titleTextString = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE");
            TextView textView = (TextView) rowView.findViewById(R.id.text_vehicle_plan_title);
            textView.setText(titleTextString);

            // Update Background Drawable
            Drawable subtypeBackgroundDrawable = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                subtypeBackgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan);
            } else {
                subtypeBackgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);
            }
            // A cancelled flag of "Y" wins over selection, so a cancelled row never shows the
            // selected background; any other flag falls through to the selection check and then to
            // the default.
            if(sCancelled.equals("Y")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    subtypeBackgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled);
                } else {
                    subtypeBackgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
                }
            }
            else if((selectedVehiclePlanId != null) && (selectedVehiclePlanId.equals(sVehiclePlanId))) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    subtypeBackgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected);
                } else {
                    subtypeBackgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
                }
            }
            rowView.setBackground(subtypeBackgroundDrawable);

            // Show Selected Checkmark (if this is the selected vehicle and plan)
            ImageView checkMarkImageView  = (ImageView)rowView.findViewById(R.id.image_selected_checkmark);
            // The checkmark needs both a matching vehicle-plan id and a flag of exactly "N"; a row
            // whose flag is neither "Y" nor "N" shows neither checkmark nor X.
            boolean show = (((selectedVehiclePlanId != null) && (selectedVehiclePlanId.equals(sVehiclePlanId))) && (sCancelled.equals("N"))) ? true : false;
            if(show)
                checkMarkImageView.setVisibility(View.VISIBLE);
            else
                checkMarkImageView.setVisibility(View.GONE);

            // Show Cancelled X (if this vehicle plan has been cancelled)
            ImageView cancelledImageView = (ImageView)rowView.findViewById(R.id.image_cancelled_x);
            if(sCancelled.equals("Y"))
                cancelledImageView.setVisibility(View.VISIBLE);
            else
                cancelledImageView.setVisibility(View.GONE);

            // Set Vehicle Description
            String vehicleDesc = sMake + " " + sModel + " " + sColor;
            textView = (TextView) rowView.findViewById(R.id.text_vehicle_description);
            textView.setText(vehicleDesc);

            // Show Vehicle License Plate Number
            String labelLicensePlateNumberText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE");
            textView = (TextView) rowView.findViewById(R.id.text_license_plate_number);
            // Number "ABC123" with state "NY" shows "<label> # ABC123 (NY)". A state without a
            // number builds " (NY)", but the line is then hidden because visibility follows only
            // the number.
            boolean licensePlateNumberPopulatedFlag = ((sLicensePlateNumber != null) &&(sLicensePlateNumber.isEmpty() == false)) ? true : false;
            boolean licensePlateStateCodePopulatedFlag = ((sLicensePlateStateCode != null) &&(sLicensePlateStateCode.isEmpty() == false)) ? true : false;
            String licensePlateString = licensePlateNumberPopulatedFlag ? sLicensePlateNumber : "";
            licensePlateString = (licensePlateStateCodePopulatedFlag == true) ? (licensePlateString + " (" + sLicensePlateStateCode + ")") : licensePlateString;
            textView.setText(labelLicensePlateNumberText + " # " + licensePlateString);
            if(licensePlateNumberPopulatedFlag == true)
                textView.setVisibility(View.VISIBLE);
            else
                textView.setVisibility(View.GONE);

            // Set Membership Plan
            textView = (TextView) rowView.findViewById(R.id.text_membership_plan);
            textView.setText(sPlanName);

            // Set Membership Plan Next Billing Date (not applicable if the membership is cancelled or has a cancellation date)
            String nextBillingDateText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE");
            textView = (TextView) rowView.findViewById(R.id.text_member_plan_next_billing_date);
            // The billing line appears only for an uncancelled plan with a billing value that is
            // not the text "null" and no cancellation date. The value must be a decimal count of
            // milliseconds since the epoch; Long.valueOf throws on any other text.
            if((sCancelled.equals("N")) && (sNextBillingDateTimeUTC != null) && (!("null".equals(sNextBillingDateTimeUTC))) && ((sCancelledDateTimeUTC == null) || ("null".equals(sCancelledDateTimeUTC)))) {
                // The pattern prints the day number, the full month name and a four-digit year,
                // using the device's default locale and time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM yyyy");
                Date dateTemp = new Date(Long.valueOf(sNextBillingDateTimeUTC));
                String nextBillingDateString = simpleDateFormat.format(dateTemp);
                textView.setText(nextBillingDateText + " - " + nextBillingDateString);
                textView.setVisibility(View.VISIBLE);
            }
            else {
                textView.setVisibility(View.GONE);
            }

            // Show Membership Plan Cancellation Date (if set)
            String cancellationDateText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE");
            textView = (TextView) rowView.findViewById(R.id.text_member_plan_cancellation_date);
            // Unlike the billing line, the cancellation date is shown whenever it is set,
            // regardless of the cancelled flag; the same millisecond parsing and format apply.
            if((sCancelledDateTimeUTC != null) && (!("null".equals(sCancelledDateTimeUTC)))) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM yyyy");
                Date dateTemp = new Date(Long.valueOf(sCancelledDateTimeUTC));
                String cancellationDateString = simpleDateFormat.format(dateTemp);
                textView.setText(cancellationDateText + " - " + cancellationDateString);
                textView.setVisibility(View.VISIBLE);
            }
            else {
                textView.setVisibility(View.GONE);
            }

            // Show Membership Plan Next Available Wash Date/Time
            textView = (TextView) rowView.findViewById(R.id.text_member_plan_next_available_wash_date);
            String displayNextMemberWashDateTimeValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayNextMemberWashDateTime");
            // The next-wash line appears only when the style value is exactly "Y". The value is
            // shown as received, without parsing, and an empty value reads "Anytime".
            if((displayNextMemberWashDateTimeValue.isEmpty() == false) && (displayNextMemberWashDateTimeValue.equals("Y"))) {
                String displayDateTimeString = "Next Available Wash - ";
                if(sNextMemberWashDateTime.isEmpty())
                    displayDateTimeString = displayDateTimeString + "Anytime";
                else
                    displayDateTimeString = displayDateTimeString + sNextMemberWashDateTime;
                textView.setText(displayDateTimeString);
                textView.setVisibility(View.VISIBLE);
            }
            else {
                textView.setVisibility(View.GONE);
            }

            String changePlanText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN");
            textView = (TextView) rowView.findViewById(R.id.text_membership_change_plan);
            // Passes this row's ids, vehicle details, plan and discount flag to the update screen;
            // the plate state code is not passed. This is the only navigation here that passes
            // true as the third argument.
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CHANGE PLAN");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

            		HashMap<String, String> params = new HashMap<String, String>();
                    params.put("com.jalbevel.Swiftwater.KEY_VEHICLE_PLAN_ID", sVehiclePlanId);
                    params.put("com.jalbevel.Swiftwater.KEY_VEHICLE_ID", sVehicleId);
                    params.put("com.jalbevel.Swiftwater.KEY_VEHICLE_MAKE", sMake);
                    params.put("com.jalbevel.Swiftwater.KEY_VEHICLE_MODEL", sModel);
                    params.put("com.jalbevel.Swiftwater.KEY_VEHICLE_COLOR", sColor);
                    params.put("com.jalbevel.Swiftwater.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
                    params.put("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID", sPlanId);
                    params.put("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_NAME", sPlanName);
                    params.put("com.jalbevel.Swiftwater.KEY_DISCOUNTED_PLANS", sDiscountPlan);
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", true, params);
                }
            });
            // Visibility depends only on the cancellation date, so a row flagged "Y" without a
            // date still offers Change Plan.
            if((sCancelledDateTimeUTC != null) && (!("null".equals(sCancelledDateTimeUTC))))
                textView.setVisibility(View.GONE); // If the membership has been cancelled we should hide the Change Plan button...
            else
                textView.setVisibility(View.VISIBLE); // Otherwise, always show the Change Plan button to the user...
            textView.setText(changePlanText);

            // Only rows flagged "N" can be selected; taps on other rows do nothing. refreshView
            // then rebuilds every row so the highlight moves and the checkmark follows the new
            // selection.
            rowView.setOnClickListener(new View.OnClickListener() {
            	public void onClick(final View v) {
            		Log.i("INFO","Selected Vehicle ID [" + sVehicleId + "], Plan ID [" + sPlanId + "]");
                    if(sCancelled.equals("N")) {
                        selectedVehicleId = sVehicleId;
                        selectedPlanId = sPlanId;
                        selectedVehiclePlanId = sVehiclePlanId;
                        refreshView();
                	}
            	}
            });

            return rowView;
        }
    }

    /**
     * Holds one element of the response array as strings exactly as optString returned them,
     * including the "Y"/"N" flags and the timestamps, which the adapter parses only when it
     * displays them.
     */
    public class VehiclePlan {
        private String vehiclePlanId;
        private String vehicleId;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String licensePlateStateCode;
        private String planId;
        private String planName;
        private String discountPlan;
        private String cancelled;
        private String cancelledDateTimeUTC;
        private String nextBillingDateTimeUTC;
        private String nextMemberWashDateTime;

        /**
         * Argument order must match the field reads in refreshView; all fourteen values are
         * strings and none are checked here.
         */
        public VehiclePlan(String vehiclePlanId, String vehicleId, String make, String model, String color, String licensePlateNumber, String licensePlateStateCode, String planId, String planName, String discountPlan, String cancelled, String cancelledDateTimeUTC, String nextBillingDateTimeUTC, String nextMemberWashDateTime) {
            this.vehiclePlanId = vehiclePlanId;
            this.vehicleId = vehicleId;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.licensePlateStateCode = licensePlateStateCode;
            this.planId = planId;
            this.planName = planName;
            this.discountPlan = discountPlan;
            this.cancelled = cancelled;
            this.cancelledDateTimeUTC = cancelledDateTimeUTC;
            this.nextBillingDateTimeUTC = nextBillingDateTimeUTC;
            this.nextMemberWashDateTime = nextMemberWashDateTime;
        }

        public String getVehiclePlanId() {
            return vehiclePlanId;
        }

        public String getVehicleId() {
            return vehicleId;
        }

        public String getMake() {
            return make;
        }

        public String getModel() {
            return model;
        }

        public String getColor() {
            return color;
        }

        public String getLicensePlateNumber() {
            return licensePlateNumber;
        }

        public String getLicensePlateStateCode() {
            return licensePlateStateCode;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() { return planName; }

        public String getDiscountPlan() { return discountPlan; }

        /**
         * Compared against "N" and "Y" throughout the fragment; any other value counts as neither
         * active nor cancelled.
         */
        public String getCancelled() { return cancelled; }

        public String getCancelledDateTimeUTC() { return cancelledDateTimeUTC; }

        public String getNextBillingDateTimeUTC() { return nextBillingDateTimeUTC; }

        public String getNextMemberWashDateTime() { return nextMemberWashDateTime; }
    }
}
