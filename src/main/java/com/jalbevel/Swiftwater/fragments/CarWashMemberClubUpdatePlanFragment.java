/*
 * Shows the car wash membership plans fetched from a web service as a list of styled rows, lets
 * the user tap one to select it, and forwards the choice to the billing screen. onViewCreated
 * reads the vehicle details from the argument map, wires the back, continue and cancel buttons,
 * and starts getCarWashMemberPlans. That method issues a Volley GET whose response is stored in
 * jsonCarWashMembershipPlans; loadMembershipPlans then turns it into MembershipPlan objects behind
 * a MembershipPlanArrayAdapter, and refreshMembershipPlans redraws the rows and sets the Continue
 * button state. The selectedPlan fields are shared state: row clicks write them, getView reads
 * them to highlight a row, and refresh and Continue read them to enable and forward the choice.
 * The incoming KEY_SELECTED_PLAN_ID marks the current plan, and Continue stays disabled until a
 * different plan is tapped.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubUpdatePlanFragment extends Fragment {

    /**
     * Set on attach and cleared on detach; the response handler checks it for null to skip work
     * once the fragment is gone, and it is handed to the adapter for inflating rows.
     */
    Context context;
    TextView infoMessage;
    ListView listView;
    /**
     * Rebuilt in place by loadMembershipPlans; the same list instance backs every adapter created
     * there.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList();
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    /**
     * Raw plan array from the last successful response; loadMembershipPlans reads it, so it must
     * be assigned before that call.
     */
    JSONArray jsonCarWashMembershipPlans;
    /**
     * Stays null until the user taps a row; null means no choice on this screen, so getView falls
     * back to highlighting the current plan and refreshMembershipPlans keeps Continue disabled.
     * The three fields below are written together with this one.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanApplySalesTax = null;
    Button continueButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    /**
     * Either overload may be invoked depending on platform level; both funnel into one setter, so
     * the context is stored whichever runs, and running both just stores the same value twice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        // Retrieve input parameters (they will come in as a HashMap)
        HashMap parametersMap = (HashMap) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleMake = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_MAKE");
        String sVehicleModel = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_MODEL");
        String sVehicleColor = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_COLOR");
        String sLicensePlateNumber = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_LICENSE_PLATE_NUMBER");

        //*********************************** Top Navigation Bar **************************************

        // Back button
        ImageView backButton = view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // Returns to the summary screen without passing any parameter map.
                tabsActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        // Vehicle Description
        TextView vehicleDescriptionText = view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        String sVehicleDescription = "";
        // The plate is appended in parentheses only when present, e.g. "Ford", "Focus", "Blue"
        // with plate "" gives "Ford Focus Blue", and with plate "ABC123" gives "Ford Focus Blue
        // (ABC123)".
        if (sLicensePlateNumber.isEmpty())
            sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
        else
            sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
        vehicleDescriptionText.setText(sVehicleDescription);

        //**********************************************************************************************

        infoMessage = view.findViewById(R.id.text_car_wash_member_club_info_message);
        listView = view.findViewById(R.id.listview_membership_plans);

        // Initialize screen
        this.getCarWashMemberPlans();

        // Continue button
        continueButton = view.findViewById(R.id.button_update_plan_continue);
        continueButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The Continue button is only enabled once a plan other than the current one has
                // been tapped, so the four selected values are set here; they are added under
                // update keys and the map goes on to the Stripe billing screen.
                HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                parametersMap.put("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_ID", selectedPlanId);
                parametersMap.put("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                parametersMap.put("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);

                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, parametersMap);
            }
        });

        // Cancel Plan button - Note: depending on the configured method, it either launches an email to the business or opens the cancel plan screen
        String stylesEnableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
        if ((stylesEnableCancelMembership == null) || stylesEnableCancelMembership.isEmpty())
            stylesEnableCancelMembership = "N";

        int visibility = View.GONE;
        if (stylesEnableCancelMembership.equals("Y")) {
            visibility = View.VISIBLE;
        }

        String sCancelPlanCaption = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");
        Button cancelPlanButton = view.findViewById(R.id.button_cancel_plan);
        cancelPlanButton.setVisibility(visibility);
        cancelPlanButton.setText(sCancelPlanCaption);
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The method is read at click time from the app content; only the exact value
                // "email" opens an email, and anything else, including empty, goes to the cancel
                // plan screen.
                String sCancelMembershipMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");
                Log.i("INFO", "Cancel Membership Method [" + sCancelMembershipMethod + "]");

                if (!sCancelMembershipMethod.isEmpty() && sCancelMembershipMethod.equals("email"))
                {
                    // The business contact address from the app content becomes the single
                    // recipient of the email.
                    String sCarWashClubName = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

                    // Populate subject and message for Car Wash Club cancellation
                    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String sUserEmailAddress = prefs.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
                    String sUserPhoneNumber = prefs.getString("com.jalbevel.Swiftwater.KEY_USER_PHONE_NUMBER", "");
                    String sDefaultAppUserName = "App User";
                    // Falls back to "App User" only when no first name is stored; a stored empty
                    // string is used as is.
                    String sAppUserName = prefs.getString("com.jalbevel.Swiftwater.KEY_USER_FIRST_NAME", sDefaultAppUserName);
                    String sVehicleDescription = "";
                    if (sLicensePlateNumber.isEmpty())
                        sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
                    else
                        sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
                    // Uses the current plan passed in from the previous screen, not any plan
                    // tapped on this screen.
                    String sSelectedPlanName = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_NAME");
                    String sEmailSubject = "Cancellation Request from " + sAppUserName;
                    String sEmailMessage = "Please cancel my wash club membership which has the following information:<br /><br /><strong>Plan Name</strong>: " + sSelectedPlanName + "<br /><br /><strong>Vehicle</strong>: " + sVehicleDescription + "<br /><br /><strong>Email</strong>: " + sUserEmailAddress + "<br /><br /><strong>Phone Number</strong>: " + sUserPhoneNumber + "<br /><br />Thank you,<br />" + sAppUserName;
                    // When no phone number is stored, the message is rebuilt without the phone
                    // line.
                    if (sUserPhoneNumber.isEmpty())
                        sEmailMessage = "Please cancel my wash club membership which has the following information:<br /><br /><strong>Plan Name</strong>: " + sSelectedPlanName + "<br /><br /><strong>Vehicle</strong>: " + sVehicleDescription + "<br /><br /><strong>Email</strong>: " + sUserEmailAddress + "<br /><br />Thank you,<br />" + sAppUserName;

                    // ACTION_SEND wrapped in a chooser lets the user pick which app sends the
                    // prepared subject and body.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/email");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sCarWashClubName});
                    intent.putExtra(Intent.EXTRA_SUBJECT, sEmailSubject);

                    // For a rich text version
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sEmailMessage));
                    startActivity(Intent.createChooser(intent, "Send Email"));
                }
                else
                {
                    // Otherwise continue to the cancel plan screen
                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    tabsActivity.displayFragment("CarWashMemberClubCancelPlan", "", true, parametersMap);
                }
            }
        });

        TextView carWashMemberClubSelectPlanToolbarTitle =  view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);
        // Starts from the localized caption and is replaced by the styles override whenever that
        // override is non-empty.
        String sCarWashClubUpdatePlanCaption = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");
        String sWashClubUpdatePlanToolbarTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");
        if (!sWashClubUpdatePlanToolbarTitle.isEmpty())
            sCarWashClubUpdatePlanCaption = sWashClubUpdatePlanToolbarTitle;
        carWashMemberClubSelectPlanToolbarTitle.setText(sCarWashClubUpdatePlanCaption);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");
        super.onDetach();
        // Clearing the context lets a response still in flight see null and return without
        // touching the views.
        context = null;
    }

    //*****************************************************************************
    // Class:       MembershipPlan
    // Description: Plan object for each membership plan
    //*****************************************************************************

    public class MembershipPlan {
        /**
         * Every value is a string taken from the JSON via optString, so a missing key arrives as
         * empty text; colours are expected as text containing "rgb" that
         * AppManager.getColorWithRGB parses, and the price is kept as text for display.
         */
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        private String applySalesTax;

        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax) {
            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;
            this.planDescription = planDescription;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
            this.applySalesTax = applySalesTax;
        }

        public String getPlanId() {
            return planId;
        }
        public String getPlanName() {
            return planName;
        }
        public String getPlanMonthlyPrice() {
            return planMonthlyPrice;
        }
        public String getPlanDescription() {
            return planDescription;
        }
        public String getGradientTopColor() { return gradientTopColor; }
        public String getGradientBottomColor() { return gradientBottomColor; }
        public String getTextColor() { return textColor; }
        public String getApplySalesTax() {
            return applySalesTax;
        }
    }

    //*****************************************************************************
    // Class:       MembershipPlanArrayAdapter
    // Description: Array adapter for displaying rows of membership plan
    //*****************************************************************************

    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {

        /**
         * May be null when the fragment's context was null at load time; getView then inflates
         * through the host activity instead.
         */
        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the stored context when available, otherwise the fragment's activity, to obtain
            // an inflater.
            LayoutInflater inflater = (LayoutInflater) (this.context != null ? this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View rowView = inflater.inflate(this.resourceId, parent, false);

            // The final locals below are captured by this row's click listener, so each row
            // remembers its own plan values.
            MembershipPlan membershipPlan = values.get(position);
            final String sPlanId = membershipPlan.getPlanId();
            final String sPlanName = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            String sPlanDescription = membershipPlan.getPlanDescription();
            String sGradientTopColor = membershipPlan.getGradientTopColor();
            String sGradientBottomColor = membershipPlan.getGradientBottomColor();
            String sTextColor = membershipPlan.getTextColor();
            final String sApplySalesTax = membershipPlan.getApplySalesTax();

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            // Retrieve text color to use for fonts
            int iDefaultColor = Color.rgb(255, 255, 255);
            int textColor = iDefaultColor;
            if ((sTextColor != null) && !"null".equals(sTextColor) && (!sTextColor.isEmpty()) && (sTextColor.indexOf("rgb") >= 0))
            {
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            }

            // *** Car wash plan name ***
            TextView textPlanName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            textPlanName.setText(sPlanName);
            textPlanName.setTextColor(textColor);

            // *** Plan monthly cost ***
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            TextView textPlanMonthlyPrice = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
            // Only the ".00" text is removed, e.g. "25.00" shows as the currency symbol followed
            // by "25", while "25.50" is shown unchanged.
            textPlanMonthlyPrice.setText(currencySymbol + sPlanMonthlyPrice.replace(".00", ""));
            textPlanMonthlyPrice.setTextColor(textColor);

            // *** Per month heading ***
            String sCarWashClubPerMonthDefault = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_PER_MONTH");
            // A non-empty styles override replaces the localized per-month caption for every row.
            String sCarWashClubPerMonth = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubPerMonthText");
            if (sCarWashClubPerMonth.isEmpty())
                sCarWashClubPerMonth = sCarWashClubPerMonthDefault;
            TextView textPerMonth = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
            textPerMonth.setTextColor(textColor);
            textPerMonth.setText(sCarWashClubPerMonth);

            // *** Car wash plan description ***
            TextView textPlanDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            textPlanDescription.setText(sPlanDescription);
            textPlanDescription.setTextColor(textColor);

            // *** Car wash plan background ***
            Drawable planBackgroundDrawable = null;
            HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // This incoming ID must be non-null when nothing has been selected yet, since equals
            // is called on it below.
            String sNewPlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");
            boolean bHighlightPlan = false;
            // If nothing has been selected yet, then initialize with CURRENT plan ID coming from previous screen
            if ((selectedPlanId == null) && sNewPlanId.equals(sPlanId))
                bHighlightPlan = true;
            // If user has selected a plan on this screen, then use that SELECTED plan ID to highlight background
            else if ((selectedPlanId != null) && sPlanId.equals(selectedPlanId))
                bHighlightPlan = true;

            // Retrieve the background colors
            String sButtonEnabledColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            boolean bValidGradientTopColor = ((sGradientTopColor != null) && !"null".equals(sGradientTopColor) && (!sGradientTopColor.isEmpty()) && (sGradientTopColor.indexOf("rgb") >= 0));
            boolean bValidGradientBottomColor = ((sGradientBottomColor != null) && !"null".equals(sGradientBottomColor) && (!sGradientBottomColor.isEmpty()) && (sGradientBottomColor.indexOf("rgb") >= 0));
            if (bValidGradientTopColor && bValidGradientBottomColor) {

                int[] gradientColors = {AppManager.getInstance().getColorWithRGB(sGradientTopColor), AppManager.getInstance().getColorWithRGB(sGradientBottomColor)};
                GradientDrawable planBackgroundDrawableAsGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                // 8 dp corners are converted to pixels so the rounding looks the same on every
                // screen density.
                float fCornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
                planBackgroundDrawableAsGradient.setCornerRadius(fCornerRadius);
                planBackgroundDrawableAsGradient.setShape(GradientDrawable.RECTANGLE);

                // If the plan is HIGHLIGHTED, add an outline to the gradient drawable
                if (bHighlightPlan) {
                    // A 5 dp black stroke marks the highlighted plan.
                    int pixels = AppManager.getInstance().getPixelValueFromDpValue(5);
                    planBackgroundDrawableAsGradient.setStroke(pixels, Color.rgb(0, 0, 0));
                }

                planBackgroundDrawable = planBackgroundDrawableAsGradient;
            }
            // Default to button background color as a fallback
            else if ((!sButtonEnabledColor.isEmpty()) && (sButtonEnabledColor.indexOf("rgb") >= 0)) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(sButtonEnabledColor);
                GradientDrawable planBackgroundDrawableAsGradient = new GradientDrawable();
                float fCornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
                planBackgroundDrawableAsGradient.setCornerRadius(fCornerRadius);
                planBackgroundDrawableAsGradient.setShape(GradientDrawable.RECTANGLE);
                planBackgroundDrawableAsGradient.setColor(buttonColor);
                planBackgroundDrawable = planBackgroundDrawableAsGradient;
            }
            // Default to XML drawable as a fallback
            else {
                // Reached when neither the plan colours nor the styles button colour is usable.
                planBackgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }
            rowView.setBackground(planBackgroundDrawable);

            // Attach listener on row click
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");

                    // Highlight the plan ID
                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;
                    selectedPlanApplySalesTax = sApplySalesTax;

                    // Refresh and redraw UI
                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }

    //*****************************************************************************
    // Function:    loadMembershipPlans()
    // Description: Builds the membership plans list from the web service response
    //*****************************************************************************

    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Retrieve membership plans
        membershipPlans.clear();
        for (int i = 0; i < this.jsonCarWashMembershipPlans.length(); i++) {
            // optJSONObject gives null for an entry that is not an object, and the optString calls
            // then need a real object.
            JSONObject jsonCarWashService = this.jsonCarWashMembershipPlans.optJSONObject(i);
            String planId = jsonCarWashService.optString("planId");
            String planName = jsonCarWashService.optString("planName");
            String sMonthlyPrice = jsonCarWashService.optString("planMonthlyPrice");
            String planDescription = jsonCarWashService.optString("planDescription");
            String gradientTopColor = jsonCarWashService.optString("gradientTopColor");
            String gradientBottomColor = jsonCarWashService.optString("gradientBottomColor");
            String textColor = jsonCarWashService.optString("textColor");
            String sApplySalesTax = jsonCarWashService.optString("applySalesTax");
            MembershipPlan membershipPlan = new MembershipPlan(planId, planName, sMonthlyPrice, planDescription, gradientTopColor, gradientBottomColor, textColor, sApplySalesTax);
            membershipPlans.add(membershipPlan);
        }

        // Remember list item position
        int listPosition = listView.getFirstVisiblePosition();
        View itemView = listView.getChildAt(0);
        int topOffset = (itemView == null) ? 0 : itemView.getTop() - listView.getPaddingTop();

        // Create an ArrayAdapter for the plans listview
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(this.context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Restore list item position
        listView.setSelectionFromTop(listPosition, topOffset);

        // The response handler has just made the list visible, so an empty result hides it again
        // and shows the message instead.
        if ( membershipPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Refreshes straight away so the Continue button gets its state for the newly loaded
        // plans.
        this.refreshMembershipPlans();
    }

    /**
     * Requires membershipPlanArrayAdapter and continueButton to be set; it runs after each load
     * and on each row tap.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        // Refresh listview
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Check to see if current selected plan is the same one from previous screen
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sNewPlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");
        // Continue is enabled only when a plan was tapped on this screen and it differs from the
        // incoming current plan; e.g. current "P2" and tapped "P2" stays disabled, while tapped
        // "P3" enables it.
        boolean bEnableContinueButton = ((selectedPlanId != null) && !selectedPlanId.equals(sNewPlanId));

        // Update continue button
        Drawable planBackgroundDrawable;
        boolean bEnabledValue = false;
        // Default to the disabled button image
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            planBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        else
            planBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (bEnableContinueButton) {
            bEnabledValue = true;
            // Default to the enabled button image if gradient colors are not available
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                planBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            else
                planBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Try and retrieve gradient colors defined in the app styles
            String sButtonEnabledColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String sButtonEnabledColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            boolean bValidTopLeftColor = ((sButtonEnabledColorTopLeft != null) && !"null".equals(sButtonEnabledColorTopLeft) && (!sButtonEnabledColorTopLeft.isEmpty()) && (sButtonEnabledColorTopLeft.indexOf("rgb") >= 0));
            boolean bValidBottomRightColor = ((sButtonEnabledColorBottomRight != null) && !"null".equals(sButtonEnabledColorBottomRight) && (!sButtonEnabledColorBottomRight.isEmpty()) && (sButtonEnabledColorBottomRight.indexOf("rgb") >= 0));
            if (bValidTopLeftColor && bValidBottomRightColor) {

                int [] gradientColors = { AppManager.getInstance().getColorWithRGB(sButtonEnabledColorTopLeft), AppManager.getInstance().getColorWithRGB(sButtonEnabledColorBottomRight) };
                GradientDrawable planBackgroundDrawableAsGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                float fCornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
                planBackgroundDrawableAsGradient.setCornerRadius(fCornerRadius);
                planBackgroundDrawableAsGradient.setShape(GradientDrawable.RECTANGLE);
                planBackgroundDrawable = planBackgroundDrawableAsGradient;
            }
        }
        // The enabled state and the background are always updated together, so the look matches
        // whether the button accepts clicks.
        continueButton.setEnabled(bEnabledValue);
        continueButton.setBackground(planBackgroundDrawable);
    }

    private void getCarWashMemberPlans() {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        // Default values to return to caller
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Retrieve the location ID and user email
        AppManager appManager = AppManager.getInstance();
        SharedPreferences prefs = appManager.getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing location ID or email becomes empty text, which is still sent as an empty query
        // value.
        String sLocationId = prefs.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        String sEmail = prefs.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The discount value comes from the argument map and is passed along to the service as the
        // discount parameter.
        String sDiscountedPlans = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_DISCOUNTED_PLANS");

        final String PRODUCTION_BACKEND = "https://www.mobile-backend.example";
        final String JSON_WEB_SERVICE_URL = PRODUCTION_BACKEND + "/ws/mobile/getcarwashmemberplans.php?appid=%s&locationid=%s&email=%s&discount=%s";
        // The four %s slots are filled in order with the app ID and the URL-encoded location,
        // email and discount values.
        final String requestUrl = String.format(JSON_WEB_SERVICE_URL, AppManager.getInstance().getAppId(), Uri.encode(sLocationId), Uri.encode(sEmail), Uri.encode(sDiscountedPlans));

        // Make the HTTP request for data response
        final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                (Request.Method.GET, requestUrl, null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");

                        // The plans can arrive after the fragment detaches, when onDetach has
                        // cleared the stored context; a screen that has gone shows nothing.
                        if (context == null) {
                            return;
                        }

                        // Display plans in ListView
                        jsonCarWashMembershipPlans =  response;

                        listView.setVisibility(View.VISIBLE);
                        infoMessage.setVisibility(View.GONE);

                        loadMembershipPlans();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");

                        // Manual handling of ERROR state
                        infoMessage.setText("Error Retrieving\nCar Wash Services");
                    }
                });

        // Don't cache the HTTP request
        jsonArrayRequest.setShouldCache(false);

        // Access the RequestQueue through our singleton class.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "]");
    }
}
