/*
 * Robolectric tests of the fleet, membership, wash history, loyalty points and referral screens,
 * from the jobs a user does to the refusals and edge cases behind them. Each test seeds a backend
 * User through signIn and preferences, launches TabsActivity, then reaches screens by tab text or
 * fragment id. Which screens the app asked for is read back from INFO log lines, and expected
 * texts are read from AppManager.appContent rather than fixed. pauseBackend holds the BackendState
 * lock on another thread, so a test can keep calls unanswered and then release them.
 */
package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.fragments.CarWashFleetFragment;
import com.jalbevel.Swiftwater.fragments.CarWashFleetWashCodeFragment;
import com.jalbevel.Swiftwater.fragments.CarWashMembershipFragment;
import com.jalbevel.Swiftwater.fragments.CarWashMembershipWashCodeFragment;
import com.jalbevel.Swiftwater.fragments.LoyaltyPointsFragment;
import com.jalbevel.Swiftwater.fragments.ReferralCodeFragment;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendState;
import standin.backend.User;

public class FleetMembershipLoyaltyTest extends AppTest {

    // ---- jobs ----

    @Test
    public void fleetMemberGetsAFleetWashCodeWhosePreauthorisationCompletes() throws Exception {
        User user = signIn("fleet@example.com", "Fran");
        user.put("fleet", true);
        user.put("balance", 6.0);
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Fleet"));
        // asked reads the log, so this holds even if the check-in screen isn't in the app and was
        // only logged as missing.
        assertTrue(asked("CarWashFleetCheckIn"));

        // The fleet check-in screen opens the code screen with the chosen program and amount.
        HashMap<String, String> params = program("fleet-premium", "Premium Wash");
        params.put(PREFIX + "KEY_TIME_CHARGE", "N");
        params.put(PREFIX + "KEY_PRE_AUTHORIZATION_AMOUNT", "20.00");
        CarWashFleetWashCodeFragment screen = show(tabs, "CarWashFleetWashCode", "", false, params);
        TextView code = screen.getView().findViewById(R.id.text_car_wash_fleet_wash_code);
        Button finished = screen.getView().findViewById(R.id.button_car_wash_fleet_finished);
        // The code reads "....." until the backend answers; once it changes, the same code must be
        // stored under KEY_WASH_CODE_FLEET.
        waitFor("the fleet wash code", () -> !code.getText().toString().equals("....."));
        assertEquals(code.getText().toString(), prefs().getString(PREFIX + "KEY_WASH_CODE_FLEET", ""));
        assertEquals("Start Cleaning", finished.getText().toString());
        // Finished reads Start Cleaning and stays disabled until the pre-authorisation completes.
        assertFalse(finished.isEnabled());

        waitFor("the pre-authorisation to complete", () -> dialogTitled("Transaction Complete!"));
        // The $20.00 pre-authorisation is charged, yet the balance stays 6.0, so a fleet wash does
        // not draw on the card balance.
        assertTrue(message().contains("charged $20.00"));
        assertEquals(6.0, user.number("balance"), 0.001);
        assertEquals("Finished", finished.getText().toString());
        assertTrue(finished.isEnabled());
        // The backend records one wash with source FLEET and the code the screen shows.
        JSONObject wash = washes(user).getJSONObject(0);
        assertEquals("FLEET", wash.getString("source"));
        assertEquals(code.getText().toString(), wash.getString("washCode"));

        press(AlertDialog.BUTTON_NEUTRAL);
        // The default "x" separates an empty stored string from a missing key: getting "" shows
        // the code was overwritten with empty, not removed.
        assertEquals("", prefs().getString(PREFIX + "KEY_WASH_CODE_FLEET", "x"));
    }

    @Test
    public void accountWithoutFleetSeesTheInvitationAndCanCallUs() {
        signIn("driver@example.com", "Dee");
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Fleet"));
        quiet();
        CarWashFleetFragment screen = (CarWashFleetFragment) current(tabs);
        List<String> shown = texts(screen.getView());
        // Expected texts come from the loaded app content and localised strings, so the test holds
        // whatever content the backend serves.
        assertTrue(shown.contains(content("carwashfleet").optString("carWashFleetInvitationText")));
        assertTrue(shown.contains(AppManager.getLocalizedString(PREFIX + "STRING_CAR_WASH_FLEET_FRAGMENT_TITLE")));

        click(screen.getView().findViewById(R.id.button_car_wash_fleet_contact_us));
        // Contact Us starts a dial intent to the phoneNumber in the contact content.
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + content("contact").optString("phoneNumber"), dial.getDataString());
    }

    @Test
    public void memberGetsAMembershipWashCodeAndFinishes() throws Exception {
        User user = signIn("member@example.com", "Mo");
        user.put("member", true);
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Membership"));
        assertTrue(asked("CarWashMembershipCheckIn"));

        CarWashMembershipWashCodeFragment screen = show(tabs, "CarWashMembershipWashCode", "", false, program("premium", "Premium Wash"));
        TextView code = screen.getView().findViewById(R.id.text_car_wash_membership_wash_code);
        waitFor("the member wash code", () -> !code.getText().toString().equals("....."));
        assertEquals(code.getText().toString(), prefs().getString(PREFIX + "KEY_WASH_CODE", ""));
        // The first wash recorded for a member has source MEMBER.
        assertEquals("MEMBER", washes(user).getJSONObject(0).getString("source"));
        assertTrue(texts(screen.getView()).contains("Premium Wash"));

        click(screen.getView().findViewById(R.id.button_car_wash_membership_finished));
        assertTrue(dialogTitled("Finished Your Wash?"));
        // Confirming clears KEY_WASH_CODE to "" and asks for check-in again, so the count is 2:
        // once from the tab, once after Finished.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", prefs().getString(PREFIX + "KEY_WASH_CODE", "x"));
        assertEquals(2, count("CarWashMembershipCheckIn"));
    }

    @Test
    public void nonMemberSeesThePlanAndContinueOnceContentIsFresh() throws Exception {
        signIn("guest@example.com", "Gus");
        TabsActivity tabs = launchTabs();
        // Paused before the tap, so the content refresh can't answer and Continue must stay
        // disabled until release.
        CountDownLatch release = pauseBackend();
        click(tab(tabs, "Membership"));
        CarWashMembershipFragment screen = (CarWashMembershipFragment) current(tabs);
        Button next = screen.getView().findViewById(R.id.button_car_wash_membership_continue);
        assertFalse(next.isEnabled());
        release.countDown();
        waitFor("the refreshed content to enable Continue", next::isEnabled);

        String monthly = AppManager.getInstance().appContent.getJSONArray("subscriptions").getJSONObject(0).getString("monthlyAmountUSD");
        // ".00" is dropped from the monthly amount, e.g. 19.00 must read "Just $19 Per Month"; an
        // amount with other cents keeps them.
        assertTrue(texts(screen.getView()).contains("Just $" + monthly.replace(".00", "") + " Per Month"));
        click(next);
        assertTrue(asked("CarWashMembershipOnboarding2"));
    }

    @Test
    public void rfidInstructionsShowAndLeadOnToTheClubSummary() {
        signIn("rfid@example.com", "Pat");
        TabsActivity tabs = launchTabs();
        View screen = show(tabs, "CarWashRfidInstructions", "", false, null).getView();
        // The instructions greet the user by first name and show the RFID text from the membership
        // content.
        assertTrue(texts(screen).contains("Welcome, Pat!"));
        assertTrue(texts(screen).contains(content("carwashmembership").optString("carWashRfidInstructions")));
        click(screen.findViewById(R.id.img_car_wash_rfid_back_button));
        assertTrue(asked("CarWashMemberClubSummary"));
    }

    @Test
    public void washHistoryListsTheWashesOfThisAccountNewestFirst() throws Exception {
        User user = signIn("history@example.com", "Hal");
        user.put("member", true);
        user.put("fleet", true);
        TabsActivity tabs = launchTabs();
        show(tabs, "CarWashMembershipWashCode", "", false, program("basic", "Basic Wash"));
        // The membership code comes first; the test waits until the backend holds one wash before
        // clearing the stored code and opening the fleet screen.
        waitFor("the member code", () -> washes(user).length() == 1);
        quiet();
        prefs().edit().putString(PREFIX + "KEY_WASH_CODE", "").commit();
        HashMap<String, String> fleetProgram = program("deluxe", "Deluxe Wash");
        fleetProgram.put(PREFIX + "KEY_TIME_CHARGE", "N");
        show(tabs, "CarWashFleetWashCode", "", false, fleetProgram);
        waitFor("the fleet code", () -> washes(user).length() == 2);
        quiet();

        click(tab(tabs, "Usage"));
        ListView list = current(tabs).getView().findViewById(R.id.listview_car_wash_usage);
        waitFor("the usage list", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        // Newest first: row 0 is the fleet wash, index 1 in the washes array, and row 1 the
        // membership wash.
        assertTrue(texts(rows.get(0)).contains("Fleet Account Use"));
        assertTrue(texts(rows.get(0)).contains(washes(user).getJSONObject(1).getString("programName")));
        assertTrue(texts(rows.get(1)).contains("Membership Use"));
    }

    @Test
    public void washHistoryOfAnAccountWithNoWashesSaysSo() {
        signIn("new@example.com", "Nia");
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Usage"));
        TextView info = current(tabs).getView().findViewById(R.id.text_car_wash_usage_info_message);
        String empty = content("carwashservices").optString("carWashUsageHistoryEmptyMessage");
        // An account with no washes gets the empty message from the services content, and the list
        // is hidden.
        waitFor("the empty message", () -> info.getText().toString().equals(empty));
        assertEquals(View.GONE, current(tabs).getView().findViewById(R.id.listview_car_wash_usage).getVisibility());
    }

    @Test
    public void loyaltyShowsBalanceAndRewardsAndRedeemingLowersTheBalance() throws Exception {
        User user = signIn("points@example.com", "Pia");
        user.put("loyaltyPoints", 120);
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Points"));
        LoyaltyPointsFragment screen = (LoyaltyPointsFragment) current(tabs);
        TextView balance = screen.getView().findViewById(R.id.text_loyalty_points_balance);
        assertEquals("120", balance.getText().toString());
        List<View> rows = rows(screen.getView().findViewById(R.id.listview_loyalty_points_rewards));
        // One row per reward in the loyalty content.
        assertEquals(content("loyaltypoints").getJSONArray("rewards").length(), rows.size());
        assertTrue(texts(rows.get(0)).contains("Free Air Freshener"));

        // Reward 0 costs 50, as the numbers in these tests bear out: 120 drops to 70 here, 30
        // falls short by 20, and 40 falls short by 10.
        click(rows.get(0).findViewById(R.id.button_loyalty_points_reward_redeem));
        assertTrue(message().contains("\"Free Air Freshener\""));
        press(AlertDialog.BUTTON_POSITIVE);
        // The title joins the localised congratulations string with the first name, e.g.
        // "...Pia!".
        waitFor("the congratulations", () -> dialogTitled(AppManager.getLocalizedString(PREFIX + "STRING_CONGRATULATIONS_COMMA") + "Pia!"));
        assertEquals("You just redeemed your Free Air Freshener. Enjoy!", message());
        waitFor("the new balance", () -> balance.getText().toString().equals("70"));
    }

    @Test
    public void redeemingWithTooFewPointsIsRefused() throws Exception {
        User user = signIn("few@example.com", "Fay");
        user.put("loyaltyPoints", 30);
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Points"));
        List<View> rows = rows(current(tabs).getView().findViewById(R.id.listview_loyalty_points_rewards));
        // 30 points against a cost of 50 is refused on the phone, naming the 20 still needed;
        // quiet lets anything pending run, and the points stay 30.
        click(rows.get(0).findViewById(R.id.button_loyalty_points_reward_redeem));
        assertTrue(dialogTitled("Oops!"));
        assertTrue(message().contains("20"));
        quiet();
        assertEquals(30, user.data.getInt("loyaltyPoints"));
    }

    @Test
    public void referralCodeIsShownAndEveryShareActionCarriesIt() throws Exception {
        User user = signIn("friend@example.com", "Fio");
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Refer"));
        ReferralCodeFragment screen = (ReferralCodeFragment) current(tabs);
        View view = screen.getView();
        // The code shown is the referralCode kept in the User record; an empty one fails the test.
        String code = user.string("referralCode", "");
        assertFalse(code.isEmpty());
        assertTrue(texts(view).contains(code));

        // Tapping the code copies it to the clipboard and shows a toast.
        click(view.findViewById(R.id.text_referral_code));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied Referral Code to Clipboard!", ShadowToast.getTextOfLatestToast());

        click(view.findViewById(R.id.button_referral_email_invite));
        // The email share starts a chooser, so the ACTION_SEND intent is taken from its
        // EXTRA_INTENT; its body quotes the code in single quotes.
        Intent email = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Swiftwater!"));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("'" + code + "'"));

        click(view.findViewById(R.id.button_referral_facebook_invite));
        // The Facebook share opens a fixed sharer URL for a location page and carries no code.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fswiftwater.example%2Flocations%2Fmain-street",
                shadowOf(tabs).getNextStartedActivity().getDataString());
        click(view.findViewById(R.id.button_referral_twitter_invite));
        // Twitter and WhatsApp carry the quoted code in the text query parameter of their URIs.
        assertTrue(shadowOf(tabs).getNextStartedActivity().getData().getQueryParameter("text").contains("'" + code + "'"));
        click(view.findViewById(R.id.button_referral_whatsapp_invite));
        Intent whatsApp = shadowOf(tabs).getNextStartedActivity();
        assertTrue(whatsApp.getDataString().startsWith("https://wa.me/?text="));
        assertTrue(whatsApp.getData().getQueryParameter("text").contains("'" + code + "'"));

        // SMS goes out once the SEND_SMS permission is granted (request 40000), to an app that
        // handles smsto: addresses.
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        smsto.addDataScheme("smsto");
        // The package manager needs an activity with an smsto filter so the SENDTO intent can
        // resolve.
        shadowOf(tabs.getPackageManager()).addActivityIfNotPresent(messages);
        shadowOf(tabs.getPackageManager()).addIntentFilterForActivity(messages, smsto);
        // The permission result is fed in directly, as if the user had granted SEND_SMS.
        screen.onRequestPermissionsResult(40000, new String[] {"android.permission.SEND_SMS"}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent sms = shadowOf(tabs).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("'" + code + "'"));
    }

    // ---- rules, branches and error paths ----

    @Test
    public void signedOutUsersAreSentToSignInFromEveryScreen() {
        // No one is signed in: Fleet asks for sign-in, while the four other tabs and the RFID
        // screen each ask for the account overview, 5 in all, and no usage call is made.
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Fleet"));
        assertTrue(asked("AccountSignIn"));
        for (String title : new String[] {"Membership", "Usage", "Points", "Refer"}) {
            click(tab(tabs, title));
        }
        show(tabs, "CarWashRfidInstructions", "", false, null);
        assertEquals(5, count("AccountOverview"));
        assertTrue(ShadowLog.getLogsForTag("INFO").stream().noneMatch(log -> log.msg.startsWith("Invoked Web Service") && log.msg.contains("getcarwashusage")));
    }

    @Test
    public void storedWashCodesAreShownAgainWithoutAskingForNewOnes() throws Exception {
        User user = signIn("stored@example.com", "Sid");
        user.put("member", true);
        user.put("fleet", true);
        // Seeded before launch, the stored fleet code, its barcode, a timestamp of now and the
        // program let the Fleet tab open straight on the code screen with Finished enabled.
        prefs().edit().putString(PREFIX + "KEY_WASH_CODE_FLEET", "11112222").putString(PREFIX + "KEY_WASH_BARCODE_FLEET", "11112222")
                .putLong(PREFIX + "KEY_WASH_CODE_FLEET_TIMESTAMP", System.currentTimeMillis()).putString(PREFIX + "KEY_SELECTED_PROGRAM_ID", "basic")
                .putString(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Basic Wash").putString(PREFIX + "KEY_TRANSACTION_ID", "").commit();
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Fleet"));
        View fleet = current(tabs).getView();
        assertTrue(current(tabs) instanceof CarWashFleetWashCodeFragment);
        assertTrue(texts(fleet).contains("11112222"));
        assertTrue(fleet.findViewById(R.id.button_car_wash_fleet_finished).isEnabled());

        // With the fleet code cleared and a member code stored, the Membership tab opens on that
        // code; the backend records no washes, so no new code was asked for.
        prefs().edit().putString(PREFIX + "KEY_WASH_CODE_FLEET", "").putString(PREFIX + "KEY_WASH_CODE", "33334444").commit();
        click(tab(tabs, "Membership"));
        assertTrue(current(tabs) instanceof CarWashMembershipWashCodeFragment);
        assertTrue(texts(current(tabs).getView()).contains("33334444"));
        quiet();
        assertEquals(0, washes(user).length());
    }

    @Test
    public void washCodesAreRefusedToAccountsWithoutFleetOrMembership() throws Exception {
        User user = signIn("nobody@example.com", "Ned");
        TabsActivity tabs = launchTabs();
        HashMap<String, String> fleetProgram = program("basic", "Basic Wash");
        fleetProgram.put(PREFIX + "KEY_TIME_CHARGE", "N");
        // Ned holds neither fleet nor membership, so the fleet screen refuses; the positive button
        // dials the content's contact number.
        show(tabs, "CarWashFleetWashCode", "", false, fleetProgram);
        waitFor("the fleet refusal", () -> dialogTitled("Oops!"));
        assertEquals("This account is not part of an active fleet account.", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:" + content("contact").optString("phoneNumber"), shadowOf(tabs).getNextStartedActivity().getDataString());

        show(tabs, "CarWashMembershipWashCode", "", false, program("basic", "Basic Wash"));
        // The membership screen refuses too and dials a fixed number; neither code key is stored
        // and the backend records no washes.
        waitFor("the member refusal", () -> dialogTitled("Oops!") && message().contains("membership"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:555-010-0199", shadowOf(tabs).getNextStartedActivity().getDataString());
        assertEquals("", prefs().getString(PREFIX + "KEY_WASH_CODE", ""));
        assertEquals("", prefs().getString(PREFIX + "KEY_WASH_CODE_FLEET", ""));
        assertEquals(0, washes(user).length());
    }

    @Test
    public void fleetInvitationMovesOnWhenFreshContentShowsAnActiveFleetAccount() {
        User user = signIn("joined@example.com", "Jo");
        TabsActivity tabs = launchTabs();
        // Fleet is set after launch, so the loaded content shows the invitation; tapping the tab
        // must refresh content and route on to check-in.
        user.put("fleet", true);
        click(tab(tabs, "Fleet"));
        waitFor("the refresh to route to check-in", () -> asked("CarWashFleetCheckIn"));
    }

    @Test
    public void serverRefusesARedemptionThePointsNoLongerCover() throws Exception {
        User user = signIn("spent@example.com", "Sam");
        user.put("loyaltyPoints", 120);
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Points"));
        // The points drop to 40 after the screen loaded 120, so the phone lets the request through
        // and the server refuses it: 50 - 40 leaves 10 more needed.
        user.put("loyaltyPoints", 40);
        List<View> rows = rows(current(tabs).getView().findViewById(R.id.listview_loyalty_points_rewards));
        click(rows.get(0).findViewById(R.id.button_loyalty_points_reward_redeem));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the refusal", () -> dialogTitled("Error"));
        assertEquals("You need 10 more points to redeem this reward.", message());
        assertEquals(40, user.data.getInt("loyaltyPoints"));
    }

    @Test
    public void walletRewardAddsItsCreditToTheAccountBalance() throws Exception {
        User user = signIn("wallet@example.com", "Wes");
        user.put("loyaltyPoints", 150);
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Points"));
        List<View> rows = rows(current(tabs).getView().findViewById(R.id.listview_loyalty_points_rewards));
        // Reward row 1 costs 100 and adds $5.00 to the balance: 150 points leave 50.
        click(rows.get(1).findViewById(R.id.button_loyalty_points_reward_redeem));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the congratulations", () -> message().startsWith("You just added $5.00 to your account balance"));
        assertEquals(5.0, user.number("balance"), 0.001);
        assertEquals(50, user.data.getInt("loyaltyPoints"));
    }

    @Test
    public void aSlowRedemptionIsSentOnlyOnce() throws Exception {
        User user = signIn("slow@example.com", "Sly");
        user.put("loyaltyPoints", 120);
        TabsActivity tabs = launchTabs();
        click(tab(tabs, "Points"));
        List<View> rows = rows(current(tabs).getView().findViewById(R.id.listview_loyalty_points_rewards));
        click(rows.get(0).findViewById(R.id.button_loyalty_points_reward_redeem));
        // Paused once the confirm dialog is up, so the redemption request hangs for 3500 before
        // release.
        CountDownLatch release = pauseBackend();
        press(AlertDialog.BUTTON_POSITIVE);
        settle(3500);
        release.countDown();
        waitFor("the congratulations", () -> message().startsWith("You just redeemed"));
        settle(500);
        // 70 is 120 - 50, so the request was sent once; a second send would leave 20.
        assertEquals(70, user.data.getInt("loyaltyPoints"));
    }

    // ---- helpers ----

    static View tab(TabsActivity tabs, String title) {
        // Matches the tab by its visible text, unlike openTab in BalancePetTest, which matches the
        // MenuItem title in the tag.
        for (int i = 0; i < tabs.getBottomButtonBar().getChildCount(); i++) {
            View tab = tabs.getBottomButtonBar().getChildAt(i);
            if (texts(tab).contains(title)) {
                return tab;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    static HashMap<String, String> program(String programId, String programName) {
        HashMap<String, String> params = new HashMap<>();
        // Every program uses service SVC-WASH, keyed with PREFIX like the app's own keys.
        params.put(PREFIX + "KEY_SELECTED_SERVICE_ID", "SVC-WASH");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", programId);
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", programName);
        return params;
    }

    /** How many times the app asked the tabs for this screen (shown, or logged as not in the app). */
    static long count(String fragmentId) {
        // The closing bracket in each prefix makes the id match exactly, so
        // CarWashMembershipCheckIn doesn't also count a longer id that starts with it.
        return ShadowLog.getLogsForTag("INFO").stream().filter(log -> log.msg.startsWith("Display Fragment [" + fragmentId + "]")
                || log.msg.startsWith("No Screen for Fragment ID [" + fragmentId + "]")).count();
    }

    static boolean asked(String fragmentId) {
        return count(fragmentId) > 0;
    }

    static JSONObject content(String key) {
        // Returns null when the content has no such key.
        return AppManager.getInstance().appContent.optJSONObject(key);
    }

    static JSONArray washes(User user) {
        JSONArray washes = user.data.optJSONArray("washes");
        // An empty array when the record has no washes yet, so length() checks work before the
        // first wash.
        return washes == null ? new JSONArray() : washes;
    }

    static boolean dialogTitled(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // False with no dialog or a hidden one; a null title becomes "null" through String.valueOf
        // and matches no real title.
        return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // "" when no dialog has shown; a dialog with no message gives "null".
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void press(int button) {
        // Clicks the button on the latest dialog, which must exist, then calls settle(50) before
        // returning.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle(50);
    }

    /** The rows a list shows, once it is laid out on a phone-sized screen. */
    static List<View> rows(ListView list) {
        // A ListView adds row views only during layout, and only as many as fit, so it is laid out
        // at 1080 by 4000 before the children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Keeps the stand-in backend from answering any call until the returned latch is released. */
    static CountDownLatch pauseBackend() throws InterruptedException {
        // held makes the caller wait until the thread owns the BackendState lock, so no call can
        // slip through before pauseBackend returns; the thread keeps the lock until release is
        // counted down or it is interrupted.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (BackendState.get()) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
        return release;
    }
}
