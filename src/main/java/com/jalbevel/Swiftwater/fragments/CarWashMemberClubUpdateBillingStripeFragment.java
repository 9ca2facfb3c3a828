/*
 * Lets a member move a vehicle to a different car-wash plan and pay for it through Stripe.
 * onViewCreated reads the vehicle and plan values from the "BUNDLE_PARAMETERS_MAP" argument, wires
 * up the card entry widget and the Register button, then calls refreshView. Every later event
 * calls refreshView again to recompute the card label, the price text and the Register button's
 * state. The payment source is a card typed into the widget, a card kept on AppManager, or a
 * source from the Stripe customer object that onStart asks BaseActivity to fetch; a broadcast
 * signals when that object arrives. When the plan applies sales tax, Register stays disabled until
 * a billing ZIP code has been priced by the server, and a successful subscribe call leads to the
 * follow-up posts and the move to the summary screen.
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
 * Fragment for updating a member's plan billing with Stripe
 */
public class CarWashMemberClubUpdateBillingStripeFragment extends Fragment {

    /**
     * Set by both onAttach overloads and cleared in onDetach. Each dialog builder and the keyboard
     * lookup read this field, so they depend on the fragment being attached.
     */
    Context context;
    TextView cardName;
    TextView planMonthlyPrice;
    ImageView selectPaymentMethodButton;
    /**
     * Label inside the card widget container; updateStripeCardInputCompleteButton switches it
     * between "Save Card" and "Cancel".
     */
    TextView stripeCardInputCompleteButton;
    CardInputWidget stripeCardInputWidget;
    RelativeLayout stripeCardInputWidgetContainer;
    Button registerButton;
    /**
     * A new receiver is created and registered in each onStart and unregistered in onStop, so the
     * two calls must stay paired.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Starts false and is set true only by a successful ZIP code tax response. While it is false
     * and the plan applies sales tax, each refreshView call disables Register and requests the tax
     * again.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Empty until processBillingZipCode succeeds; it is then posted unchanged as "salestaxrate"
     * with the order details.
     */
    String sSalesTaxRate = "";
    /**
     * Empty until the tax response arrives. refreshView appends it to the price text only when it
     * parses to a number above 0.0, and it is also posted as "salestaxamount".
     */
    String sSalesTaxAmount = "";
    /**
     * Set true by the widget's Done/Cancel label. The next refreshView that runs the sales-tax
     * branch resets it and asks for the ZIP code again, even when a ZIP code is already saved.
     */
    boolean defaultSourceUpdated = false;
    /**
     * Empty until the subscribe call succeeds. It must be assigned before processSuccessfulPayment
     * runs, because the order-details post reads it.
     */
    String stripeSubscriptionId = "";
    FrameLayout frameLayout;

    /**
     * Newer platforms call this overload and older ones call the Activity overload below. Both go
     * through onAttachToContext, so the context field is set whichever one the platform uses.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Deprecated overload kept for platforms that deliver only the Activity; it stores the same
     * context as the Context overload.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Single place that stores the attached context for both onAttach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreate...");
    }


    /**
     * Only inflates the layout. All lookups and listeners are set up in onViewCreated, once the
     * view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_update_billing_stripe, container, false);

        return view;
    }


    /**
     * Runs once per view: it reads the arguments, binds each widget and listener, sets the
     * localized titles, and ends with refreshView so the first draw already reflects any stored
     * card.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onViewCreated...");

        // Get Parameters from Fragment Arguments
        HashMap parametersMap = (HashMap) ((Bundle) CarWashMemberClubUpdateBillingStripeFragment.this.getArguments()).getSerializable("BUNDLE_PARAMETERS_MAP");
        // Every map value is cast to String. The license plate value must not be null, because
        // isEmpty is called on it below.
        final String sVehicleMake = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_MAKE");
        final String sVehicleModel = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_MODEL");
        final String sVehicleColor = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_COLOR");
        final String sLicensePlateNumber = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_LICENSE_PLATE_NUMBER");
        final String sPlanName = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_NAME");
        final String sPlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_ID");

        // Display "Back" Button
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_billing_back_button);
        // Returns to the plan selection screen and passes the same parameter map back, so that
        // screen gets its vehicle and plan values again.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        // Display Vehicle Info For Selected Plan
        String sVehicle = "";
        // With make "Ford", model "Focus", color "Blue" and plate "ABC123" the text is "Ford Focus
        // Blue (ABC123)". With an empty plate it is "Ford Focus Blue", with no parentheses.
        if (sLicensePlateNumber.isEmpty()) {
            sVehicle = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
        } else {
            sVehicle = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
        }
        TextView vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        vehicleDescription.setText(sVehicle);

        // Display Plan Name
        final TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(sPlanName);

        // Display Plan Monthly Price
        planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

        // Display Existing Card on File
        cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
        // Tapping the card label and tapping the icon next to it do the same thing: both toggle
        // the card widget container.
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                toggleStripeCardInputContainer();
            }
        });

        // Icon to Select Card
        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        // Tints the payment method icon solid white.
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                toggleStripeCardInputContainer();
            }
        });

        // Setup Stripe Card Entry Widget
        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        // The card widget starts hidden and appears only after a tap on the card label or the
        // icon.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Every widget event updates the Done button label, so "Save Card" appears as soon as the
        // widget reports a complete card.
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

        // "Done" button for Stripe Card Entry Widget
        stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
        // Closes the card widget whether the label reads "Save Card" or "Cancel", and in both
        // cases marks the source as changed before refreshing.
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed DONE for Payment Method");

                // Dismiss keyboard
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus can return null when no view has focus, so the keyboard is
                // hidden only when both the activity and a focused view exist.
                if (CarWashMemberClubUpdateBillingStripeFragment.this.getActivity() != null && CarWashMemberClubUpdateBillingStripeFragment.this.getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(CarWashMemberClubUpdateBillingStripeFragment.this.getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                // Hide Stripe Widget Container
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // Update Card on File
                if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                    // The widget card is copied to AppManager only when no card is stored there
                    // yet. An earlier stored card is kept, while refreshView and Register still
                    // give the widget card priority.
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }
                // Makes the next refreshView prompt for the billing ZIP code again when the plan
                // applies sales tax, so tax is recomputed for the new card.
                defaultSourceUpdated = true;

                refreshView();
            }
        });
        // Sets the label once at startup; before any card is entered it reads "Cancel" in gray.
        updateStripeCardInputCompleteButton();

        // "Register" Button
        registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
        // Chooses a payment source and starts the subscription update. refreshView is called on
        // each failure path to restore the button text and enabled state.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed REGISTER");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Disable "Register" Button & Display "Processing" Text (Prevent Button Double Pressing)
                registerButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_PROCESSING"));
                // The button stays disabled until a response handler calls refreshView or the
                // success path replaces the screen.
                registerButton.setEnabled(false);

                // With neither a typed nor a stored card, the customer's existing Stripe source is
                // charged. Otherwise the card is first turned into a Stripe token.
                if (CarWashMemberClubUpdateBillingStripeFragment.this.stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
                    if (AppManager.getInstance().stripeCustomer != null) {
                        // Process Payment Without Entering Card Number by Passing Default Source
                        String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                        // The customer's source list is used only when "default_source" is empty.
                        if (sDefaultSource.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) {
                            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                                JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                                // Each pass overwrites the id, so after the loop it holds the id
                                // of the last entry. For sources [card_a, card_b] the source sent
                                // is card_b.
                                for (int x = 0; x < jsonArray.length(); x++) {
                                    JSONObject item = jsonArray.optJSONObject(x);

                                    // No default source... use the last card in the array
                                    sDefaultSource = item.optString("id");
                                }
                            }
                        }
                        // The source may still be empty here if the customer has neither a default
                        // source nor any listed sources.
                        subscribeCustomerUpdate(sDefaultSource, sPlanId);
                    }
                } else {
                    try {
                        // Create Stripe token
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        // The widget card takes priority over the card stored on AppManager.
                        stripe.createToken(
                                stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                                new TokenCallback() {
                                    public void onSuccess(Token token) {
                                        String id = token.getId();
                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + id + "]");
                                        // The token id replaces a stored source id as the "source"
                                        // value sent to the subscribe service.
                                        subscribeCustomerUpdate(id, sPlanId);
                                    }

                                    public void onError(Exception error) {
                                        // A tokenization failure shows the Stripe error text
                                        // inside a fixed message, then refreshView restores the
                                        // Register button.
                                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                        refreshView();
                                    }
                                });
                    } catch (Exception e) {
                        // Catches anything thrown while building the Stripe client or starting the
                        // token request, for example a problem with the publishable key, and
                        // restores the button the same way.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                        refreshView();
                    }
                }
            }
        });

        // Display Localized Text
        TextView billingTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_billing_title);
        TextView paymentOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);
        TextView cardTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
        TextView vehicleTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView planTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
        TextView totalTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);
        // Titles come from AppManager's localized string lookup, not from the layout's own text.
        billingTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING"));
        paymentOverview.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW"));
        cardTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD"));
        vehicleTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE"));
        planTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN"));
        totalTitle.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL"));

        // Refresh View
        refreshView();
    }


    /**
     * Registers the receiver before asking BaseActivity for the Stripe customer, so a
     * customer-received broadcast sent after that call finds the receiver already listening.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStart...");

        super.onStart();

        // Broadcast Receiver
        // Setup receiver to know when Stripe Customer object is received
        IntentFilter intentFilter = new IntentFilter();
        // This action is the only one the receiver reacts to.
        intentFilter.addAction("com.jalbevel.Swiftwater.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        this.broadcastReceiver = new CarWashMemberClubUpdateBillingStripeFragmentReceiver(this);
        // Registered on the host activity, so it must be unregistered from the same activity in
        // onStop.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Retrieve the Stripe Customer object
        ((BaseActivity) getActivity()).stripeGetCustomer();
    }


    /**
     * Unregisters the receiver created in onStart; from then on, customer broadcasts no longer
     * refresh this view.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStop...");

        super.onStop();

        // Remove Any Registered Broadcast Receivers
        getActivity().unregisterReceiver(this.broadcastReceiver);
    }


    /**
     * Clearing the context means dialogs can no longer be built after detach.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onDetach...");

        super.onDetach();

        this.context = null;
    }


    /**
     * Central state calculation, called after setup, card changes, each server response and each
     * customer broadcast. In order, it resolves the price text, the card label and validity, and
     * the button colors, then sales-tax gating, and finally applies text, enabled state and
     * background together.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        // Get Parameters from Fragment Arguments
        HashMap parametersMap = (HashMap) ((Bundle) CarWashMemberClubUpdateBillingStripeFragment.this.getArguments()).getSerializable("BUNDLE_PARAMETERS_MAP");
        // Sales tax handling runs only when this value equals "Y" exactly, so the map must contain
        // it, because equals is called on it.
        String sUpdatedPlanApplySalesTax = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_APPLY_SALES_TAX");
        String sPlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_ID");
        final String sPlanMonthlyPrice = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_MONTHLY_PRICE");

        // Action Button Color -- Used for "Register" Button
        String UNSELECTED_BUTTON_STYLE = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // Starts as the disabled drawable and is replaced step by step below. The last assignment
        // wins, so the sales-tax branch can turn an enabled look back to disabled.
        Drawable backgroundColor;
        // The single-argument getDrawable is used below Lollipop and the theme-aware overload from
        // Lollipop on; the same split repeats for each drawable below.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            backgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            backgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        // Yellow label text marks "no card selected"; the branches that find a card switch it to
        // white.
        int fontColor = Color.rgb(255, 255, 0);

        // Button Gradient Colors
        boolean hasButtonGradientColors = false;
        // Both gradient corner colors come from the "styles" object of the app content.
        String buttonGradientColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonGradientColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // The gradient is used only if both colors are present, are not the text "null" and
        // contain "rgb". If either fails, the solid action color or the enabled drawable is used
        // instead.
        if (buttonGradientColorTopLeft != null &&
                !"null".equals(buttonGradientColorTopLeft) &&
                !buttonGradientColorTopLeft.isEmpty() &&
                buttonGradientColorTopLeft.indexOf("rgb") >= 0 &&
                buttonGradientColorBottomRight != null &&
                !"null".equals(buttonGradientColorBottomRight) &&
                !buttonGradientColorBottomRight.isEmpty() &&
                buttonGradientColorBottomRight.indexOf("rgb") >= 0) {

            hasButtonGradientColors = true;
        }

        // Display Plan Monthly Price
        String monthLabel = AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_PER_MONTH");
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        // ".00" is dropped from the price: with symbol "$" and price "19.00" the text starts
        // "$19", while "19.50" stays "$19.50".
        String priceText = sCurrencySymbol + sPlanMonthlyPrice.replace(".00", "") + " " + monthLabel;
        // After a tax response of "1.33" the label becomes, for example, "$19 <per month> (+ $1.33
        // Sales Tax)". An empty or zero amount leaves the plain price.
        if (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0.0) {
            priceText = sCurrencySymbol + sPlanMonthlyPrice.replace(".00", "") + " " + monthLabel + " (+ " + sCurrencySymbol + sSalesTaxAmount + " Sales Tax)";
        }
        planMonthlyPrice.setText(priceText);

        // Card on File / Card Not Selected
        String textCardName = "Please select a card";
        // The Register button is enabled only if a card is found here and the sales-tax step below
        // does not clear this flag.
        boolean isPaymentFormValid = false;
        // First choice: a card from the widget or one stored on AppManager, with the widget card
        // shown in preference.
        if (this.stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            // Display 'Valid' Text
            textCardName = this.stripeCardInputWidget.getCard() != null ? this.stripeCardInputWidget.getCard().getBrand() + " (**** " + this.stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            // Button background priority for a valid card: the two-color gradient, then the solid
            // action color if it contains "rgb", else the enabled drawable set just below.
            isPaymentFormValid = true;

            // Enable "Register" Button
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                backgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                backgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Set BackGroundColor for Enabled Payment Button
            if (hasButtonGradientColors) {
                // Gradient Button Background
                GradientDrawable buttonGradient = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{
                                AppManager.getInstance().getColorWithRGB(buttonGradientColorTopLeft),
                                AppManager.getInstance().getColorWithRGB(buttonGradientColorBottomRight)
                        });
                // Both custom backgrounds use an 8 dp corner radius converted to pixels by
                // AppManager.
                buttonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonGradient.setShape(GradientDrawable.RECTANGLE);
                backgroundColor = buttonGradient;
            } else if (!UNSELECTED_BUTTON_STYLE.isEmpty() && UNSELECTED_BUTTON_STYLE.indexOf("rgb") >= 0) {
                // Solid Color Button Background
                int iBackgroundColor = AppManager.getInstance().getColorWithRGB(UNSELECTED_BUTTON_STYLE);
                GradientDrawable buttonGradient = new GradientDrawable();
                buttonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonGradient.setShape(GradientDrawable.RECTANGLE);
                buttonGradient.setColor(iBackgroundColor);
                backgroundColor = buttonGradient;
            }

            // Set Font Color
            fontColor = Color.rgb(255, 255, 255);
        } else if (AppManager.getInstance().stripeCustomer != null) {

            // Second choice: the card saved on the Stripe customer that onStart requested, used
            // only when no typed or stored card exists.
            String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) {
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    String sLastFour = null;
                    String sCardBrand = null;
                    // Brand and last four are overwritten on each pass, so the loop stops at the
                    // default source if one matches and otherwise ends on the last entry.
                    for (int x = 0; x < jsonArray.length(); x++) {
                        JSONObject item = jsonArray.optJSONObject(x);

                        // Stops at the default source... otherwise ends with the last card in the array
                        sCardBrand = item.optString("brand");
                        sLastFour = item.optString("last4");

                        // With sources [A, B, C] and default_source "B", the label shows B's brand
                        // and last four; with no match it shows C's.
                        if (item.optString("id") != null && item.optString("id").equals(sDefaultSource)) {
                            break;
                        }
                    }

                    // An empty source list leaves both values null, so the label stays "Please
                    // select a card" and Register stays disabled.
                    if (sCardBrand != null && sLastFour != null) {
                        // Display 'Valid' Text
                        textCardName = sCardBrand + " (**** " + sLastFour + ")";
                        isPaymentFormValid = true;

                        // Enable "Register" Button
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            backgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        } else {
                            backgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        }

                        // Set BackGroundColor for Enabled Payment Button
                        if (hasButtonGradientColors) {
                            // Gradient Button Background
                            GradientDrawable buttonGradient = new GradientDrawable(
                                    GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[]{
                                            AppManager.getInstance().getColorWithRGB(buttonGradientColorTopLeft),
                                            AppManager.getInstance().getColorWithRGB(buttonGradientColorBottomRight)
                                    });
                            buttonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            buttonGradient.setShape(GradientDrawable.RECTANGLE);
                            backgroundColor = buttonGradient;
                        } else if (!UNSELECTED_BUTTON_STYLE.isEmpty() && UNSELECTED_BUTTON_STYLE.indexOf("rgb") >= 0) {
                            // Solid Color Button Background
                            int iBackgroundColor = AppManager.getInstance().getColorWithRGB(UNSELECTED_BUTTON_STYLE);
                            GradientDrawable buttonGradient = new GradientDrawable();
                            buttonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            buttonGradient.setShape(GradientDrawable.RECTANGLE);
                            buttonGradient.setColor(iBackgroundColor);
                            backgroundColor = buttonGradient;
                        }

                        // Set Font Color
                        fontColor = Color.rgb(255, 255, 255);
                    }
                }
            }
        }
        // The label and its color show the card found above, or the prompt text in yellow when
        // none was found.
        cardName.setText(textCardName);
        cardName.setTextColor(fontColor);

        // Handle Sales Tax
        if (sUpdatedPlanApplySalesTax.equals("Y") && (this.stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null || AppManager.getInstance().stripeCustomer != null)) {

            // Handle Billing ZIP Code
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
            // The saved ZIP code is empty until a tax lookup has succeeded once, since only
            // processBillingZipCode writes it.
            String billingZipCode = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_BILLING_ZIP_CODE", "");
            // A missing ZIP code or a just-changed card shows the ZIP dialog and disables
            // Register. The flag is reset here, so one card change triggers one prompt.
            if (billingZipCode.isEmpty() || defaultSourceUpdated) {
                isPaymentFormValid = false;
                defaultSourceUpdated = false;
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    backgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                } else {
                    backgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }
                // The plan id is passed through to the tax lookup, and the order amount is sent as
                // empty text.
                displayZipCodeEntryDialog(sPlanId, "");
            } else if (!salesTaxCalculationComplete) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    backgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                } else {
                    backgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }
                isPaymentFormValid = false;

                // A saved ZIP code is priced again without prompting. Register stays disabled
                // until the response sets the flag and calls refreshView; after an error response
                // the flag stays false, so the next refreshView asks again.
                processBillingZipCode(billingZipCode, sPlanId, "");
            }
        }

        // Enable/Disable "Register" Button
        this.registerButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER"));
        // The button text is reset on each pass, which is how the failure handlers replace the
        // "Processing" text.
        this.registerButton.setEnabled(isPaymentFormValid);
        this.registerButton.setBackground(backgroundColor);
    }


    /**
     * Flips the card container between visible and gone, then refreshes so the label and button
     * match the current card.
     */
    private void toggleStripeCardInputContainer() {
        int displayMode = this.stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        this.stripeCardInputWidgetContainer.setVisibility(displayMode);

        refreshView();
    }


    /**
     * Called from each widget event and once at setup. A complete card shows "Save Card" in dark
     * red; otherwise the label shows "Cancel" in gray.
     */
    private void updateStripeCardInputCompleteButton() {
        // Update "Done"/"Cancel" Button Text in Payment Card Widget
        String doneButtonText = this.stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int doneButtonTextColor = this.stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        this.stripeCardInputCompleteButton.setText(doneButtonText);
        this.stripeCardInputCompleteButton.setTextColor(doneButtonTextColor);
    }


    /**
     * Shows a dialog titled "Error" with a single OK button that only dismisses it; the callers
     * restore the Register button themselves.
     */
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        // Display Web Service Error Message
        AlertDialog alert = new AlertDialog.Builder(this.context).create();
        alert.setTitle("Error");
        alert.setMessage(errorMessage);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }


    /**
     * Display dialog to allow user to enter 5 digit ZIP Code
     */
    private void displayZipCodeEntryDialog(final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i("INFO", "Display ZIP Code Entry Dialog");

        // Uses the fragment's root view to play the click, so this needs a created view.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // The dialog uses a custom layout and its own Done button, so it has no standard dialog
        // buttons.
        final AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);

        // "Done" Button
        Button doneButton = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get ZIP Code
                String sZipCode = ((EditText) dialogView.findViewById(R.id.input_zip_code)).getText().toString().trim();
                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Only the trimmed length is checked: " 12345 " trims to five characters and
                // passes, while "1234" fails.
                if (sZipCode.isEmpty() || sZipCode.length() != 5) {
                    // Notify user and allow them an opportunity to retry saving the ZIP code
                    displayZipCodeAlert();
                } else {
                    // ZIP Code valid... continue processing ZIP code
                    processBillingZipCode(sZipCode, sStripeSubscriptionPlanId, sOrderAmount);
                    // The dialog closes only for a five-character entry. After a bad entry it
                    // stays open behind the alert, so the user can correct the ZIP code.
                    alertDialog.dismiss();
                }
            }
        });

        // Display Dialog
        alertDialog.show();
    }


    /**
     * Tell the user that they have entered a bad ZIP Code
     */
    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");

        AlertDialog alert = new AlertDialog.Builder(this.context).create();
        alert.setTitle("Oops!");
        alert.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }


    /**
     * Runs after the subscribe call succeeds. The order id is built by removing the first hyphen
     * from a random UUID and taking ten characters, for example "1b4e28ba-2fa1-..." becomes
     * "1B4E28BA2F". The two follow-up posts are queued without waiting for each other, and the
     * user moves on only after tapping OK.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        // Display "Payment Successful" Text
        registerButton.setText(AppManager.getLocalizedString("com.jalbevel.Swiftwater.STRING_PAYMENT_SUCCESSFUL"));

        // Generate Unique Order Reference ID
        String sUniqueOrderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Get Parameters from Fragment Arguments
        HashMap parametersMap = (HashMap) ((Bundle) CarWashMemberClubUpdateBillingStripeFragment.this.getArguments()).getSerializable("BUNDLE_PARAMETERS_MAP");
        String sUpdatedPlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_ID");
        final String sUpdatedPlanName = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_NAME");

        // Save Subscription Update Order Details
        saveSubscriptionOrderDetailsUpdate(sUniqueOrderReferenceId, sUpdatedPlanId);

        // Update Vehicle Plan
        updateVehiclePlan();

        // Update OneSignal User Tag for Active Subscription
        try {
            // Sets the "activeSubscription" OneSignal tag to "Y"; a JSONException from put is only
            // logged, and the rest of the success flow still runs.
            JSONObject oneSignalOjbect = new JSONObject();
            oneSignalOjbect.put("activeSubscription", "Y");

            OneSignal.sendTags(oneSignalOjbect);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Saves the same "Y" tag value locally; commit writes it synchronously before the dialog
        // is shown.
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0).edit();
        editor.putString("com.jalbevel.Swiftwater.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        editor.commit();

        // Display "Successful Payment Processed" Alert
        AlertDialog alert = new AlertDialog.Builder(this.context).create();
        alert.setTitle("Update Complete!");
        alert.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sUpdatedPlanName + ". Your order ID is " + sUniqueOrderReferenceId + ".");
        // Only the OK button leads to the summary screen; closing the dialog any other way leaves
        // the user on this screen.
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                displayNextView();
            }
        });
        alert.show();
    }


    /**
     * Like displayChargeProcessingError but with a caller-supplied title; the ZIP code tax lookup
     * uses it.
     */
    private void displayError(String errorTitle, String errorMessage) {
        Log.i("INFO", "Display Error... Title [" + errorTitle + "], Message [" + errorMessage + "]");

        // Display Web Service Error Message
        AlertDialog alert = new AlertDialog.Builder(this.context).create();
        alert.setTitle(errorTitle);
        alert.setMessage(errorMessage);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }


    /**
     * Replaces this screen with the plan summary and passes no parameter map.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // Display Car Wash Membership Plan Summary
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }


    /**
     * Process Subscription Update
     *
     * @param sPaymentSourceToken
     * @param sPlanId
     */
    private void subscribeCustomerUpdate(final String sPaymentSourceToken, final String sPlanId) {
        // Posts the payment source and the new plan to the subscription update service. Only this
        // request's success handler moves on to processSuccessfulPayment; every failure path shows
        // an error and calls refreshView to restore the Register button.
        Log.i("INFO", "Subscribe Customer Update... Token ID [" + sPaymentSourceToken + "], Subscription Plan ID [" + sPlanId + "]");

        // The e-mail address and location id come from shared preferences and fall back to empty
        // strings when absent.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        final String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        final String sLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        // Get Vehicle Plan ID from Fragment Arguments
        HashMap parametersMap = (HashMap) ((Bundle) CarWashMemberClubUpdateBillingStripeFragment.this.getArguments()).getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehiclePlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_PLAN_ID");

        // Create POST Parameters for Web Service Call
        final String URL = "https://api.example/ws/mobile/stripesubscribecustomerupdate.php";
        // The map becomes the JSON body below, so the values are sent as JSON strings.
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("email", emailAddress);
        postParameters.put("source", sPaymentSourceToken);
        postParameters.put("planid", sPlanId);
        postParameters.put("locationid", sLocationId);
        postParameters.put("vehicleplanid", sVehiclePlanId);

        // Success Response Handler
        Response.Listener<JSONObject> handleSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                    // getBoolean throws if "error" is missing or not boolean-like, which sends the
                    // response to the generic error message in the catch block.
                    boolean isError = response.getBoolean("error");

                    if (isError) {
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                        refreshView(); // Restore "Register" Button
                    } else {
                        // getString throws if "stripeSubscriptionId" is absent, so a success
                        // response without it is reported as an unexpected error.
                        String sStripeSubscriptionId = response.getString("stripeSubscriptionId");
                        // Stored before processSuccessfulPayment runs, because the order-details
                        // post reads this field.
                        stripeSubscriptionId = sStripeSubscriptionId;
                        processSuccessfulPayment();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView(); // Restore "Register" Button
                }
            }
        };

        // Error Response Handler
        Response.ErrorListener handleError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response on timeouts or connection errors
                String sStatusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                // The response bytes are decoded with the platform default charset, for the log
                // only.
                String sRawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + sStatusCode + "], Raw Data [" + sRawData + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView(); // Restore "Register" Button
            }
        };

        // POST Fields
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, URL, new JSONObject(postParameters), handleSuccess, handleError);

        // Do not cache requests
        jsonObjectRequest.setShouldCache(false);

        // Add timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Process Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParameters.toString() + "]");
    }


    /**
     * Save Subscription Order Details
     */
    private void saveSubscriptionOrderDetailsUpdate(final String sUniqueOrderReferenceId, final String sPlanId) {
        // Records the completed order: id, plan, discount, tax rate and amount, ZIP code and
        // subscription id. Both handlers only log, so a failure here does not reach the user and
        // does not stop the success flow.
        Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID [" + sUniqueOrderReferenceId + "], Subscription Plan ID [" + sPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        final String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        final String sLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        final String sBillingZipCode = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_BILLING_ZIP_CODE", "");

        // Create POST Parameters for Web Service Call
        final String URL = "https://api.example/ws/mobile/savesubscriptiondetailsupdate.php";
        Map<String, String> postParameters = new HashMap<String, String>();

        // Get Parameters from Fragment Arguments
        HashMap parametersMap = (HashMap) ((Bundle) CarWashMemberClubUpdateBillingStripeFragment.this.getArguments()).getSerializable("BUNDLE_PARAMETERS_MAP");
        // The discount value is posted as stored in the map and may be null if the key is absent.
        String sDiscount = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_DISCOUNTED_PLANS");

        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", sUniqueOrderReferenceId);
        postParameters.put("planid", sPlanId);
        postParameters.put("locationid", sLocationId);
        postParameters.put("discount", sDiscount);
        // These come from the tax lookup fields and are still empty when the plan has no sales
        // tax.
        postParameters.put("salestaxrate", sSalesTaxRate);
        postParameters.put("salestaxamount", sSalesTaxAmount);
        postParameters.put("billingzipcode", sBillingZipCode);
        // Filled by the subscribe response handler just before this method is called.
        postParameters.put("stripesubscriptionid", stripeSubscriptionId);

        // Success Response Handler
        Response.Listener<JSONObject> handleSuccess = new Response.Listener<JSONObject>() {
            // The response body is only logged and does not affect the screen.
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
            }
        };

        // Error Response Handler
        Response.ErrorListener handleError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        // POST Fields
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, URL, new JSONObject(postParameters), handleSuccess, handleError);

        // Do not cache requests
        jsonObjectRequest.setShouldCache(false);

        // Add timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Process Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParameters.toString() + "]");
    }


    /**
     * Posts the vehicle's new plan id and plan name, with the vehicle and vehicle plan ids from
     * the arguments. Like the order-details post, both handlers only log.
     */
    private void updateVehiclePlan() {
        Log.i("INFO", "Update Vehicle Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        final String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");
        final String sLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");

        // Create POST Parameters for Web Service Call
        final String URL = "https://api.example/ws/mobile/updatevehicleplan.php";
        Map<String, String> postParameters = new HashMap<String, String>();

        // Get Parameters from Fragment Arguments
        HashMap parametersMap = (HashMap) ((Bundle) CarWashMemberClubUpdateBillingStripeFragment.this.getArguments()).getSerializable("BUNDLE_PARAMETERS_MAP");
        // All four values come from the same argument map that onViewCreated reads.
        String sVehiclePlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_PLAN_ID");
        String sPlanId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_ID");
        final String sUpdatedPlanName = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_UPDATED_PLAN_NAME");
        String sVehicleId = (String) parametersMap.get("com.jalbevel.Swiftwater.KEY_VEHICLE_ID");

        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sLocationId);
        postParameters.put("email", emailAddress);
        postParameters.put("vehicleid", sVehicleId);
        postParameters.put("planid", sPlanId);
        postParameters.put("planname", sUpdatedPlanName);
        postParameters.put("vehicleplanid", sVehiclePlanId);

        // Success Response Handler
        Response.Listener<JSONObject> handleSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Vehicle Plan) = [" + response.toString() + "]");
            }
        };

        // Error Response Handler
        Response.ErrorListener handleError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Vehicle Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        // POST Fields
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, URL, new JSONObject(postParameters), handleSuccess, handleError);

        // Do not cache requests
        jsonObjectRequest.setShouldCache(false);

        // Add timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Process Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParameters.toString() + "]");
    }


    /**
     * Make an HTTP POST to a web service with the billing ZIP Code and receive the sales tax amount, rate and sales tax plan ID
     *
     * @param sBillingZipCode      The 5 digit billing ZIP Code
     * @param sStripeSubscriptionPlanId  The Stripe subscription plan ID
     * @param sOrderAmount         The order amount
     */
    private void processBillingZipCode(final String sBillingZipCode, final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        // Sends the ZIP code and plan to the tax service. On success it saves the ZIP code, stores
        // the rate and amount, marks tax as calculated and calls refreshView, which then enables
        // Register and shows the tax in the price. On failure it only shows a dialog, leaving the
        // flag false.
        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sStripeSubscriptionPlanId + "], Order Amount [" + sOrderAmount + "]");

        // Get Location ID from Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalbevel.Swiftwater.SHARED_PREFERENCES_KEY", 0);
        final String sLocationId = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_LOCATION_ID", "");
        final String emailAddress = sharedPreferences.getString("com.jalbevel.Swiftwater.KEY_USER_EMAIL_ADDRESS", "");

        // Create POST Parameters for Web Service Call
        final String URL = "https://api.example/ws/mobile/processbillingzipcode.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sLocationId);
        postParameters.put("email", emailAddress);
        postParameters.put("zipcode", sBillingZipCode);
        postParameters.put("planid", sStripeSubscriptionPlanId);
        // Both callers in this class pass an empty amount.
        postParameters.put("amount", sOrderAmount);

        // Success Response Handler
        Response.Listener<JSONObject> handleSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {
                    // Boxed Boolean unboxed in the if below; getBoolean never returns null, it
                    // throws instead.
                    Boolean isError = response.getBoolean("error");

                    if (isError) {
                        // Invalid ZIP Code
                        String sErrorMessage = response.getString("errorMessage");
                        displayError("Error", sErrorMessage);
                    } else {
                        // Each of these three getString calls throws if the key is missing, and
                        // the catch block then shows the generic error with nothing saved.
                        String sSalesTaxAmount = response.getString("salesTaxAmount");
                        String sSalesTaxPlanId = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = response.getString("salesTaxRate");

                        // Save ZIP Code
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The ZIP code is saved only after the server accepts it, so a rejected
                        // code is never used for later silent lookups.
                        editor.putString("com.jalbevel.Swiftwater.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        editor.commit();

                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" + sSalesTaxRate + "], Sales Tax Plan ID [" + sSalesTaxPlanId + "]");

                        // The local variables share the field names, so the fields must be
                        // assigned through the qualified this; an unqualified assignment would
                        // write only the locals.
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxRate = sSalesTaxRate;
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxAmount = sSalesTaxAmount;
                        // Setting the flag before refreshView stops that refresh from starting
                        // another lookup.
                        salesTaxCalculationComplete = true;
                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");

                    // Display Error Message
                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        // Error Response Handler
        Response.ErrorListener handleError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or timeout failure: the flag stays false, so Register stays disabled
                // until another refresh retries the lookup.
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");

                // Display Error Message
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        // POST Fields
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, URL, new JSONObject(postParameters), handleSuccess, handleError);

        // Do not cache requests
        jsonObjectRequest.setShouldCache(false);

        // Add timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Process Request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParameters.toString() + "]");
    }


    // HANDLE BROADCAST RECEIVERS

    public class CarWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver {

        /**
         * Kept so the broadcast can reach the fragment's private refreshView.
         */
        private CarWashMemberClubUpdateBillingStripeFragment fragment = null;

        /**
         * onStart passes the fragment itself here when it creates the receiver.
         */
        public CarWashMemberClubUpdateBillingStripeFragmentReceiver(CarWashMemberClubUpdateBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Runs each time the customer-received broadcast arrives while the receiver is registered.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The filter registers only this action, so a match redraws the card label from the
            // newly received Stripe customer.
            if (intent.getAction().equals("com.jalbevel.Swiftwater.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                // Refresh View to Display Updated Payment Method
                this.fragment.refreshView();
            }
        }
    }
}
