/*
 * Robolectric tests of the Wash Club membership screens, run against backend routes and billing
 * held in test packages. They cover the invitation and disclaimer, card entry in the card widget,
 * referral and coupon codes, the billing ZIP and sales tax, and registration both declined and
 * paid. They also cover the summary's plan selection, plan changes and error paths. TestBilling
 * declines charges until setPaid(true) is called. Helpers answer dialogs through Robolectric's
 * latest AlertDialog and read navigation from ShadowLog messages. launchSignedIn must run first,
 * because billing and member write to the user field that it sets.
 */
package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.fragments.AccountOverviewFragment;
import com.jalbevel.Swiftwater.fragments.CarWashMemberClubAddBillingStripeFragment;
import com.jalbevel.Swiftwater.fragments.CarWashMemberClubDisclaimerFragment;
import com.jalbevel.Swiftwater.fragments.CarWashMemberClubFragment;
import com.jalbevel.Swiftwater.fragments.CarWashMemberClubSummaryFragment;
import com.jalbevel.Swiftwater.fragments.CarWashMemberClubUpdateBillingStripeFragment;
import com.jalbevel.Swiftwater.fragments.CarWashMemberClubUpdatePlanFragment;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.backend.MemberClubTestRoutes;
import standin.backend.TestBilling;
import standin.backend.User;

/** A tall screen, so that every plan row of the lists is laid out. */
@Config(qualifiers = "h1200dp")
public class MemberClubTest extends AppTest {
    /**
     * The invitation text that a signed-in non-member sees on the club screen.
     */
    private static final String INVITATION = "Join the Wash Club and wash as often as you like for one monthly price.";

    /**
     * Set by launchSignedIn. Until then it is null, and billing or member would fail on user.put.
     */
    private User user;

    // ---------------------------------------------------------------- jobs

    @Test
    public void clubTabInvitesNonMemberAndContinueLeadsThroughDisclaimer() {
        TabsActivity tabs = launchSignedIn();
        click(tab(tabs, "Wash Club"));
        CarWashMemberClubFragment club = (CarWashMemberClubFragment) current(tabs);
        Button cont = club.getView().findViewById(R.id.button_car_wash_member_club_continue);
        // Continue stays disabled until the membership refresh has answered.
        waitFor("the membership refresh to enable Continue", cont::isEnabled);
        assertTrue(texts(club.getView()).contains(INVITATION));

        click(cont);
        CarWashMemberClubDisclaimerFragment disclaimer = (CarWashMemberClubDisclaimerFragment) current(tabs);
        Button next = disclaimer.getView().findViewById(R.id.button_wash_club_disclaimer_continue);
        // The next button stays disabled until the acknowledge switch is turned on.
        assertFalse(next.isEnabled());
        click(disclaimer.getView().findViewById(R.id.switch_acknowledge));
        assertTrue(next.isEnabled());
        click(next);
        // lastScreenAskedFor is used because the next screen is checked only by the id the app
        // asked for.
        assertEquals("CarWashMemberClubSelectPlan", lastScreenAskedFor());
    }

    @Test
    public void cardTypedInTheWidgetIsShownAndEnablesRegister() {
        TabsActivity tabs = launchSignedIn();
        View view = billing(tabs, "plan_basic").getView();
        TextView card = view.findViewById(R.id.text_car_wash_membership_payment_method);
        Button register = view.findViewById(R.id.button_car_wash_member_club_register);
        assertEquals("Please select a card", card.getText().toString());
        assertFalse(register.isEnabled());

        click(card);
        TextView done = view.findViewById(R.id.text_stripe_card_widget_done);
        // The done label reads Cancel while the widget is empty. Once a complete card is typed it
        // turns into a dark red Save Card.
        assertEquals("Cancel", done.getText().toString());
        typeCard(view);
        assertEquals("Save Card", done.getText().toString());
        assertEquals(Color.rgb(170, 0, 0), done.getCurrentTextColor());
        click(done);
        assertEquals(View.GONE, view.findViewById(R.id.stripe_card_input_widget_container).getVisibility());
        // The label shows the brand and the last four digits of the typed number 4242424242424242.
        assertEquals("Visa (**** 4242)", card.getText().toString());
        assertTrue(register.isEnabled());
        assertNotNull(AppManager.getInstance().creditDebitCard);
    }

    @Test
    public void referralAndCouponCodesAreCheckedByTheBackend() {
        TabsActivity tabs = launchSignedIn();
        View view = billing(tabs, "plan_basic").getView();
        TextView referral = view.findViewById(R.id.text_referral_code_value);
        TextView coupon = view.findViewById(R.id.text_coupon_code_value);
        assertEquals("Enter to save", coupon.getText().toString());

        // An unknown referral code gets the backend's Error alert. A known one is then shown as
        // entered, in white.
        enterCode(referral, R.id.input_referral_code, R.id.button_referral_code_done, "NOBODY");
        assertAlert("Error", "The referral code NOBODY is not valid.");
        enterCode(referral, R.id.input_referral_code, R.id.button_referral_code_done, "jane5");
        waitFor("the referral code", () -> referral.getText().toString().equals("jane5"));
        assertEquals(Color.WHITE, referral.getCurrentTextColor());

        // A whitespace-only code gets the Oops! prompt rather than a backend Error.
        enterCode(coupon, R.id.input_coupon_code, R.id.button_coupon_code_done, "  ");
        assertAlert("Oops!", "Please be sure to enter a coupon code in order to save it.");
        enterCode(coupon, R.id.input_coupon_code, R.id.button_coupon_code_done, "NOPE");
        assertAlert("Error", "The coupon code NOPE is not valid.");
        enterCode(coupon, R.id.input_coupon_code, R.id.button_coupon_code_done, "WELCOME10");
        waitFor("the coupon code", () -> coupon.getText().toString().equals("WELCOME10"));
    }

    @Test
    public void billingZipOfFiveCharactersGetsTheSalesTax() {
        TabsActivity tabs = launchSignedIn();
        View view = billing(tabs, "plan_ultimate").getView();
        // The ultimate plan is sent with apply-sales-tax "Y", so the billing screen opens with the
        // ZIP dialog.
        AlertDialog zip = waitForDialog(R.id.input_zip_code);
        ((EditText) zip.findViewById(R.id.input_zip_code)).setText("6270");
        click(zip.findViewById(R.id.button_zip_code_done));
        assertAlert("Oops!", "Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        assertTrue(zip.isShowing());

        ((EditText) zip.findViewById(R.id.input_zip_code)).setText("62701");
        click(zip.findViewById(R.id.button_zip_code_done));
        assertFalse(zip.isShowing());
        TextView amount = view.findViewById(R.id.text_car_wash_membership_plan_amount);
        // The $2.54 tax appears next to the $29 plan price only after the backend answers for ZIP
        // 62701.
        waitFor("the sales tax", () -> amount.getText().toString().equals("$29 Per Month (+ $2.54 Sales Tax)"));
        assertEquals("62701", prefs().getString(PREFIX + "KEY_BILLING_ZIP_CODE", ""));
    }

    @Test
    public void registerWithBillingUnpaidShowsTheDeclineAndMakesNoMember() {
        TabsActivity tabs = launchSignedIn();
        View view = billing(tabs, "plan_basic").getView();
        Button register = view.findViewById(R.id.button_car_wash_member_club_register);
        enterCard(view);
        register(register);
        // TestBilling has not been set to paid, so the charge is declined.
        waitFor("the decline", () -> alertShowing("Error", "Your card was declined."));
        // After the decline the button returns to Purchase Plan and is enabled again, so the user
        // can retry.
        assertEquals("Purchase Plan", register.getText().toString());
        assertTrue(register.isEnabled());
        assertFalse(user.member());
        // A declined charge must leave no plan and no saved card on the account.
        assertNull(user.data.optJSONArray("vehiclePlans"));
        assertNull(user.data.optJSONArray("stripeCards"));
    }

    @Test
    public void registerWhenPaidSubscribesAndTheSummaryListsThePlan() throws Exception {
        TabsActivity tabs = launchSignedIn();
        // Paid is set before the billing screen opens, so the first attempt already succeeds.
        TestBilling.setPaid(true);
        View view = billing(tabs, "plan_basic").getView();
        enterCard(view);
        register(view.findViewById(R.id.button_car_wash_member_club_register));
        waitFor("the confirmation", () -> alertShowing("Registration Complete!", null));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowMessage(done).contains("you are now subscribed to Basic Wash Club."));
        // The purchase flag reaches the app only through a content refresh, hence the wait.
        waitFor("the purchase to reach the content", () -> "Y".equals(
                AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased")));
        assertTrue(user.member());
        assertEquals("Y", AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription"));

        // The confirmation's neutral button leads to the summary screen.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(0);
        CarWashMemberClubSummaryFragment summary = (CarWashMemberClubSummaryFragment) current(tabs);
        waitFor("the vehicle plans", () -> texts(summary.getView()).contains("Basic Wash Club"));
        assertTrue(texts(summary.getView()).contains("Honda Civic Blue"));
    }

    @Test
    public void couponAcceptedBeforeADeclineDiscountsTheChargeWhenPaid() throws Exception {
        TabsActivity tabs = launchSignedIn();
        View view = billing(tabs, "plan_basic").getView();
        Button register = view.findViewById(R.id.button_car_wash_member_club_register);
        TextView coupon = view.findViewById(R.id.text_coupon_code_value);
        enterCard(view);
        enterCode(coupon, R.id.input_coupon_code, R.id.button_coupon_code_done, "welcome10");
        waitFor("the coupon code", () -> coupon.getText().toString().equals("welcome10"));
        // A coupon has been entered, so there is no Missing Coupon Code reminder and the terms
        // dialog comes straight after the click.
        click(register);
        acceptTerms(register);
        assertAlert("Error", "Your card was declined.");

        TestBilling.setPaid(true);
        click(register);
        acceptTerms(register);
        waitFor("the order", () -> user.data.has("orders"));
        // The coupon accepted before the decline must still be sent with the order that succeeds.
        assertEquals("welcome10", user.data.getJSONArray("orders").getJSONObject(0).getString("couponcode"));
        // 17.10 is 90% of the basic plan's 19.00.
        assertEquals("17.10", user.data.getJSONArray("subscriptions").getJSONObject(0).getString("amount"));
    }

    @Test
    public void summarySelectsTheVehiclePlanAndStartsWashing() throws Exception {
        TabsActivity tabs = launchSignedIn();
        // The account becomes a member after launch, so the tab click must load the summary rather
        // than the invitation.
        member(plan("VP1", "plan_basic", "N", null));
        click(tab(tabs, "Wash Club"));
        waitFor("the summary", () -> current(tabs) instanceof CarWashMemberClubSummaryFragment);
        View view = current(tabs).getView();
        ListView list = view.findViewById(R.id.listview_vehicles_plans);
        waitFor("the vehicle plans", () -> list.getChildCount() == 1);
        // With a single active plan the row is selected without a tap.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.image_selected_checkmark).getVisibility());

        click(view.findViewById(R.id.button_car_wash_member_club_start_washing));
        assertEquals("CarWashMemberClubCheckIn", lastScreenAskedFor());
    }

    @Test
    public void changePlanIsChargedDeclinedByDefaultAndDoneWhenPaid() throws Exception {
        TabsActivity tabs = launchSignedIn();
        member(plan("VP1", "plan_basic", "N", null));
        // A saved ZIP lets the update billing screen show the sales tax without asking for one.
        prefs().edit().putString(PREFIX + "KEY_BILLING_ZIP_CODE", "62701").commit();
        CarWashMemberClubSummaryFragment summary = show(tabs, "CarWashMemberClubSummary", "", false, null);
        ListView plans = summary.getView().findViewById(R.id.listview_vehicles_plans);
        waitFor("the vehicle plans", () -> plans.getChildCount() == 1);
        click(plans.getChildAt(0).findViewById(R.id.text_membership_change_plan));

        CarWashMemberClubUpdatePlanFragment update = (CarWashMemberClubUpdatePlanFragment) current(tabs);
        ListView choices = update.getView().findViewById(R.id.listview_membership_plans);
        Button cont = update.getView().findViewById(R.id.button_update_plan_continue);
        waitFor("the plans", () -> choices.getChildCount() == 2);
        // The first choice is the basic plan, shown with its price and features.
        assertEquals(List.of("Basic Wash Club", "$19", "per month", "Exterior wash and dry"), texts(choices.getChildAt(0)));
        click(choices.getChildAt(0));
        // Picking the plan the vehicle already has leaves Continue disabled.
        assertFalse(cont.isEnabled());
        click(choices.getChildAt(1));
        click(cont);

        CarWashMemberClubUpdateBillingStripeFragment billing = (CarWashMemberClubUpdateBillingStripeFragment) current(tabs);
        Button register = billing.getView().findViewById(R.id.button_car_wash_member_club_register);
        TextView amount = billing.getView().findViewById(R.id.text_car_wash_membership_plan_amount);
        waitFor("the saved card and tax", () -> register.isEnabled() && amount.getText().toString().contains("Sales Tax"));
        assertEquals("Visa (**** 4242)", ((TextView) billing.getView().findViewById(R.id.text_car_wash_membership_payment_method)).getText().toString());
        click(register);
        waitFor("the decline", () -> alertShowing("Error", "Your card was declined."));
        // After the decline the vehicle plan on the backend is still the basic one.
        assertEquals("plan_basic", user.data.getJSONArray("vehiclePlans").getJSONObject(0).getString("planId"));

        TestBilling.setPaid(true);
        // The wait covers the button staying off between the decline and its reset.
        waitFor("Register again", register::isEnabled);
        click(register);
        waitFor("the update", () -> alertShowing("Update Complete!", null));
        // 31.54 is the ultimate plan's $29 plus the $2.54 tax shown for ZIP 62701.
        assertEquals("31.54", user.data.getJSONArray("subscriptions").getJSONObject(0).getString("amount"));
        waitFor("the plan change", () -> user.data.optJSONArray("vehiclePlans").optJSONObject(0).optString("planId").equals("plan_ultimate"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(0);
        View list = current(tabs).getView();
        waitFor("the summary", () -> texts(list).contains("Ultimate Wash Club"));
    }

    // ---------------------------------------------------------------- rules, branches and error paths

    @Test
    public void signedOutClubTabSignsInFirstAndComesBackToTheInvitation() {
        // No signIn is done, so the club tab must open the account screen first.
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Wash Club"));
        AccountOverviewFragment account = (AccountOverviewFragment) current(tabs);
        assertTrue(texts(account.getView()).contains(AppManager.getLocalizedString(PREFIX + "STRING_YOUR_MEMBERSHIP_AWAITS")));
        ((EditText) account.getView().findViewById(R.id.edit_account_stand_in_email)).setText("sam@example.com");
        ((EditText) account.getView().findViewById(R.id.edit_account_stand_in_first_name)).setText("Sam");
        click(account.getView().findViewById(R.id.button_account_stand_in_sign_in));
        // After signing in, the app is expected to return to the club screen on its own.
        quiet();

        CarWashMemberClubFragment club = (CarWashMemberClubFragment) current(tabs);
        Button cont = club.getView().findViewById(R.id.button_car_wash_member_club_continue);
        waitFor("the membership refresh to enable Continue", cont::isEnabled);
        assertTrue(texts(club.getView()).contains(INVITATION));
    }

    @Test
    public void failedAutoApplyCouponCheckDoesNotHideLaterCouponErrors() throws Exception {
        TabsActivity tabs = launchSignedIn();
        // The auto-apply code makes the billing screen check a coupon as it opens.
        AppManager.getInstance().appContent.getJSONObject("coupons").put("couponCodeAutoApplyMember", "WELCOME10");
        // With the route unreachable that check ends in an Error alert, which is dismissed before
        // the route is restored.
        MemberClubTestRoutes.unreachable("/ws/mobile/validatecouponcode.php");
        try {
            View view = billing(tabs, "plan_basic").getView();
            waitFor("the failed check", () -> alertShowing("Error", null));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            MemberClubTestRoutes.restore();
            enterCode(view.findViewById(R.id.text_coupon_code_value), R.id.input_coupon_code, R.id.button_coupon_code_done, "NOPE");
            assertAlert("Error", "The coupon code NOPE is not valid.");
        } finally {
            // Restoring in finally keeps the route working for later tests even when an assertion
            // fails.
            MemberClubTestRoutes.restore();
        }
    }

    @Test
    public void unknownBillingZipShowsTheBackendErrorAndKeepsRegisterOff() {
        TabsActivity tabs = launchSignedIn();
        View view = billing(tabs, "plan_ultimate").getView();
        enterCard(view);
        AlertDialog zip = waitForDialog(R.id.input_zip_code);
        ((EditText) zip.findViewById(R.id.input_zip_code)).setText("99999");
        click(zip.findViewById(R.id.button_zip_code_done));
        // The backend's message for a ZIP without a tax rate is shown as it stands.
        assertAlert("Error", "We could not find a sales tax rate for ZIP code 99999. Please check the ZIP code and try again.");
        assertFalse(view.findViewById(R.id.button_car_wash_member_club_register).isEnabled());
        // The rejected ZIP must not be saved.
        assertEquals("", prefs().getString(PREFIX + "KEY_BILLING_ZIP_CODE", ""));
    }

    @Test
    public void summaryAsksToPickAmongActivePlansAndIgnoresCancelledOnes() throws Exception {
        TabsActivity tabs = launchSignedIn();
        // Two active plans and one cancelled one, in list order, so none is preselected.
        member(plan("VP1", "plan_basic", "N", null), plan("VP2", "plan_ultimate", "N", null),
                plan("VP3", "plan_basic", "Y", System.currentTimeMillis()));
        CarWashMemberClubSummaryFragment summary = show(tabs, "CarWashMemberClubSummary", "", false, null);
        ListView list = summary.getView().findViewById(R.id.listview_vehicles_plans);
        waitFor("the vehicle plans", () -> list.getChildCount() == 3);
        View cancelled = list.getChildAt(2);
        // The cancelled row at index 2 shows the X and hides Change Plan.
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.image_cancelled_x).getVisibility());
        assertEquals(View.GONE, cancelled.findViewById(R.id.text_membership_change_plan).getVisibility());
        Button start = summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing);

        click(start);
        // With two active plans and none chosen, Start Washing asks the user to pick a row.
        assertAlert("Oops!", "Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.");
        click(cancelled);
        click(start);
        // Tapping the cancelled row selects nothing, so the same Oops! prompt returns. A null
        // message accepts any message.
        assertAlert("Oops!", null);
        click(list.getChildAt(1));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.image_selected_checkmark).getVisibility());
        click(start);
        assertEquals("CarWashMemberClubCheckIn", lastScreenAskedFor());
    }

    @Test
    public void plansArrivingAfterBackFromChangePlanChangeNothing() throws Exception {
        TabsActivity tabs = launchSignedIn();
        member(plan("VP1", "plan_basic", "N", null));
        CarWashMemberClubSummaryFragment summary = show(tabs, "CarWashMemberClubSummary", "", false, null);
        ListView list = summary.getView().findViewById(R.id.listview_vehicles_plans);
        waitFor("the vehicle plans", () -> list.getChildCount() == 1);
        // The stand-in answers no call while its state is held, so the plans come after Back.
        synchronized (backend()) {
            click(list.getChildAt(0).findViewById(R.id.text_membership_change_plan));
            click(current(tabs).getView().findViewById(R.id.img_car_wash_member_club_update_plan_back_button));
        }
        // Once the held state is released, the plans answer arrives while the summary is back on
        // screen.
        quiet();
        // The log line proves that the plans response was handled, and the next check proves it
        // did not move the screen.
        assertTrue(ShadowLog.getLogsForTag("INFO").stream().anyMatch(item -> item.msg.startsWith("Web Service Response (Get Car Wash Membership Plans)")));
        assertTrue(current(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    // ---------------------------------------------------------------- helpers

    private TabsActivity launchSignedIn() {
        // signIn returns the backend's User. The wait makes sure the card customer exists before
        // any billing screen opens.
        user = signIn("pat@example.com", "Pat");
        TabsActivity tabs = launchTabs();
        waitFor("the card customer", () -> user.data.has("stripeCustomerId"));
        return tabs;
    }

    /**
     * Finds a tab by any text in its view tree. The AssertionError fails the test when no tab
     * matches.
     */
    private static View tab(TabsActivity tabs, String title) {
        for (int i = 0; i < tabs.getBottomButtonBar().getChildCount(); i++) {
            View tab = tabs.getBottomButtonBar().getChildAt(i);
            if (texts(tab).contains(title)) {
                return tab;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /** The billing screen as the plan picker and vehicles screens open it, for the Honda. */
    private CarWashMemberClubAddBillingStripeFragment billing(TabsActivity tabs, String planId) {
        // Replaces the vehicles with one Honda whose id VEH1 matches KEY_VEHICLE_ID below.
        user.put("vehicles", new JSONArray().put(new JSONObject(new HashMap<>(Map.of("vehicleId", "VEH1",
                "make", "Honda", "model", "Civic", "color", "Blue", "licensePlateNumber", "ABC123", "licensePlateStateCode", "IL")))));
        // Only "plan_ultimate" is told apart. Any other id gets the basic name, the 19.00 price
        // and no sales tax.
        boolean ultimate = planId.equals("plan_ultimate");
        HashMap<String, String> params = new HashMap<>();
        params.put(PREFIX + "KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
        params.put(PREFIX + "KEY_DISCOUNTED_PLANS", "N");
        params.put(PREFIX + "KEY_RFID_TAG_NUMBER", "");
        params.put(PREFIX + "KEY_SELECTED_PLAN_ID", planId);
        params.put(PREFIX + "KEY_SELECTED_PLAN_NAME", ultimate ? "Ultimate Wash Club" : "Basic Wash Club");
        params.put(PREFIX + "KEY_SELECTED_PLAN_MONTHLY_PRICE", ultimate ? "29.00" : "19.00");
        params.put(PREFIX + "KEY_SELECTED_PLAN_APPLY_SALES_TAX", ultimate ? "Y" : "N");
        params.put(PREFIX + "KEY_VEHICLE_ID", "VEH1");
        params.put(PREFIX + "KEY_VEHICLE_DESCRIPTION", "Honda Civic Blue");
        CarWashMemberClubAddBillingStripeFragment billing = show(tabs, "CarWashMemberClubAddBillingStripe", "", false, params);
        // The screen loads the card customer as it opens, so the test waits before touching the
        // card row.
        waitFor("the card customer", () -> AppManager.getInstance().stripeCustomer != null);
        return billing;
    }

    private static void typeCard(View view) {
        CardInputWidget widget = view.findViewById(R.id.card_input_widget);
        widget.setCardNumber("4242424242424242");
        // The expiry of 12/2030 together with the CVC completes the card, which turns the widget's
        // done label into Save Card.
        widget.setExpiryDate(12, 2030);
        widget.setCvcCode("123");
        settle(0);
    }

    private static void enterCard(View view) {
        click(view.findViewById(R.id.text_car_wash_membership_payment_method));
        typeCard(view);
        click(view.findViewById(R.id.text_stripe_card_widget_done));
    }

    /** Register, answering No to the coupon reminder and accepting the terms. */
    private static void register(Button register) {
        // No coupon has been entered, so the reminder appears. assertAlert answers with its
        // negative button, the "No".
        click(register);
        assertAlert("Missing Coupon Code", "You have not entered a coupon code. Do you have one?");
        acceptTerms(register);
    }

    private static void acceptTerms(Button register) {
        AlertDialog terms = waitForDialog(R.id.button_wash_club_term_conditions_accept);
        click(terms.findViewById(R.id.button_wash_club_term_conditions_accept));
        // The label changes at once on accepting, before any backend answer.
        assertEquals("Processing...", register.getText().toString());
    }

    private static void enterCode(TextView row, int input, int done, String code) {
        click(row);
        // Opening the row shows a dialog. Waiting for the one that holds this input skips any
        // other dialog that may be latest.
        AlertDialog dialog = waitForDialog(input);
        ((EditText) dialog.findViewById(input)).setText(code);
        click(dialog.findViewById(done));
        settle(0);
    }

    /** Waits for an alert with this title (and message, unless null), then answers its first button. */
    private static void assertAlert(String title, String message) {
        waitFor("alert " + title + ": " + message, () -> alertShowing(title, message));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is tried first, so two-button questions are answered No. If no
        // button is visible, nothing is clicked.
        for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
            if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE) {
                alert.getButton(which).performClick();
                settle(0);
                return;
            }
        }
    }

    private static boolean alertShowing(String title, String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null title into "null", so a dialog without a title matches no
        // real title.
        return alert != null && alert.isShowing() && title.equals(String.valueOf(org.robolectric.Shadows.shadowOf(alert).getTitle()))
                && (message == null || message.equals(shadowMessage(alert)));
    }

    private static String shadowMessage(AlertDialog alert) {
        return String.valueOf(org.robolectric.Shadows.shadowOf(alert).getMessage());
    }

    private static AlertDialog waitForDialog(int viewId) {
        waitFor("a dialog with " + viewId, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog().findViewById(viewId) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The fragment id the app last asked the tabs to show, whether or not this build has its screen. */
    private static String lastScreenAskedFor() {
        String last = null;
        // Scans every log line and keeps the last match. The id is the text between the mark and
        // the first ']'. Null means that no screen was asked for.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String mark : new String[] {"Display Fragment [", "No Screen for Fragment ID ["}) {
                if (item.msg.startsWith(mark)) {
                    last = item.msg.substring(mark.length(), item.msg.indexOf(']'));
                }
            }
        }
        return last;
    }

    /** A vehicle plan of the Honda as the backend keeps it. */
    private static JSONObject plan(String id, String planId, String cancelled, Long cancelledAt) throws Exception {
        // Each vehicle id is "VEH-" plus the plan id. The next billing time is one day (86400000
        // ms) from now. The plan name follows from planId.
        return new JSONObject().put("vehiclePlanId", id).put("vehicleId", "VEH-" + id).put("make", "Honda").put("model", "Civic")
                .put("color", "Blue").put("licensePlateNumber", "ABC123").put("licensePlateStateCode", "IL").put("planId", planId)
                .put("planName", planId.equals("plan_basic") ? "Basic Wash Club" : "Ultimate Wash Club").put("discountPlan", "N")
                .put("cancelled", cancelled).put("cancelledDateTimeUTC", cancelledAt == null ? JSONObject.NULL : cancelledAt)
                .put("nextBillingDateTimeUTC", System.currentTimeMillis() + 86400000L).put("nextMemberWashDateTime", "")
                .put("stripeSubscriptionId", "sub_" + id);
    }

    /** Makes the account a member directly (test code only), with these plans and a saved Visa. */
    private void member(JSONObject... plans) throws Exception {
        user.put("member", true);
        user.put("vehiclePlans", new JSONArray(List.of(plans)));
        // The saved Visa ending 4242 is the default source, so the update billing screen shows
        // Visa (**** 4242) and enables Register.
        user.put("stripeCards", new JSONArray().put(new JSONObject().put("id", "card_saved").put("brand", "Visa").put("last4", "4242")));
        user.put("stripeDefaultSource", "card_saved");
    }
}
