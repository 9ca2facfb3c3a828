/*
 * Robolectric tests that drive TabsActivity through the account balance, reload and pet wash club
 * screens, checking views, dialogs, preferences and the backend's User record after each step.
 * Each test seeds a User through signIn before launching the tabs. It then reaches a screen by
 * tapping a bottom tab or by asking the activity for a fragment id, and waits for asynchronous
 * answers before asserting. Screens outside this class are checked by the fragment id
 * MemberClubWashTest.lastShown() reports. The AppManager singleton, shared preferences and
 * ShadowAlertDialog's latest dialog carry state between the steps of a test, so the order of calls
 * matters.
 */
package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.fragments.AccountOverviewFragment;
import com.jalbevel.Swiftwater.fragments.BalanceMonerisFragment;
import com.jalbevel.Swiftwater.fragments.PetWashMemberClubSummaryFragment;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.backend.User;

public class BalancePetTest extends AppTest {
    private static final String EMAIL = "dana@example.com";
    /**
     * The status line the Nayax dialog shows once the wash has settled; the run-through test waits
     * for it as the last machine step.
     */
    private static final String THANK_YOU = "Thank you for stopping by today. We look forward to seeing you soon!";

    // ---- Jobs: account balance ----

    @Test
    public void balanceShowsCardNameAndBalanceOverTheBlurredBackground() {
        // put on the returned User seeds the balance the Balance tab reads, so the card must show
        // 12.5 formatted to two places as "$12.50".
        signIn(EMAIL, "Dana").put("balance", 12.5);
        TabsActivity tabs = launchTabs();
        Fragment screen = openTab(tabs, "Balance");
        assertEquals("Swiftwater Card", text(screen, R.id.text_virtual_card_name));
        assertEquals("$12.50", text(screen, R.id.text_virtual_card_balance));
        View container = screen.getView().findViewById(R.id.fragment_balance_moneris_container);
        // The background is set after the tab opens, so the test polls until it is a
        // BitmapDrawable instead of reading it at once.
        waitFor("the background picture", () -> container.getBackground() instanceof BitmapDrawable);
        Bitmap background = ((BitmapDrawable) container.getBackground()).getBitmap();
        // The picture has sharp stripes of two colours; blurred, a dark stripe comes out lighter.
        assertEquals(64, background.getWidth());
        // Colours are ARGB ints, so & 0xff keeps the blue channel: at (4, 32) the pixel must
        // differ from the dark stripe's 0xFF0B3D63 and have blue above its 0x63, which only mixing
        // with the lighter stripe gives.
        assertNotEquals(0xFF0B3D63, background.getPixel(4, 32));
        assertTrue((background.getPixel(4, 32) & 0xff) > 0x63);
        // Holds the test open until the Moneris customer is stored on the AppManager singleton, so
        // no later test starts while that load is still running.
        waitFor("the Moneris customer", () -> AppManager.getInstance().monerisCustomer != null);
    }

    @Test
    public void reloadAmountsWithBonusesAndSelectPaymentGoesOnToPayment() {
        signIn(EMAIL, "Dana");
        TabsActivity tabs = launchTabs();
        Fragment screen = openTab(tabs, "Balance");
        ViewGroup amounts = screen.getView().findViewById(R.id.reload_buttons_container);
        // Three buttons give five texts, because $25 and $50 each carry a second bonus line; so
        // child 0 is $10 and child 1 is $25.
        assertEquals(Arrays.asList("$10", "$25", "+ $5 FREE", "$50", "+ $10 FREE"), texts(amounts));
        Button select = screen.getView().findViewById(R.id.button_balance_moneris_select_payment_method);
        // Select Payment stays disabled, and the amount line prompts, until an amount is tapped.
        assertFalse(select.isEnabled());
        assertEquals("Select reload amount above", text(screen, R.id.text_balance_moneris_payment_amount));
        click(amounts.getChildAt(1));
        // Child 1 fills in both parts: "$25" plus its bonus "+ $5 FREE" reads "$25 (+ $5 FREE)",
        // and the tapped button's fill turns to 0xFF1565C0.
        assertEquals("$25 (+ $5 FREE)", text(screen, R.id.text_balance_moneris_payment_amount));
        assertEquals(0xFF1565C0, ((GradientDrawable) amounts.getChildAt(1).getBackground()).getColor().getDefaultColor());
        click(select);
        assertEquals("BalanceMonerisPayment", MemberClubWashTest.lastShown());
    }

    @Test
    public void realexPayShowsTheAmountAndGoesOnToThePaymentPage() {
        signIn(EMAIL, "Dana");
        TabsActivity tabs = launchTabs();
        Fragment screen = openTab(tabs, "Wallet");
        ViewGroup amounts = screen.getView().findViewById(R.id.reload_buttons_container);
        // The Wallet tab shows the Realex screen, whose bonus lines say "BONUS" where the Moneris
        // screen says "FREE".
        assertEquals(Arrays.asList("$10", "$25", "+ $5 BONUS", "$50", "+ $10 BONUS"), texts(amounts));
        Button pay = screen.getView().findViewById(R.id.button_balance_realex_pay);
        assertFalse(pay.isEnabled());
        click(amounts.getChildAt(0));
        // Child 0 has no bonus, so the amount line is just "$10" with no bracket.
        assertEquals("$10", text(screen, R.id.text_balance_realex_payment_amount));
        click(pay);
        assertEquals("BalanceRealexHostedPaymentPage", MemberClubWashTest.lastShown());
    }

    @Test
    public void downloadCreditAlertShowsOnce() {
        signIn(EMAIL, "Dana").put("downloadCredit", 5);
        TabsActivity tabs = launchTabs();
        openTab(tabs, "Balance");
        // With downloadCredit 5 the alert shows as soon as Balance opens, naming the user and the
        // credit formatted as "$5.00".
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Congratulations, Dana!", shadowOf(alert).getTitle().toString());
        assertEquals("You just earned a FREE $5.00 credit on your Swiftwater Card for signing up and being a valued customer!",
                shadowOf(alert).getMessage().toString());
        // The shown flag is kept in preferences under the prefixed key; it is what stops the alert
        // from coming back on the Wallet tab.
        assertTrue(prefs().getBoolean(PREFIX + "KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false));
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // reset clears the latest dialog, so the null check below only sees an alert raised after
        // this point; quiet lets the Wallet tab's pending work finish before it.
        ShadowAlertDialog.reset();
        openTab(tabs, "Wallet");
        quiet();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void balanceTopUpShowsTheNewBalance() {
        User user = signIn(EMAIL, "Dana");
        user.put("balance", 12.5);
        TabsActivity tabs = launchTabs();
        // The top-up is sent only once a device id is stored, the order this test keeps.
        waitFor("the device id", () -> !AppManager.getInstance().getStoredDeviceId().isEmpty());
        Fragment screen = openTab(tabs, "Balance");
        // updateAccountBalance adds to the current balance: 12.50 + 25.00 shows "$37.50" and
        // leaves 37.5 in the User record.
        tabs.updateAccountBalance("25.00");
        waitFor("the new balance", () -> text(screen, R.id.text_virtual_card_balance).equals("$37.50"));

        assertEquals(37.5, user.number("balance"), 0.001);
    }

    // ---- Jobs: pet wash member club ----

    @Test
    public void nonMemberSeesTheInvitationAndContinuesToPlanSelection() {
        signIn(EMAIL, "Dana");
        TabsActivity tabs = launchTabs();
        Fragment screen = openTab(tabs, "Pet Wash");
        assertTrue(text(screen, R.id.text_pet_wash_member_club_overview).startsWith("Join the Pet Wash Club"));
        Button next = screen.getView().findViewById(R.id.button_pet_wash_member_club_continue);
        // Continue is enabled only once the membership check has answered, so it is clicked only
        // after that.
        waitFor("the membership check", next::isEnabled);
        click(next);
        assertEquals("PetWashMemberClubSelectPlan", MemberClubWashTest.lastShown());
    }

    @Test
    public void memberSummaryListsTheirPetPlans() {
        // member marks the account and gives it two pet plans, so the summary list must show two
        // rows in that order.
        member(signIn(EMAIL, "Dana"), plan("PET-1", "PLAN-A", "Unlimited Pet Wash"), plan("PET-2", "PLAN-B", "Four Pet Washes"));
        TabsActivity tabs = launchTabs();
        openTab(tabs, "Pet Wash");
        // For a member, the Pet Wash tab moves on to the summary only after an answer arrives,
        // hence the wait before reading the current fragment.
        waitFor("the summary", () -> current(tabs) instanceof PetWashMemberClubSummaryFragment);
        Fragment summary = current(tabs);
        ListView list = rows(summary, 2);
        assertEquals("Welcome, Dana!", text(summary, R.id.text_pet_wash_member_club_summary_welcome));
        // Row 0's texts come out as the plan name, the planLimits and planUsage strings plan()
        // derives from it, then the Change Plan link.
        assertEquals(Arrays.asList("Unlimited Pet Wash", "Unlimited Pet Wash limits", "Unlimited Pet Wash usage", "Change Plan"), texts(list.getChildAt(0)));
        assertEquals("Four Pet Washes", ((TextView) list.getChildAt(1).findViewById(R.id.text_membership_plan)).getText().toString());
    }

    @Test
    public void selectingAPlanAndStartWashingGoesOnToCheckIn() {
        member(signIn(EMAIL, "Dana"), plan("PET-1", "PLAN-A", "Unlimited Pet Wash"), plan("PET-2", "PLAN-B", "Four Pet Washes"));
        TabsActivity tabs = launchTabs();
        // show asks for the summary by fragment id, skipping the tab's membership routing.
        Fragment summary = show(tabs, "PetWashMemberClubSummary", "", false, null);
        // Tapping row 1 selects it; the list is fetched again so the checkmark is read after the
        // tap, visible only on the selected row.
        click(rows(summary, 2).getChildAt(1));
        ListView list = rows(summary, 2);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.image_selected_checkmark).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.image_selected_checkmark).getVisibility());
        click(summary.getView().findViewById(R.id.button_pet_wash_member_club_start_washing));
        assertEquals("PetWashMemberClubCheckIn", MemberClubWashTest.lastShown());
    }

    @Test
    public void startWashingWithNoPlanSelectedShowsTheAlert() {
        member(signIn(EMAIL, "Dana"), plan("PET-1", "PLAN-A", "Unlimited Pet Wash"), plan("PET-2", "PLAN-B", "Four Pet Washes"));
        TabsActivity tabs = launchTabs();
        Fragment summary = show(tabs, "PetWashMemberClubSummary", "", false, null);
        // rows is called only to wait for both rows; with two plans and none tapped, Start Washing
        // must raise the alert and leave the summary showing.
        rows(summary, 2);
        click(summary.getView().findViewById(R.id.button_pet_wash_member_club_start_washing));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops!", shadowOf(alert).getTitle().toString());
        assertEquals("Please tap on and select the pet wash plan above that you are using for this visit before proceeding.", shadowOf(alert).getMessage().toString());
        assertTrue(current(tabs) instanceof PetWashMemberClubSummaryFragment);
    }

    @Test
    public void nayaxPetWashRunsTheMachineStepsToTheEnd() {
        member(signIn(EMAIL, "Dana"), plan("PET-1", "PLAN-A", "Unlimited Pet Wash"));
        TabsActivity tabs = launchTabs();
        // The nayax params name machine "NX-7", which is why the status line reads "Contacting
        // machine NX-7...".
        Fragment screen = show(tabs, "PetWashMemberClubNayax", "", false, nayax("PET-1", "PLAN-A"));
        assertEquals("Deluxe Pet Wash", text(screen, R.id.text_pet_wash_member_club_program_name));
        Button activate = screen.getView().findViewById(R.id.button_activate_nayax_machine);
        click(activate);
        // While the request runs the button reads "Processing..." and is disabled, so a second tap
        // can't start another.
        assertEquals("Processing...", activate.getText().toString());
        assertFalse(activate.isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView status = dialog.findViewById(R.id.nayax_transaction_status_description);
        waitFor("the machine to be contacted", () -> status.getText().toString().equals("Contacting machine NX-7..."));
        waitFor("the wash to settle", () -> status.getText().toString().equals(THANK_YOU));
        // When the thank-you text is up the spinner is gone, and Close returns to the summary.
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_spinner_nayax_transaction_status).getVisibility());
        click(dialog.findViewById(R.id.button_nayax_transaction_status_close));
        assertTrue(current(tabs) instanceof PetWashMemberClubSummaryFragment);
    }

    @Test
    public void aNayaxPetWashNoLongerReachedCanBeClosedAndIsNoLongerAskedAfter() {
        member(signIn(EMAIL, "Dana"), plan("PET-1", "PLAN-A", "Unlimited Pet Wash"));
        TabsActivity tabs = launchTabs();
        Fragment screen = show(tabs, "PetWashMemberClubNayax", "", false, nayax("PET-1", "PLAN-A"));
        Button activate = screen.getView().findViewById(R.id.button_activate_nayax_machine);
        // The label is kept to check that closing the dialog puts the button back as it was.
        String label = activate.getText().toString();
        click(activate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView status = dialog.findViewById(R.id.nayax_transaction_status_description);
        View close = dialog.findViewById(R.id.button_nayax_transaction_status_close);
        waitFor("the machine to be contacted", () -> status.getText().toString().equals("Contacting machine NX-7..."));
        // loseConnection cuts the backend off and returns a counter of the status checks tried
        // after that; Close appears only after a check fails.
        AtomicInteger tried = loseConnection();
        waitFor("Close after a failed status check", close::isShown);
        click(close);
        assertFalse(dialog.isShowing());
        assertEquals(label, activate.getText().toString());
        assertTrue(activate.isEnabled());
        // Closing must stop the polling: after settle(3200) the counter must still hold the value
        // read at close.
        int polls = tried.get();
        settle(3200);
        assertEquals(polls, tried.get());
    }

    @Test
    public void nayaxPetWashForAPlanNotHeldShowsTheErrorAndLeaves() {
        member(signIn(EMAIL, "Dana"), plan("PET-1", "PLAN-A", "Unlimited Pet Wash"));
        TabsActivity tabs = launchTabs();
        // PET-9 is not among the account's plans, so activation is refused with a message and
        // Close goes back to the summary.
        Fragment screen = show(tabs, "PetWashMemberClubNayax", "", false, nayax("PET-9", "PLAN-A"));
        click(screen.getView().findViewById(R.id.button_activate_nayax_machine));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View close = dialog.findViewById(R.id.button_nayax_transaction_status_close);
        waitFor("the refusal", () -> close.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) dialog.findViewById(R.id.nayax_transaction_status_description)).getText().toString().startsWith("We could not find an active pet wash plan"));
        click(close);
        assertTrue(current(tabs) instanceof PetWashMemberClubSummaryFragment);
    }

    // ---- Rules and branches the jobs rest on ----

    @Test
    public void signedOutUsersAreSentToSignInAndComeBackToTheirBalance() {
        // The account exists but no one is signed in, so Pet Wash shows the signed-out text and
        // Balance opens the account overview instead.
        backend().user("YOUR_APP_ID", EMAIL).put("balance", 12.5);
        TabsActivity tabs = launchTabs();
        assertTrue(texts(openTab(tabs, "Pet Wash").getView()).contains("Your Membership Awaits"));
        Fragment gate = openTab(tabs, "Balance");
        assertTrue(gate instanceof AccountOverviewFragment);
        assertTrue(texts(gate.getView()).contains("Your Account Balance"));
        ((EditText) gate.getView().findViewById(R.id.edit_account_stand_in_email)).setText(EMAIL);
        ((EditText) gate.getView().findViewById(R.id.edit_account_stand_in_first_name)).setText("Dana");
        // After signing in through the form the app returns to the Balance screen that was asked
        // for and loads the account's 12.50.
        click(gate.getView().findViewById(R.id.button_account_stand_in_sign_in));
        quiet();
        Fragment screen = current(tabs);
        assertTrue(screen instanceof BalanceMonerisFragment);
        waitFor("the account's balance", () -> text(screen, R.id.text_virtual_card_balance).equals("$12.50"));
    }


    @Test
    public void creditPromptFromAppManagerCountsForTheBalanceScreensToo() {
        // An empty first name drops it from the text: "Congratulations!" here against
        // "Congratulations, Dana!" above, and "You earned" against "You just earned".
        signIn(EMAIL, "").put("downloadCredit", 5);
        TabsActivity tabs = launchTabs();
        // Showing the prompt through AppManager stores the same flag, so the Balance screen opened
        // next raises no alert.
        AppManager.getInstance().checkDisplayDownloadCreditPrompt(tabs);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Congratulations!", shadowOf(alert).getTitle().toString());
        assertEquals("You earned a FREE $5.00 credit on your Swiftwater Card for signing up and being a valued customer!", shadowOf(alert).getMessage().toString());
        ShadowAlertDialog.reset();
        openTab(tabs, "Balance");
        quiet();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void membershipBoughtSinceTheContentLoadedMovesOnToTheSummary() {
        User user = signIn(EMAIL, "Dana");
        TabsActivity tabs = launchTabs();
        // The membership is added after launch, so content loaded at launch still sees a
        // non-member; opening the tab must fetch fresh state to reach the summary.
        member(user, plan("PET-1", "PLAN-A", "Unlimited Pet Wash"));
        openTab(tabs, "Pet Wash");
        waitFor("the summary", () -> current(tabs) instanceof PetWashMemberClubSummaryFragment);
    }

    @Test
    public void aSinglePlanIsChosenForYouAndNoPlansLeavesStartWashingOff() {
        User user = signIn(EMAIL, "Dana");
        member(user, plan("PET-1", "PLAN-A", "Unlimited Pet Wash"));
        TabsActivity tabs = launchTabs();
        Fragment summary = show(tabs, "PetWashMemberClubSummary", "", false, null);
        // With one plan the list shows one row and Start Washing goes on without a tap, because
        // the only plan is chosen for the user.
        rows(summary, 1);
        click(summary.getView().findViewById(R.id.button_pet_wash_member_club_start_washing));
        assertEquals("PetWashMemberClubCheckIn", MemberClubWashTest.lastShown());

        // Emptying petPlans and showing the summary again gives the "No Plans" text, a hidden list
        // and a disabled Start Washing.
        user.put("petPlans", new JSONArray());
        Fragment empty = show(tabs, "PetWashMemberClubSummary", "", false, null);
        waitFor("no plans", () -> text(empty, R.id.text_pet_wash_member_club_no_plans).equals("No Plans"));
        assertEquals(View.GONE, empty.getView().findViewById(R.id.listview_pets_plans).getVisibility());
        assertFalse(empty.getView().findViewById(R.id.button_pet_wash_member_club_start_washing).isEnabled());
    }

    @Test
    public void plansArrivingAfterAnotherTabWasTappedChangeNothing() {
        member(signIn(EMAIL, "Dana"), plan("PET-1", "PLAN-A", "Unlimited Pet Wash"));
        TabsActivity tabs = launchTabs();
        // The stand-in answers no call while its state is held, so the plans come after the tap.
        synchronized (backend()) {
            tabs.displayFragment("PetWashMemberClubSummary", "", false, null);
            // Each idle runs the main looper so both fragment changes take effect while the
            // backend is still held.
            shadowOf(Looper.getMainLooper()).idle();
            tabs.displayFragment("Settings", "Settings", false, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // quiet lets the held plans call finish; the log proves its answer was handled, yet the
        // current fragment must still be the Settings tag.
        quiet();
        assertTrue(ShadowLog.getLogsForTag("INFO").stream().anyMatch(item -> item.msg.startsWith("Web Service Response (Get Pets Plans)")));
        assertEquals("Settings", current(tabs).getTag());
    }

    @Test
    public void changePlanGoesOnToUpdatePlan() {
        member(signIn(EMAIL, "Dana"), plan("PET-1", "PLAN-A", "Unlimited Pet Wash"), plan("PET-2", "PLAN-B", "Four Pet Washes"));
        TabsActivity tabs = launchTabs();
        Fragment summary = show(tabs, "PetWashMemberClubSummary", "", false, null);
        // Change Plan is the link inside row 0, not the row itself.
        click(rows(summary, 2).getChildAt(0).findViewById(R.id.text_membership_change_plan));
        assertEquals("PetWashMemberClubUpdatePlan", MemberClubWashTest.lastShown());
    }

    // ---- Helpers ----

    private static Fragment openTab(TabsActivity tabs, String title) {
        // Finds the tab by the MenuItem title kept in each bar button's tag, clicks it and returns
        // whatever fragment is then current; a title no button has fails with AssertionError.
        ViewGroup bar = tabs.getBottomButtonBar();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TabsActivity.MenuItem) bar.getChildAt(i).getTag()).getTitle().equals(title)) {
                click(bar.getChildAt(i));
                return current(tabs);
            }
        }
        throw new AssertionError("No tab " + title);
    }

    private static String text(Fragment screen, int id) {
        // Throws ClassCastException if the id is not a TextView, and needs the fragment's view to
        // exist.
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /** The plan list once it shows this many rows. */
    private static ListView rows(Fragment summary, int count) {
        ListView list = summary.getView().findViewById(R.id.listview_pets_plans);
        // Waits until the list is shown with exactly count rows; a list that settles on a
        // different count keeps the wait going until waitFor gives up.
        waitFor(count + " plan rows", () -> list.isShown() && list.getChildCount() == count);
        return list;
    }

    private static JSONObject plan(String petId, String planId, String name) {
        try {
            // JSONObject.put declares the checked JSONException, hence the wrap; limits and usage
            // are derived from the name, e.g. "Four Pet Washes limits".
            return new JSONObject().put("petId", petId).put("planId", planId).put("planName", name)
                    .put("planLimits", name + " limits").put("planUsage", name + " usage").put("discountPlan", "N");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A wash club member holding these pet plans, as a paid charge would leave the account. */
    private static void member(User user, JSONObject... plans) {
        user.put("member", true);
        // Replaces any earlier petPlans, so a call with no plans leaves the account a member with
        // an empty plan array.
        user.put("petPlans", new JSONArray(Arrays.asList(plans)));
    }

    private static HashMap<String, String> nayax(String petId, String planId) {
        HashMap<String, String> params = new HashMap<>();
        // Keys carry PREFIX like the app's own keys; the program name is what the Nayax screen
        // shows as its title.
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Deluxe Pet Wash");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_PRICE", "0.00");
        params.put(PREFIX + "KEY_NAYAX_MACHINE_ID", "NX-7");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", "PRG-1");
        params.put(PREFIX + "KEY_SELECTED_PLAN_ID", planId);
        params.put(PREFIX + "KEY_PET_ID", petId);
        return params;
    }
}
