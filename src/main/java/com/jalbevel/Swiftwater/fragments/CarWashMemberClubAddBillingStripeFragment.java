/*
 * Drives the billing step of a membership sign-up: it shows the chosen plan's price (plus any
 * sales tax), the vehicle, optional referral and coupon codes and a payment card, then subscribes
 * the user. The card comes from the Stripe card widget, from AppManager.creditDebitCard, or else
 * from the Stripe customer object requested in onStart, whose broadcast makes the inner receiver
 * call refreshView. refreshView recomputes every label and whether Register is enabled, and may
 * start a ZIP-based sales-tax lookup or open a ZIP prompt. Register runs registerButtonPressed,
 * then processRegistration, an optional processCouponCode, processSubscription, subscribeCustomer
 * and, on success, processSuccessfulPayment, which fires the save, referral and tag calls. Fields
 * such as couponCodeValue, sTransactionId and the sales-tax strings carry state between these
 * asynchronous steps.
 */
package com.jalbevel.Swiftwater.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.jalbevel.Swiftwater.R;
import com.jalbevel.Swiftwater.activities.BaseActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method reads its inputs from the Serializable HashMap stored under BUNDLE_PARAMETERS_MAP
 * in the fragment arguments, so the fragment must be created with that bundle; plan id, name,
 * monthly price, sales-tax flag and vehicle keys are looked up there on each use rather than
 * cached in fields.
 */
public class CarWashMemberClubAddBillingStripeFragment extends Fragment {

    /**
     * Host context stored by onAttachToContext and cleared in onDetach; the AlertDialog builders,
     * the Stripe client and the keyboard service all take it, so those paths expect the fragment
     * to be attached.
     */
    Context context;

    /**
     * Receiver created fresh in each onStart and unregistered in onStop, so customer updates reach
     * this fragment only between those two calls.
     */
    BroadcastReceiver broadcastReceiver;

    FrameLayout frameLayout;

    /**
     * The view fields below are looked up only in the main branch of onViewCreated, taken when a
     * vehicle id is present or the skip-vehicle style is Y; refreshView and the click handlers
     * read them afterwards.
     */
    TextView vehicleDescription;
    ImageView selectVehicleButton;
    TextView planMonthlyPrice;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    TextView couponCode;
    ImageView enterCouponCodeButton;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    /**
     * Stripe card widget; getCard() returns a Card only when number, expiry and CVC are complete
     * and valid, otherwise null, and that null check is how every method here tells whether a card
     * was typed.
     */
    CardInputWidget stripeCardInputWidget;
    /**
     * Text-only button that closes the card panel; its label and color track whether the widget
     * currently yields a complete card.
     */
    TextView stripeCardInputCompleteButton;
    Button registerButton;

    /**
     * Referral code accepted by the validation service; stays null until validateReferralCode
     * succeeds, and when set it is shown in white and redeemed by processReferralCode after
     * payment.
     */
    String referralCodeValue = null;
    /**
     * Coupon accepted by validateCouponCode, either typed or auto-applied; null means no coupon,
     * which allows the reminder dialog, skips processCouponCode and sends an empty couponcode with
     * the order details.
     */
    String couponCodeValue = null;
    /**
     * Set from the processCouponCode reply; once true, a later registration attempt after a failed
     * payment goes straight to processSubscription instead of redeeming the coupon again.
     */
    boolean couponCodeSuccessfullyProcessed = false;
    /**
     * True while the auto-applied coupon from app content is being validated, so a rejection from
     * the service is not shown to the user; every reply path of that request resets it.
     */
    boolean checkingCouponCodeAutoApply = false;
    /**
     * Regenerated for every processRegistration call and sent with the coupon, subscription,
     * order-detail and vehicle-plan requests, so all calls belonging to one attempt share the same
     * id.
     */
    String sTransactionId = "";
    /**
     * Makes the missing-coupon reminder appear at most once per fragment instance; the dialog's No
     * button relies on it to continue past the reminder.
     */
    boolean couponReminderDisplayed = false;
    /**
     * Becomes true after a successful ZIP lookup; while false on a taxed plan with a saved ZIP,
     * refreshView keeps Register disabled and queries the tax again.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Sales-tax rate and amount as strings returned by the ZIP lookup; both stay empty until then
     * and are forwarded unchanged to the subscription, coupon, order and vehicle-plan calls.
     */
    String sSalesTaxRate = "";
    String sSalesTaxAmount = "";

    /**
     * Set by the card widget's Done button; the next refreshView on a taxed plan then asks for the
     * ZIP again even if one is saved, and clears this flag.
     */
    boolean defaultSourceUpdated = false;

    /**
     * The Context and Activity overloads both forward to onAttachToContext so the context field is
     * filled whichever variant the platform level calls; if both are called, the same host is
     * simply stored twice.
     */
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreate...");

    }

    /**
     * Inflates the billing layout without attaching it, since the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_stripe, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onViewCreated...");

        // Get Parameters Map from Activity
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get Parameters Map from HashMap
        String sSelectedPlanName = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_NAME");
        // An empty or missing vehicle id, with the skip style off, sends the user to vehicle
        // selection instead of building this screen.
        String sVehicleId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");

        ImageView titleBackButton = view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
        // Going back reopens plan selection with the same parameters map, so the plan and vehicle
        // chosen so far travel back with it.
        titleBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed BACK");

                // Play Click Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);

            }
        });

        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
        String skipWashClubVehicleInformation = styles.optString("skipWashClubVehicleInformationView");
        // Only the exact value Y turns on skip mode; an absent key yields an empty string from
        // optString and leaves it off.
        boolean skipWashClubVehicleInformationView = (!skipWashClubVehicleInformation.isEmpty() && skipWashClubVehicleInformation.equals("Y")) ? true : false;

        // The else branch wires no views and never calls refreshView; it only hands control to the
        // vehicle list.
        if ((sVehicleId != null && !sVehicleId.isEmpty()) || skipWashClubVehicleInformationView) {

            vehicleDescription = view.findViewById(R.id.text_car_wash_membership_vehicle_description);
            vehicleDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            selectVehicleButton = view.findViewById(R.id.img_select_vehicle);
            // Tints the chevron icon white; each row's action icon below gets the same tint, and
            // both the text and the icon of a row call the same handler.
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            TextView planName = view.findViewById(R.id.text_car_wash_membership_plan_name);
            planName.setText(sSelectedPlanName);

            planMonthlyPrice = view.findViewById(R.id.text_car_wash_membership_plan_amount);

            referralCode = view.findViewById(R.id.text_referral_code_value);
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            enterReferralCodeButton = view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            couponCode = view.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            enterCouponCodeButton = view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            // The coupon to apply automatically comes from the coupons object of app content; an
            // empty value skips the auto-apply check entirely.
            String couponCodeAutoApply = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplyMember");
            if (!couponCodeAutoApply.isEmpty()) {

                Log.i("INFO", "Member Wash Coupon Code Auto Apply Validation Check for [" + couponCodeAutoApply + "]");

                // Validate Member Wash Coupon Code
                validateCouponCode(couponCodeAutoApply);
                // Volley posts replies to the main thread after this method returns, so setting
                // the flag just after queuing the request still happens before the response
                // handler reads it.
                checkingCouponCodeAutoApply = true;

            }

            cardName = view.findViewById(R.id.text_car_wash_membership_payment_method);
            cardName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });

            selectPaymentMethodButton = view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });

            // The card panel starts hidden; tapping the payment row or its icon flips it through
            // toggleStripeCardInputContainer.
            stripeCardInputWidgetContainer = view.findViewById(R.id.stripe_card_input_widget_container);
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            stripeCardInputWidget = view.findViewById(R.id.card_input_widget);
            // Each focus change and each completed number, expiry or CVC field re-evaluates the
            // Done label, so it switches to Save Card as soon as getCard() yields a card.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                @Override
                public void onFocusChange(String focusField) {
                    Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCardComplete() {
                    Log.i("INFO", "Stripe Card Number Complete");
                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onExpirationComplete() {
                    Log.i("INFO", "Stripe Expiration Date Complete");
                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCvcComplete() {
                    Log.i("INFO", "Stripe CVC Complete");
                    updateStripeCardInputCompleteButton();
                }
            });

            stripeCardInputCompleteButton = view.findViewById(R.id.text_stripe_card_widget_done);
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed DONE for Payment Method");

                    // Close Keyboard
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only when some view has focus, because the window
                    // token is taken from that focused view.
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }

                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    // The widget card is copied to AppManager only when no card is stored there
                    // yet, so an earlier stored card is kept; refreshView and processSubscription
                    // still prefer the widget's own card while it is valid.
                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }

                    // Refresh View
                    defaultSourceUpdated = true;
                    // Marking the source as updated makes this refresh prompt for the ZIP on a
                    // taxed plan, so tax is looked up again after the card changes.
                    refreshView();

                }
            });
            // Sets the initial label: the widget is empty, getCard() is null, so it reads Cancel
            // in grey.
            updateStripeCardInputCompleteButton();

            registerButton = view.findViewById(R.id.button_car_wash_member_club_register);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REGISTER");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    registerButtonPressed();
                }
            });

            // Get Screen Text Views
            TextView titleTextView = view.findViewById(R.id.top_toolbar_car_wash_member_club_add_billing_title);
            TextView paymentOverviewTextView = view.findViewById(R.id.text_car_wash_member_club_payment_overview);
            TextView cardTitleTextView = view.findViewById(R.id.text_car_wash_membership_card_title);
            TextView vehicleTitleTextView = view.findViewById(R.id.text_car_wash_membership_vehicle_title);
            TextView planTitleTextView = view.findViewById(R.id.text_car_wash_membership_plan_title);
            TextView totalTitleTextView = view.findViewById(R.id.text_car_wash_membership_plan_total_title);
            TextView referralCodeTitleTextView = view.findViewById(R.id.text_referral_code_title);
            TextView couponCodeTitleTextView = view.findViewById(R.id.text_coupon_code_title);

            // Localize Text Strings
            String paymentOverviewText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW");
            String washClubAddBillingOverview = styles.optString("washClubAddBillingOverview");
            // A non-empty washClubAddBillingOverview style replaces the localized overview text.
            paymentOverviewText = (!washClubAddBillingOverview.isEmpty()) ? washClubAddBillingOverview : paymentOverviewText;

            // Set Text Strings
            titleTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE"));
            paymentOverviewTextView.setText(paymentOverviewText);
            cardTitleTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD"));
            vehicleTitleTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE"));
            planTitleTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN"));
            totalTitleTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL"));
            referralCodeTitleTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE"));
            couponCodeTitleTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE"));

            // Get Hide Wash Club Referral Code Input Style
            String hideWashClubReferralCodeInput = styles.optString("hideWashClubReferralCodeInput");
            // Only the exact value Y hides the whole referral row, including both of its tap
            // targets.
            if (hideWashClubReferralCodeInput.equals("Y")) {

                RelativeLayout referralCodeRowLayout = view.findViewById(R.id.referral_code_row);
                referralCodeRowLayout.setVisibility(View.GONE);

            }

            // First render after wiring; the Stripe customer is requested later in onStart, so a
            // stored card may appear only after the broadcast-triggered refresh.
            refreshView();

        } else {

            // Without a vehicle the fragment navigates straight to the vehicle list, recording
            // this screen's id under the pre-vehicles key in the parameters map.
            selectVehicleButtonPressed();

        }

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStart...");

        super.onStart();

        // Setup Broadcast Receiver For Updates
        IntentFilter intentFilter = new IntentFilter();
        // Only the customer-received action is subscribed, so the receiver reacts to nothing else.
        intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        broadcastReceiver = new CarWashMemberClubAddBillingStripeFragmentReceiver(this);
        // Registering before asking BaseActivity for the customer lets a customer-received
        // broadcast that follows the request reach this receiver.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Get Stripe Customer
        ((BaseActivity)getActivity()).stripeGetCustomer();

    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStop...");

        // Removes the receiver registered in onStart; each start and stop cycle pairs one
        // registration with one removal.
        super.onStop();

        // Un-Register the Broadcast Receiver
        getActivity().unregisterReceiver(broadcastReceiver);

    }

    public void onDetach () {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onDetach...");

        super.onDetach();

        context = null;

    }

    /**
     * Refreshes the screen when the Stripe customer arrives, which is how a stored default card's
     * brand and last four digits appear on the payment row.
     */
    public class CarWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashMemberClubAddBillingStripeFragment fragment = null;

        public CarWashMemberClubAddBillingStripeFragmentReceiver(CarWashMemberClubAddBillingStripeFragment fragment) {

            this.fragment = fragment;

        }

        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {

                // Refresh View
                fragment.refreshView();

            }

        }

    }

    /**
     * Recomputes the whole dynamic state from the parameters map, the fields, the card sources in
     * AppManager and the styles, then applies text, enabled state and background to Register. It
     * runs after every change of card, coupon, referral, tax or customer, and as a side effect may
     * queue a ZIP tax lookup or open the ZIP dialog.
     */
    private void refreshView() {

        Log.i("", "Refresh View...");

        // Get Parameters Map from Activity
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get Parameters Map from HashMap
        String sVehicleId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");
        String sVehicleDescription = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_DESCRIPTION");
        String sSelectedPlanMonthlyPrice = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String sSelectedPlanApplySalesTax = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_APPLY_SALES_TAX");
        String sSelectedPlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");

        // Get Styles from App Content
        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
        String carWashMembershipActionButtonColor = styles.optString("carWashMembershipActionButtonColor");

        // Get ZIP Code from Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        // An empty string means no ZIP has been saved yet; processBillingZipCode writes it only
        // after a successful lookup.
        String sBillingZipCode = preferences.getString("com.jalbevel.Swiftwater.KEY_BILLING_ZIP_CODE", "");

        // Set Default Background Drawable
        Drawable backgroundDrawable = null;
        // getDrawable(int) is used below API 21 because the overload taking a theme exists only
        // from 21; the same split repeats wherever a drawable is loaded.
        if(Build.VERSION.SDK_INT < 21) {
            backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Initialize Text Properties
        String cardDescription;
        // Yellow marks a value the user still has to supply and white a value that is set; the
        // vehicle, coupon and referral labels follow the same convention.
        int cardDescriptionColor = Color.rgb(255, 255, 0);

        // Register Button Is Enabled Only When a Card Is Available
        boolean enabled = false;

        String perMonth = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_PER_MONTH");

        // Set Plan Monthly Price Text
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // Example: symbol $ and price 29.00 give $29 followed by the localized per-month text;
        // 29.50 stays 29.50 because only .00 is removed. If the tax lookup returned 2.03, (+ $2.03
        // Sales Tax) is appended; an amount of 0.00 or no lookup leaves it off.
        String sPlanMonthlyPriceText = currencySymbol + sSelectedPlanMonthlyPrice.replace(".00", "") + " " + perMonth;
        if (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0) {
            sPlanMonthlyPriceText = sPlanMonthlyPriceText.concat(" (+ " + currencySymbol + sSalesTaxAmount + " Sales Tax)");
        }
        planMonthlyPrice.setText(sPlanMonthlyPriceText);

        // Set Card Text
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) { // No Card Entered

            // Check Stripe Customers for stored card
            if (AppManager.getInstance().stripeCustomer != null) {

                // Get Stripe Customer Default Source ID
                String sStripeCustomerDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                // Make Sure Stripe Customer Has a Source
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
                        AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                    // Loop Through Stripe Customer Sources
                    JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    // Initialize Card Properties
                    String sCardBrand = null;
                    String sCardLast4 = null;

                    // With no typed or stored card, the customer's sources are walked and brand
                    // and last four are taken from each in turn, stopping at the source whose id
                    // equals default_source. Example: sources A, B, C with default B stop at B;
                    // with an empty or unmatched default the loop ends on C, matching the
                    // last-source fallback in processSubscription.
                    for (int i = 0; i < sources.length(); i++) {

                        // Get Card Properties
                        JSONObject card = sources.optJSONObject(i);

                        sCardBrand = card.optString("brand");
                        sCardLast4 = card.optString("last4");

                        String sCardId = card.optString("id");

                        if (sCardId != null && sCardId.equals(sStripeCustomerDefaultSource)) {

                            break;

                        }

                    }

                    // optString never returns null, so both values are non-null exactly when the
                    // array had at least one entry; an empty array falls through to the
                    // select-a-card prompt.
                    if (sCardBrand != null && sCardLast4 != null) {

                        // Example: brand Visa and last4 4242 give Visa (**** 4242).
                        cardDescription = sCardBrand + " (**** " + sCardLast4 + ")";

                        if(Build.VERSION.SDK_INT < 21) {
                            backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        } else {
                            backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        }

                        // Get Button Enabled Background Colors
                        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
                        // A two-color gradient is used only when both style values are non-empty,
                        // not the literal text null, and contain rgb; otherwise a single color or
                        // the enabled drawable resource is used.
                        boolean bUseRgbColorsGradient = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty()) && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0 &&
                                (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty()) && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0;

                        // Check for Background Gradient Colors
                        if (bUseRgbColorsGradient) {

                            // Process Enabled Button Drawable
                            int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                            // Colors run from the first value at the top to the second at the
                            // bottom, with 8 dp corners converted to pixels by AppManager.
                            GradientDrawable enabledButtonDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                            enabledButtonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            enabledButtonDrawable.setShape(GradientDrawable.RECTANGLE);

                            // Set Enabled Button Background
                            backgroundDrawable = enabledButtonDrawable;

                        } else {

                            // Check for Background Color
                            if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {

                                // Without a gradient, a carWashMembershipActionButtonColor
                                // containing rgb fills the rounded button; if that style is also
                                // absent, the enabled drawable resource loaded above is kept.
                                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

                                // Process Enabled Button Drawable
                                GradientDrawable enabledButtonDrawable = new GradientDrawable();
                                enabledButtonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                enabledButtonDrawable.setShape(GradientDrawable.RECTANGLE);
                                enabledButtonDrawable.setColor(color);

                                // Set Enabled Button Background
                                backgroundDrawable = enabledButtonDrawable;

                            }

                        }

                        // A stored card enables Register here, but the vehicle and sales-tax
                        // checks further down may turn it off again.
                        cardDescriptionColor = Color.rgb(255, 255, 255);
                        enabled = true;
                    } else {

                        // The sources array exists but holds no entries.
                        cardDescription = "Please select a card";

                    }

                } else {

                    // The customer has no sources object or no data array inside it.
                    cardDescription = "Please select a card";

                }

            } else {

                // No customer loaded yet; the broadcast-driven refresh can replace this text once
                // it arrives.
                cardDescription = "Please select a card";

            }

        } else { // Card Entered

            // A typed card wins over the stored AppManager card for the label, the same order
            // processSubscription uses when creating the token.
            cardDescription = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";

            if(Build.VERSION.SDK_INT < 21) {
                backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Get Button Enabled Background Colors
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // Same styling rules as the stored-card branch, applied here for a typed or stored
            // AppManager card.
            boolean bUseRgbColorsGradient = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty()) && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0 &&
                    (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty()) && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0;

            // Check for Background Gradient Colors
            if (bUseRgbColorsGradient) {

                // Process Enabled Button Drawable
                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                GradientDrawable enabledButtonDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                enabledButtonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                enabledButtonDrawable.setShape(GradientDrawable.RECTANGLE);

                // Set Enabled Button Background
                backgroundDrawable = enabledButtonDrawable;

            } else {

                // Check for Background Color
                if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {

                    int color = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

                    // Process Enabled Button Drawable
                    GradientDrawable enabledButtonDrawable = new GradientDrawable();
                    enabledButtonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    enabledButtonDrawable.setShape(GradientDrawable.RECTANGLE);
                    enabledButtonDrawable.setColor(color);

                    // Set Enabled Button Background
                    backgroundDrawable = enabledButtonDrawable;

                }

            }

            // A typed or stored card enables Register before the vehicle and tax checks run.
            cardDescriptionColor = Color.rgb(255, 255, 255);
            enabled = true;

        }

        cardName.setText(cardDescription);
        cardName.setTextColor(cardDescriptionColor);

        // Get Skip Wash Club Vehicle Information View Style
        boolean skipWashClubVehicleInformationView = false;
        String skipWashClubVehicleInformation = styles.optString("skipWashClubVehicleInformationView");
        // Skip mode is recomputed here rather than kept in a field; it hides the vehicle chevron
        // and replaces the vehicle label with a fixed name.
        if (!skipWashClubVehicleInformation.isEmpty() && skipWashClubVehicleInformation.equals("Y")) {

            skipWashClubVehicleInformationView = true;

        }

        // Set Vehicle Description Text
        String sVehicleDescriptionText = "";
        int vehicleDescriptionTextColor;
        if (skipWashClubVehicleInformationView) {

            // Set White Text
            vehicleDescriptionTextColor = Color.rgb(255, 255, 255);

            // Set Default Vehicle Name
            sVehicleDescriptionText = "My Member Vehicle";

        } else {

            // A missing description prompts with the localized select-vehicle text in yellow; a
            // present one is shown in white.
            if (sVehicleDescription == null) {

                // Set Yellow Text
                sVehicleDescriptionText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE");
                vehicleDescriptionTextColor = Color.rgb(255, 255, 0);

            } else {

                // Set White Text
                sVehicleDescriptionText = sVehicleDescription;
                vehicleDescriptionTextColor = Color.rgb(255, 255, 255);

            }

        }

        // In skip mode the chevron is hidden below, but the label keeps its click handler, which
        // then does nothing because selectVehicleButtonPressed checks the same skip style.
        vehicleDescription.setText(sVehicleDescriptionText);
        vehicleDescription.setTextColor(vehicleDescriptionTextColor);

        // Determine if Select Vehicle Button Should Be Visible
        int selectVehicleButtonVisibility = (skipWashClubVehicleInformationView) ? View.GONE : View.VISIBLE;

        // Update Select Vehicle Button Visibility
        selectVehicleButton.setVisibility(selectVehicleButtonVisibility);

        // Determine Coupon Code Display Value and Text Color
        String enterToSaveText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
        // Coupon and referral rows show the accepted code in white, or the localized enter-to-save
        // prompt in yellow while none is accepted.
        String sCouponCodeDisplayValue = (couponCodeValue != null) ? couponCodeValue : enterToSaveText;
        int couponCodeTextColor = (couponCodeValue != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);
        couponCode.setText(sCouponCodeDisplayValue);
        couponCode.setTextColor(couponCodeTextColor);

        // Determine Referral Code Display Value and Text Color
        String sReferralCodeDisplayValue = (referralCodeValue != null) ? referralCodeValue : enterToSaveText;
        int referralCodeTextColor = (referralCodeValue != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);
        referralCode.setText(sReferralCodeDisplayValue);
        referralCode.setTextColor(referralCodeTextColor);

        // Check for Selected Vehicle
        if ((sVehicleId == null || sVehicleId.isEmpty()) && !skipWashClubVehicleInformationView) {

            // Disable Register Button
            enabled = false;

            // Set Disabled Background Drawable
            if(Build.VERSION.SDK_INT < 21) {
                // With no vehicle id and skip mode off, Register is disabled and given the
                // disabled background whatever the card state.
                backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            } else {
                backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }

        }

        // Check for Billing Card On File
        boolean billingCardAvailable = false;
        // A loaded Stripe customer counts as a card source even if it has no sources, so the tax
        // step can start before any card is shown.
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {

            billingCardAvailable = true;

        } else if (AppManager.getInstance().stripeCustomer != null) {

            billingCardAvailable = true;

        }

        // Tax is handled only for plans whose apply-sales-tax parameter is exactly Y, and only
        // once some card source exists.
        if (sSelectedPlanApplySalesTax.equals("Y") && billingCardAvailable) { // Sales Tax Enabled

            // Check for Saved ZIP Code
            if (!sBillingZipCode.isEmpty() && !defaultSourceUpdated) { // ZIP Code Found

                // With a saved ZIP and no fresh card, a finished lookup leaves the enabled state
                // computed above; otherwise Register stays disabled and the saved ZIP is sent, and
                // every refresh before the reply queues another lookup. The reply's refreshView
                // then finds the calculation complete.
                if (salesTaxCalculationComplete) { // Plan Sales Tax Calculation Complete

                } else { // Plan Sales Tax Calculation Not Complete

                    // Disable Register Button
                    enabled = false;

                    // Set Disabled Background Drawable
                    if(Build.VERSION.SDK_INT < 21) {
                        backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                    } else {
                        backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    }

                    // Process Saved ZIP Code
                    processBillingZipCode(sBillingZipCode, sSelectedPlanId, "");

                }

            } else { // ZIP Code Not Found or Card Just Updated

                // Disable Register Button
                enabled = false;
                // Without a saved ZIP, or right after the card widget's Done, the flag is cleared
                // so a later refresh with a saved ZIP goes back to the lookup path, and the ZIP
                // dialog asks for a code.
                defaultSourceUpdated = false;

                // Set Disabled Background Drawable
                if(Build.VERSION.SDK_INT < 21) {
                    backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                } else {
                    backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }

                // Prompt User to Input ZIP Code
                displayZipCodeEntryDialog(sSelectedPlanId, "");

            }

        }

        String registerButtonText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER");
        // Resetting the label on every refresh replaces the Processing text set by
        // processRegistration, for example after a failed payment calls refreshView.
        registerButton.setText(registerButtonText);

        // Set Button Properties
        registerButton.setEnabled(enabled);
        // Enabled state and background are applied together at the end, so whichever branch last
        // set them decides the result.
        registerButton.setBackground(backgroundDrawable);

    }

    /**
     * Runs the optional pre-registration dialogs in order, first the coupon reminder and then the
     * terms dialog, and starts processRegistration directly only when neither is shown.
     */
    private void registerButtonPressed() {

        Log.i("INFO", "Register Button Pressed");

        boolean couponReminderEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderEnabled").equals("Y");
        // The reminder needs the style Y, no earlier display and no accepted coupon; an empty
        // message skips it silently.
        if (couponReminderEnabled && !couponReminderDisplayed && couponCodeValue == null) {

            // Get Coupon Reminder Message
            String couponReminderMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderMessage");
            if (!couponReminderMessage.isEmpty()) {

                Log.i("INFO", "Coupon Reminder Message [" + couponReminderMessage + "]");

                // Remind User About Missing Coupon Code
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Missing Coupon Code");
                alertDialog.setMessage(couponReminderMessage);
                // No means continue without a coupon: the method re-enters itself, and because
                // couponReminderDisplayed is already true it proceeds to the terms check.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        registerButtonPressed();

                    }
                });
                // Yes only closes the dialog so the user can enter a coupon; Register stays
                // enabled.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });
                alertDialog.show();

                // Set after show, so the reminder never repeats for this fragment whichever button
                // is chosen.
                couponReminderDisplayed = true;

                return;

            }

        }

        boolean washClubTermsConditionsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsEnabled").equals("Y");
        // When terms are enabled and their text is non-empty, registration starts only from the
        // dialog's accept button; an empty text falls through to processRegistration.
        if (washClubTermsConditionsEnabled) {

            // Get Wash Club Terms Conditions Text
            String washClubTermsConditionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsText");
            if (!washClubTermsConditionsText.isEmpty()) {

                Log.i("INFO", "Wash Club Terms Conditions Text [" + washClubTermsConditionsText + "]");

                // Display Terms Conditions Dialog
                displayTermsConditionsDialog(washClubTermsConditionsText);

                return;

            }

        }

        // Process Registration
        processRegistration();

    }

    /**
     * Locks Register, creates the attempt's transaction id and redeems a pending coupon before
     * subscribing; processCouponCode calls processSubscription on every outcome, so a coupon
     * failure never stops the payment.
     */
    private void processRegistration() {

        Log.i("INFO", "Process Registration");

        // Disable View Object(s)
        String processingText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_PROCESSING");
        // Disabling here keeps a second tap from starting another attempt while requests are in
        // flight; refreshView later restores the label and state on failure paths.
        registerButton.setText(processingText);
        registerButton.setEnabled(false);

        // Generate New Transaction ID
        sTransactionId = UUID.randomUUID().toString().toLowerCase();

        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // Process Coupon Code
        if (couponCodeValue != null && !couponCodeSuccessfullyProcessed) {

            // Only an accepted coupon not yet redeemed in an earlier attempt is sent, with N as
            // the processed flag.
            processCouponCode(couponCodeValue, "N");

        } else {

            // Process Subscription
            processSubscription();

        }

    }

    /**
     * Shows the terms text in a custom layout; accepting starts processRegistration and closes the
     * dialog, while the close icon only dismisses it and leaves Register enabled.
     */
    private void displayTermsConditionsDialog(String sTermsConditionsText) {

        Log.i("INFO", "Display Terms Conditions Dialog");

        // Play Sound Effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Display Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_car_wash_member_club_terms_conditions, null);
        alertDialog.setView(view);

        TextView messageTextView = view.findViewById(R.id.wash_club_term_conditions_text);
        messageTextView.setText(sTermsConditionsText);

        Button doneButton = view.findViewById(R.id.button_wash_club_term_conditions_accept);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Process Registration
                processRegistration();

                // Dismiss Alert Dialog
                alertDialog.dismiss();

            }
        });

        ImageView closeButton = view.findViewById(R.id.button_wash_club_term_conditions_close);
        closeButton.setColorFilter(Color.rgb(200, 200, 200));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dismiss Alert Dialog
                alertDialog.dismiss();

            }
        });

        // Show Alert Dialog
        alertDialog.show();

    }

    /**
     * Asks for a billing ZIP; both call sites in this class pass an empty order amount, which
     * processBillingZipCode forwards as the amount parameter.
     */
    private void displayZipCodeEntryDialog(final String sStripeSubscriptionPlanId, final String sOrderAmount) {

        Log.i("INFO", "Display ZIP Code Entry Dialog");

        // Play Sound Effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Display Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);

        Button button = dialogView.findViewById(R.id.button_zip_code_done);
        button.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_DONE"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Get ZIP Code Input Value
                EditText inputText = dialogView.findViewById(R.id.input_zip_code);
                String sZipCode = inputText.getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");

                // Play Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Only the trimmed length is checked: exactly five characters start the lookup and
                // close the dialog, anything else shows an alert over the still-open dialog so the
                // user can retry.
                if (!sZipCode.isEmpty() && sZipCode.length() == 5) {

                    processBillingZipCode(sZipCode, sStripeSubscriptionPlanId, sOrderAmount);

                    // Close Dialog
                    alertDialog.dismiss();

                } else {

                    displayZipCodeAlert();

                }

            }
        });
        alertDialog.show();

    }

    private void displayZipCodeAlert() {

        Log.i("INFO", "Display ZIP Code Alert");

        // Display Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    /**
     * Chooses the payment source: a typed or stored card is tokenized through Stripe with the
     * publishable key, otherwise the customer's saved source id is sent as is. Both paths end in
     * subscribeCustomer, whose outcome decides whether the view is refreshed or the success flow
     * runs.
     */
    private void processSubscription() {

        Log.i("INFO", "Process Subscription");

        // Get Parameters Map from Activity
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get Parameters Map from HashMap
        String sSelectedPlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");

        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) { // Card Entered

            try {

                // Generate Stripe Token
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                // The widget card is preferred over the stored AppManager card, matching the order
                // refreshView uses for the label.
                stripe.createToken(
                        (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                        new TokenCallback() {

                            public void onSuccess(Token token) {

                                // Process Token
                                String tokenId = token.getId();

                                // Only the token id is passed on; the card details themselves are
                                // not sent to the subscription service by this code.
                                Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId + "]");

                                subscribeCustomer(tokenId, sSelectedPlanId);

                            }

                            // On a token error the message is shown and refreshView restores the
                            // Register button's label and enabled state.
                            public void onError(Exception error) {

                                // Display Error to User
                                displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                                // Refresh View
                                refreshView();

                            }
                        });

            } catch (Exception e) {

                // Display Error to User
                displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                // Refresh View
                refreshView();

            }

        } else if (AppManager.getInstance().stripeCustomer != null) {

            // Get Stripe Customer Default Source ID
            String sStripeCustomerDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

            // With an empty default_source the last entry of the sources array is used; example:
            // sources s1, s2, s3 give s3. A non-empty default is used directly, and with no
            // sources the empty string is sent.
            if (sStripeCustomerDefaultSource.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
                    AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                // Use the Last Stripe Customer Source
                JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                for (int i = 0; i < sources.length(); i++) {

                    JSONObject source = sources.optJSONObject(i);
                    sStripeCustomerDefaultSource = source.optString("id");

                }

            }

            // The saved source id travels in the same source field that carries a fresh token.
            subscribeCustomer(sStripeCustomerDefaultSource, sSelectedPlanId);

        }

    }

    /**
     * Opens the vehicle list unless skip mode is on, writing this screen's id and the wash-club
     * flag into the parameters map before handing that map to the next fragment.
     */
    private void selectVehicleButtonPressed() {

        Log.i("INFO", "Select Vehicle Pressed");

        // Get Skip Wash Club Vehicle Information View Style
        boolean skipWashClubVehicleInformationView = false;
        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
        String skipWashClubVehicleInformation = styles.optString("skipWashClubVehicleInformationView");
        if (!skipWashClubVehicleInformation.isEmpty() && skipWashClubVehicleInformation.equals("Y")) {

            skipWashClubVehicleInformationView = true;

        }

        if (!skipWashClubVehicleInformationView) {

            // Get Parameters Map from Activity
            final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            parametersMap.put("com.jalbevel.Swiftwater.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashMemberClubAddBillingStripe");
            parametersMap.put("com.jalbevel.Swiftwater.KEY_WASH_CLUB_VEHICLES", "Y");

            // Display Manage Vehicles View
            ((TabsActivity)getActivity()).displayFragment("CarWashVehicles", "", false, parametersMap);

        }

    }

    /**
     * Collects a referral code in a dialog; Done closes the dialog before acting, so an empty
     * entry shows a separate alert and a non-empty one is checked by the service.
     */
    private void enterReferralCodeButtonPressed() {

        Log.i("INFO", "Enter Referral Code Pressed");

        // Play Sound Effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Built from the stored context with a custom layout inflated without a parent, as in the
        // other input dialogs here.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(view);

        // Get Modal Text Views
        TextView titleTextView = view.findViewById(R.id.referral_code_title);
        TextView messageTextView = view.findViewById(R.id.referral_code_message);
        final EditText inputText = view.findViewById(R.id.input_referral_code);
        Button cancelButton = view.findViewById(R.id.button_referral_code_cancel);
        Button doneButton = view.findViewById(R.id.button_referral_code_done);

        // Set Text Strings
        titleTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));
        messageTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));
        inputText.setHint(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_REFERRAL_CODE"));
        cancelButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CANCEL"));
        doneButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_DONE"));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed Cancel");

                // Play Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss Modal
                alertDialog.dismiss();

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Get Referral Code Input Value
                String sReferralCode = inputText.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + sReferralCode + "]");

                // Play Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss Modal
                alertDialog.dismiss();

                // Input is trimmed first, so whitespace alone counts as empty.
                if (sReferralCode.isEmpty()) {

                    displayMissingReferralCodeAlert();

                } else {

                    // Validate the Referral Code
                    validateReferralCode(sReferralCode);

                }

            }
        });

        alertDialog.show();

    }

    private void displayMissingReferralCodeAlert() {

        Log.i("INFO", "Display Missing Referral Code Alert");

        // Display Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    private void displayReferralCodeErrorAlert(String sErrorMessage) {

        Log.i("INFO", "Display Referral Code Error Alert [" + sErrorMessage + "]");

        // Display Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_ERROR"));
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    /**
     * Mirrors the referral dialog for coupons: Done closes the dialog, then an empty entry shows
     * an alert and anything else goes to validateCouponCode.
     */
    private void enterCouponCodeButtonPressed() {

        Log.i("INFO", "Enter Coupon Code Pressed");

        // Play Sound Effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        // Get Modal Text Views
        TextView titleTextView = dialogView.findViewById(R.id.coupon_code_title);
        TextView messageTextView = dialogView.findViewById(R.id.coupon_code_message);
        Button cancelButton = dialogView.findViewById(R.id.button_coupon_code_cancel);
        Button doneButton = dialogView.findViewById(R.id.button_coupon_code_done);

        // Set Text Strings
        titleTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE"));
        messageTextView.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY"));
        cancelButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CANCEL"));
        doneButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_DONE"));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed Cancel");

                // Play Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss Modal
                alertDialog.dismiss();

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Get Coupon Code Input Value
                EditText inputText = dialogView.findViewById(R.id.input_coupon_code);
                String sCouponCode = inputText.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + sCouponCode + "]");

                // Play Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss Modal
                alertDialog.dismiss();

                if (sCouponCode.isEmpty()) {

                    displayMissingCouponCodeAlert();

                } else {

                    // Validate the Coupon Code
                    validateCouponCode(sCouponCode);

                }

            }
        });

        alertDialog.show();

    }

    private void displayMissingCouponCodeAlert() {

        Log.i("INFO", "Display Missing Coupon Code Alert");

        // Display Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    private void displayCouponCodeErrorAlert(String sErrorMessage) {

        Log.i("INFO", "Display Coupon Code Error Alert [" + sErrorMessage + "]");

        // Display Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    /**
     * Flips the card panel between shown and hidden and refreshes, so the payment row reflects
     * whatever the widget now holds.
     */
    private void toggleStripeCardInputContainer() {

        int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(visibility);

        refreshView();

    }

    /**
     * Shows Save Card in red when the widget yields a complete card, otherwise Cancel in grey;
     * both labels belong to the one Done handler.
     */
    private void updateStripeCardInputCompleteButton() {

        String completeButtonText = AppManager.getLocalizedString((stripeCardInputWidget.getCard() != null) ? "com.jalbevel.Swiftwater.STRING_SAVE_CARD" : "com.jalbevel.Swiftwater.STRING_CANCEL");
        int completeButtonTextColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(completeButtonText);
        stripeCardInputCompleteButton.setTextColor(completeButtonTextColor);

    }

    /**
     * Informs only; restoring the button state is left to the caller, which usually follows with
     * refreshView.
     */
    private void displayChargeProcessingError(String sMessage) {

        Log.i("INFO", "Display Charge Processing Error... Message [" + sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        // Display Alert Dialog
        alertDialog.show();

    }

    /**
     * Runs once a subscription id is returned: shows the success text, creates an order reference,
     * fires the order-detail and vehicle-plan saves and any referral redemption without waiting
     * for them, tags the user as subscribed and confirms with a dialog whose OK leads to the
     * summary screen.
     */
    private void processSuccessfulPayment(String sStripeSubscriptionId) {

        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + sStripeSubscriptionId + "]");

        // Display Payment Successful Text
        String paymentSuccessfulText = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_PAYMENT_SUCCESSFUL");
        // Register is still disabled from processRegistration, so only its label changes here.
        registerButton.setText(paymentSuccessfulText);

        // Generate Order ID
        String sAuthCode = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Get Parameters Map from Activity
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get Parameters Map from HashMap
        String sPlanId = (String)parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");

        // Save Subscription Order Details
        saveSubscriptionOrderDetails(sAuthCode, sPlanId, sStripeSubscriptionId);

        // Save Vehicle Plan
        saveVehiclePlan(sStripeSubscriptionId);

        // Process Referral Code
        if (referralCodeValue != null) {

            // The referral is redeemed only after a successful subscription, and its reply is only
            // logged.
            processReferralCode(referralCodeValue);

        }

        try {
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "Y");
            // Tags the push profile with activeSubscription Y; a JSON failure here is only logged
            // and does not stop the rest of the success flow.
            OneSignal.sendTags(tags);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Set User Active Subscription Status in Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.jalbevel.Swiftwater.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit writes synchronously, so the flag is stored before the confirmation dialog
        // appears.
        editor.commit();

        // Get Selected Plan Name
        String sPlanName = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_NAME");

        // Get Language Code
        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        // The order reference comes from a random UUID with its first hyphen removed, the first
        // ten characters kept and uppercased; example: 3f2a9c1e-7b4d-... becomes 3F2A9C1E7B, ten
        // hex digits.
        String sAlertMessage = "Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sPlanName + ". Your order ID is " + sAuthCode + ".";
        // Only the language code it switches to the Italian text; every other code keeps the
        // English message.
        if (languageCode.equals("it")) {
            sAlertMessage = "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo e il tuo piano " + sPlanName + " e ora attivo, l'ID del tuo ordine e " + sAuthCode + ". Riceverai il ticket del servizio direttamente nella tua casella email.";
        }

        // Display Alert Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage(sAlertMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Dismiss Dialog
                dialog.dismiss();

                // Display Next View
                displayNextView();

            }
        });
        alertDialog.show();

    }

    private void displayError(String sTitle, String sMessage) {

        Log.i("INFO", "Display Error... Title [" +  sTitle  + "], Message [" + sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Dismiss Error Dialog
                dialog.dismiss();

            }
        });
        alertDialog.show();

    }

    /**
     * Passes null parameters, so the summary screen starts without this flow's map.
     */
    public void displayNextView() {

        Log.i("INFO", "Display Next View...");

        // Launch the Next View
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

    }

    /**
     * Checks a referral code with a GET request carrying the app id, saved email and code; the
     * value is kept only if the reply's error flag is false.
     */
    private void validateReferralCode(final String sReferralCode) {

        Log.i("INFO", "Validate Referral Code [" + sReferralCode + "]");

        // Get Email Address from Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        String sEmailAddress = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // Setup Web Service Parameters
        String sServiceUrl = "https://api.service-host.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sEmailAddress) + "&referralcode=" + Uri.encode(sReferralCode);

        // Setup Web Service Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {

                    // Get Parameters from Response
                    boolean hasError = response.getBoolean("error");
                    String sErrorMessage;

                    // A reply lacking the error or errorMessage key throws JSONException and shows
                    // the generic alert instead.
                    if (hasError) {

                        // Get Error Message
                        sErrorMessage = response.getString("errorMessage");

                        // Process Error Message
                        displayReferralCodeErrorAlert(sErrorMessage);

                    } else {

                        // Set Referral Code Value
                        referralCodeValue = sReferralCode;

                        // Refresh View
                        refreshView();

                    }

                } catch (JSONException jsonException) {

                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");

                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

            }
        };

        // A null body makes this JsonObjectRequest a GET; caching is off so every check reaches
        // the service, and the default retry policy of the request applies.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sServiceUrl, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);

        // Execute Web Service Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log Invocation of Web Service
        Log.i("INFO", "Invoked Web Service at URL [" + sServiceUrl + "]");

    }

    /**
     * Checks a coupon against the member source with a fixed zero total; success stores the code
     * and refreshes, while a rejection is shown only for codes the user typed.
     */
    private void validateCouponCode(final String sCouponCode) {

        Log.i("INFO", "Validate Coupon Code [" + sCouponCode + "]");

        // Get Email Address from Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        String sEmailAddress = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // Setup Web Service Parameters
        String sServiceUrl = "https://api.service-host.example/ws/mobile/validatecouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sEmailAddress) + "&couponcode=" + Uri.encode(sCouponCode) + "&total=0.00&source=MEMBER";

        // Setup Web Service Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {

                    // Get Parameters from Response
                    boolean hasError = response.getBoolean("error");
                    String sErrorMessage;

                    if (hasError) {

                        // During auto-apply a rejected code is dropped silently, so the row keeps
                        // its enter-to-save prompt.
                        if (!checkingCouponCodeAutoApply) {

                            // Get Error Message
                            sErrorMessage = response.getString("errorMessage");

                            // Process Error Message
                            displayCouponCodeErrorAlert(sErrorMessage);

                        }

                    } else {

                        // Set Coupon Code Value
                        couponCodeValue = sCouponCode;

                        // Refresh View
                        refreshView();

                    }

                    // Cleared after every answer, parsed or not, and after a transport failure, so
                    // codes the user types later show their errors.
                    checkingCouponCodeAutoApply = false;

                } catch (JSONException jsonException) {

                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");

                    checkingCouponCodeAutoApply = false;
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");

                checkingCouponCodeAutoApply = false;
                // A transport failure shows the alert even for the auto-apply check, since only
                // server rejections are filtered by the flag.
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sServiceUrl, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);

        // Execute Web Service Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log Invocation of Web Service
        Log.i("INFO", "Invoked Web Service at URL [" + sServiceUrl + "]");

    }

    /**
     * POSTs the subscription with the token or saved source id, plan, location, transaction id and
     * sales-tax rate; a reply with stripeSubscriptionId runs processSuccessfulPayment, and any
     * error shows a message and refreshes so the user can try again.
     */
    private void subscribeCustomer(String sToken, String sStripeSubscriptionPlanId) {

        Log.i("INFO", "Subscribe Customer... Token ID [" + sToken + "], Subscription Plan ID [" + sStripeSubscriptionPlanId + "]");

        // Get Email Address and Location ID from Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        String sEmailAddress = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = preferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        // Setup Web Service Parameters
        String sServiceUrl = "https://api.service-host.example/ws/mobile/stripesubscribecustomer.php";

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sEmailAddress);
        params.put("source", sToken);
        params.put("planid", sStripeSubscriptionPlanId);
        params.put("locationid", sLocationId);
        params.put("transactionid", sTransactionId);
        // An empty rate is sent when the plan has no tax or the ZIP lookup has not succeeded.
        params.put("salestaxrate", sSalesTaxRate);

        // Setup Web Service Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                String stripeSubscriptionId;

                try {

                    // Get Parameters from Response
                    boolean hasError = response.getBoolean("error");
                    String errorMessage;

                    if (hasError) {

                        // Get Error Message
                        errorMessage = response.getString("errorMessage");

                        // Process Error Message
                        displayChargeProcessingError(errorMessage);

                        // Refresh View
                        refreshView();

                    } else {

                        // A successful reply must include stripeSubscriptionId; if it is missing,
                        // the JSONException path shows the generic payment error.
                        stripeSubscriptionId = response.getString("stripeSubscriptionId");

                        // Process Successful Payment
                        processSuccessfulPayment(stripeSubscriptionId);

                    }

                } catch (JSONException jsonException) {

                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + jsonException.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    // Refresh View
                    refreshView();

                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network Response Is Absent on Timeouts and Connection Failures
                String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                // The raw error body is decoded with the platform default charset and used only
                // for the log line.
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                // Refresh View
                refreshView();

            }
        };

        // Passing a JSON body makes Volley send a POST with the parameters as a JSON object.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sServiceUrl, new JSONObject(params), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // Timeout 0 with -1 retries means Volley makes exactly one attempt, so the subscription
        // request is never resent; with the default HurlStack a zero timeout is handed to
        // HttpURLConnection, where it means no timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Execute Web Service Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log Invocation of Web Service
        Log.i("INFO", "Invoked Web Service at URL [" + sServiceUrl + "], Post Parameters [" + params.toString() + "]");

    }

    /**
     * Redeems the accepted coupon for this transaction with a GET request and then always
     * continues to processSubscription, whether the reply is an error, unparsable or a transport
     * failure.
     */
    private void processCouponCode(String sCouponCode, String sAlreadyProcessed) {

        Log.i("INFO", "Process Coupon Code [" + sCouponCode + "], Already Processed [" + sAlreadyProcessed + "]");

        // Get Location ID and Email Address from Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        String sLocationId = preferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        String sEmailAddress = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // Get Parameters Map from Activity
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get Parameters Map from HashMap
        String sPlanId = (String)parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");

        // Setup Web Service Parameters
        String sServiceUrl = "https://api.service-host.example/ws/mobile/processcouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&couponcode=" + Uri.encode(sCouponCode) + "&processed=" + sAlreadyProcessed + "&source=MEMBER&planid=" + sPlanId + "&transactionid=" + sTransactionId + "&salestaxrate=" + sSalesTaxRate;

        // Setup Web Service Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");

                boolean error;

                try {

                    // Get Parameters from Response
                    error = response.getBoolean("error");

                    // A successful redemption is remembered so a retry after a failed payment does
                    // not redeem the coupon again.
                    couponCodeSuccessfullyProcessed = !error;

                    Log.i("INFO", "Process Coupon Code Complete... Error [" + error + "]");

                } catch (JSONException jsonException) {

                    Log.i("INFO", "Error Parsing JSON (Process Coupon Code)... Message [" + jsonException.getMessage() + "]");

                    // refreshView recomputes the labels but would restore Register's state, so the
                    // following lines put the processing text and disabled state back before
                    // subscribing.
                    refreshView();

                    // Keep Register Button Disabled While the Subscription Is Sent
                    registerButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_PROCESSING"));
                    registerButton.setEnabled(false);

                }

                // Process Subscription
                processSubscription();

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            // Transport failures also proceed to the subscription and leave
            // couponCodeSuccessfullyProcessed unchanged.
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");

                // Process Subscription
                processSubscription();

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sServiceUrl, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // Same single-attempt policy as the subscription request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Execute Web Service Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log Invocation of Web Service
        Log.i("INFO", "Invoked Web Service at URL [" + sServiceUrl + "]");

    }

    /**
     * Redeems the referral code after payment; the reply and any failure are only logged, so
     * nothing on screen depends on them.
     */
    private void processReferralCode(String sReferralCode) {

        Log.i("INFO", "Process Referral Code [" + sReferralCode + "]");

        // Get Location ID and Email Address from Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        String sLocationId = preferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        String sEmailAddress = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // Setup Web Service Parameters
        String sServiceUrl = "https://api.service-host.example/ws/mobile/processreferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&referralcode=" + Uri.encode(sReferralCode);

        // Setup Web Service Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sServiceUrl, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Execute Web Service Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log Invocation of Web Service
        Log.i("INFO", "Invoked Web Service at URL [" + sServiceUrl + "]");

    }

    /**
     * POSTs the order record with the reference, plan, location, discount parameter, subscription
     * id, coupon, transaction id, sales-tax figures and saved ZIP. Any JSON reply, whatever it
     * contains, triggers BaseActivity.getAppContent with the purchase source; a transport failure
     * is only logged.
     */
    private void saveSubscriptionOrderDetails(String sAuthCode, String sPlanId, String sStripeSubscriptionId) {

        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + sAuthCode + "], Subscription Plan ID [" + sPlanId + "]");

        // Get Email, Location ID and Billing ZIP Code from Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        String sEmailAddress = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = preferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        String sBillingZipCode = preferences.getString("com.jalbevel.Swiftwater.KEY_BILLING_ZIP_CODE", "");

        String sCouponCode = "";
        // An absent coupon is sent as an empty string rather than left out.
        sCouponCode = (couponCodeValue != null) ? couponCodeValue : sCouponCode;

        // Get Parameters Map from Activity
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get Parameters Map from HashMap
        String sDiscountedPlans = (String)parametersMap.get("com.jalbevel.Swiftwater.KEY_DISCOUNTED_PLANS");

        // Setup Web Service Parameters
        String sServiceUrl = "https://api.service-host.example/ws/mobile/savesubscriptiondetails.php";

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sEmailAddress);
        params.put("orderid", sAuthCode);
        params.put("planid", sPlanId);
        params.put("locationid", sLocationId);
        params.put("discount", sDiscountedPlans);
        params.put("stripesubscriptionid", sStripeSubscriptionId);
        params.put("couponcode", sCouponCode);
        params.put("transactionid", sTransactionId);
        params.put("salestaxrate", sSalesTaxRate);
        params.put("salestaxamount", sSalesTaxAmount);
        params.put("billingzipcode", sBillingZipCode);

        // Setup Web Service Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                // Notify App of Completed Purchase
                ((BaseActivity)getActivity()).getAppContent("com.jalbevel.Swiftwater.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sServiceUrl, new JSONObject(params), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Execute Web Service Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log Invocation of Web Service
        Log.i("INFO", "Invoked Web Service at URL [" + sServiceUrl + "], Post Parameters [" + params.toString() + "]");

    }

    /**
     * POSTs the link between the vehicle and the new subscription, including plan, discount, chip
     * number and sales-tax figures; the reply is only logged.
     */
    private void saveVehiclePlan(String sStripeSubscriptionId) {

        Log.i("INFO", "Save Vehicle Plan");

        // Get Email Address and Location ID from Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        String sEmailAddress = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = preferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        // Setup Web Service Parameters
        String sServiceUrl = "https://api.service-host.example/ws/mobile/savevehicleplan.php";

        // Get Parameters Map from Activity
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get Parameters Map from HashMap
        String sPlanId = (String)parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_ID");
        String sPlanName = (String)parametersMap.get("com.jalbevel.Swiftwater.KEY_SELECTED_PLAN_NAME");
        String sDiscountedPlans = (String)parametersMap.get("com.jalbevel.Swiftwater.KEY_DISCOUNTED_PLANS");
        String sVehicleId = (String)parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");
        String sChipNumber = (String)parametersMap.get("com.jalbevel.Swiftwater.KEY_RFID_TAG_NUMBER");

        // Missing vehicle and chip values, for example when skip mode bypassed vehicle selection,
        // are sent as empty strings so both keys appear in the body.
        if (sVehicleId == null) {

            sVehicleId = "";

        }
        if (sChipNumber == null) {

            sChipNumber = "";

        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("planid", sPlanId);
        params.put("planname", sPlanName);
        params.put("discount", sDiscountedPlans);
        params.put("vehicleid", sVehicleId);
        params.put("stripesubscriptionid", sStripeSubscriptionId);
        params.put("newversion", "Y");
        params.put("transactionid", sTransactionId);
        params.put("salestaxrate", sSalesTaxRate);
        params.put("salestaxamount", sSalesTaxAmount);
        params.put("rfid", sChipNumber);

        // Setup Web Service Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + error.getMessage() + "]");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sServiceUrl, new JSONObject(params), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Execute Web Service Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log Invocation of Web Service
        Log.i("INFO", "Invoked Web Service at URL [" + sServiceUrl + "], Post Parameters [" + params.toString() + "]");

    }

    /**
     * POSTs the ZIP with plan and amount to get the plan's sales tax; on success the ZIP is saved,
     * the rate and amount fields are filled, the calculation is marked complete and the view
     * refreshed. On any failure only an alert appears, so the flag stays false and Register stays
     * disabled until a later refresh.
     */
    private void processBillingZipCode(final String sBillingZipCode, final String sStripeSubscriptionPlanId, final String sOrderAmount) {

        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sStripeSubscriptionPlanId + "], Order Amount [" + sOrderAmount + "]");

        // Get Location ID and Email Address from Shared Preferences
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        String sLocationId = preferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        String sEmailAddress = preferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // Setup Web Service Parameters
        String sServiceUrl = "https://api.service-host.example/ws/mobile/processbillingzipcode.php";

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("zipcode", sBillingZipCode);
        params.put("planid", sStripeSubscriptionPlanId);
        params.put("amount", sOrderAmount);

        // Setup Web Service Request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {

                    // Get Parameters from Response
                    boolean hasError = response.getBoolean("error");
                    String errorMessage;
                    String salesTaxAmount;
                    String sStripeSubscriptionPlanIdSalesTax;
                    String salesTaxRate;

                    if (hasError) { // Error Occurred

                        // Get Error Message
                        errorMessage = response.getString("errorMessage");

                        // Display Error Message to User
                        displayError("Error", errorMessage);

                    } else { // No Error Occurred

                        // Get Parameters from Response
                        salesTaxAmount = response.getString("salesTaxAmount");
                        // The tax plan id from the reply is only logged; subscribeCustomer still
                        // uses the original plan id from the parameters map.
                        sStripeSubscriptionPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
                        salesTaxRate = response.getString("salesTaxRate");

                        // Save User Billing ZIP Code to Shared Preferences
                        SharedPreferences.Editor editor = preferences.edit();
                        // The ZIP is persisted only after the service accepts it, so a rejected
                        // code is never picked up by later refreshes.
                        editor.putString("com.jalbevel.Swiftwater.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        editor.commit();

                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + salesTaxAmount + "], Sales Tax Rate [" + salesTaxRate + "], Sales Tax Plan ID [" + sStripeSubscriptionPlanIdSalesTax + "]");

                        // Set Sales Tax Fields
                        sSalesTaxRate = salesTaxRate;
                        sSalesTaxAmount = salesTaxAmount;
                        // Setting the flag before refreshView lets that refresh keep Register
                        // enabled instead of queuing another lookup.
                        salesTaxCalculationComplete = true;

                        // Refresh View
                        refreshView();

                    }

                } catch (JSONException jsonException) {

                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + jsonException.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                // A transport failure leaves the sales-tax fields and the completion flag
                // unchanged.
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");

                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sServiceUrl, new JSONObject(params), listener, errorListener);

        jsonObjectRequest.setShouldCache(false);
        // Single attempt with no retries, as for the other write requests in this class.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Log Invocation of Web Service
        Log.i("INFO", "Invoked Web Service at URL [" + sServiceUrl + "], Post Parameters [" + params.toString() + "]");

    }

}
