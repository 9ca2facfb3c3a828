/*
 * Drives the car wash services screens under Robolectric against a test backend. It covers GPS
 * check-in, wash codes, automatic bays and timers started by scanning a QR code, and their error
 * paths. Helpers set up each starting state. signedInTabs or cityTabs sign in and open the tabs,
 * purchase and with build the extras a screen is opened with, and scan feeds a code to the camera
 * and returns the status dialog. Results are read from the views and dialogs, from shared
 * preferences under PREFIX that carry an order between screens, and from the signed-in user's
 * backend data. Much of the work finishes asynchronously, so the tests poll with waitFor instead
 * of assuming a step is done.
 */
package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.fragments.CarWashServicesFragment;
import com.jalbevel.Swiftwater.fragments.CarWashServicesQrCodeAutomaticFragment;
import com.jalbevel.Swiftwater.fragments.CarWashServicesQrCodeTimerFragment;
import com.jalbevel.Swiftwater.fragments.CarWashServicesWashCodeFragment;
import com.jalbevel.Swiftwater.fragments.SettingsFragment;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.backend.Machines;
import standin.backend.TestBilling;
import standin.backend.User;

public class ServicesTest extends AppTest {
    /**
     * Set by signedInTabs; order() reads this user's backend data, so that data exists only after
     * a sign-in helper has run.
     */
    private User user;

    private TabsActivity signedInTabs() {
        user = signIn("sam@wash.example", "Sam");
        // Camera access is granted before launch so the scan screens can start the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return launchTabs();
    }

    /** What the missing purchase screen hands these screens for an order. */
    private static HashMap<String, String> purchase(String orderId, String programId, String programName) {
        // Every key carries PREFIX, as the screens expect. The service is always wash, and
        // KEY_TIME_CHARGE N is the plain case that the cashier test overrides with Y.
        HashMap<String, String> map = new HashMap<>();
        map.put(PREFIX + "KEY_ORDER_REFERENCE_ID", orderId);
        map.put(PREFIX + "KEY_SELECTED_SERVICE_ID", "wash");
        map.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", programId);
        map.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", programName);
        map.put(PREFIX + "KEY_TIME_CHARGE", "N");
        return map;
    }

    private static HashMap<String, String> with(HashMap<String, String> map, String key, String value) {
        // Adds or overwrites one prefixed key and returns the same map, so calls can wrap
        // purchase(...) inline.
        map.put(PREFIX + key, value);
        return map;
    }

    private JSONObject order(String key) {
        // Orders sit under serviceOrders, keyed by order reference or, for a preauthorisation, by
        // transaction ID; null means no order has been recorded yet.
        JSONObject orders = user.data.optJSONObject("serviceOrders");
        return orders == null ? null : orders.optJSONObject(key);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into the text null, so the assertion reports it
        // instead of throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Lets the system create the preview surface, which starts the camera. */
    private static void startPreview(Fragment scanScreen) {
        SurfaceView camera = scanScreen.getView().findViewById(R.id.live_camera_view);
        assertEquals(View.VISIBLE, camera.getVisibility());
        // Each registered callback is called by hand, acting as the system creating the surface.
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(camera.getHolder());
        }
    }

    /** Starts the preview, shows the camera a QR code and returns the status dialog the scan opens. */
    private static Dialog scan(Fragment scanScreen, String qrCode) {
        startPreview(scanScreen);
        // Kept so the wait below can tell a newly opened dialog from one left over from an earlier
        // scan.
        Dialog before = ShadowDialog.getLatestDialog();
        showCamera(qrCode);
        // The new dialog must also contain the status view, because other dialogs such as alerts
        // can open first.
        waitFor("the status dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.qr_code_status_description) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The status dialog's description, once its Close button shows. */
    private static String finalStatus(Dialog dialog) {
        Button close = dialog.findViewById(R.id.button_qr_code_status_close);
        // Close shows only when the scan has an outcome; before that the text can be an interim
        // message such as Contacting Bay 1...
        waitFor("the final status", () -> close.getVisibility() == View.VISIBLE);
        // The spinner must be gone by the time the final status shows.
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_spinner_qr_code_status).getVisibility());
        return ((TextView) dialog.findViewById(R.id.qr_code_status_description)).getText().toString();
    }

    /** Opens the automatic bay screen for a stored order and goes on to its scan screen. */
    private Fragment automaticScan(TabsActivity tabs, HashMap<String, String> purchase) {
        Fragment automatic = show(tabs, "CarWashServicesQrCodeAutomatic", "", false, purchase);
        Button scanButton = automatic.getView().findViewById(R.id.button_car_wash_services_scan_qr_code);
        // The scan button stays disabled until the screen has what it needs, such as the bay's POS
        // type when none was passed.
        waitFor("the scan button", scanButton::isEnabled);
        click(scanButton);
        // The click swaps the tab's content, so current(tabs) is now the scan screen.
        return current(tabs);
    }

    /** Launches the app as APP_CITY, whose two locations need a check-in, signed in with location access. */
    private TabsActivity cityTabs() {
        // Written before launch so the tabs load APP_CITY and not the default app.
        prefs().edit().putString(PREFIX + "KEY_APP_ID", "APP_CITY").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationOn(true);
        return signedInTabs();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Location on, which from Android 9 is always high accuracy, or off. */
    private static void locationOn(boolean on) {
        // Both providers and the location switch are set together, so every check the screen makes
        // sees the same state.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        shadowOf(locationManager()).setLocationEnabled(on);
    }

    /** The phone's GPS reports this position. */
    private static void gpsAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A tight accuracy and a timestamp of now on both the wall clock and the elapsed-time
        // clock give a fresh, precise fix.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        // Gives the screen 100 ms to handle the delivered fix before the caller asserts.
        settle(100);
    }

    /** Opens the services tab from the bottom bar. */
    private static Fragment servicesTab(TabsActivity tabs) {
        ViewGroup bar = tabs.getBottomButtonBar();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Tabs are matched by the fragment ID in each button's tag, not by label, so a renamed
            // tab still matches.
            if (((TabsActivity.MenuItem) bar.getChildAt(i).getTag()).getFragmentId().equals("CarWashServices")) {
                click(bar.getChildAt(i));
                return current(tabs);
            }
        }
        throw new AssertionError("No services tab");
    }

    /** Whether the tabs were asked for a screen this source does not have. */
    private static boolean askedFor(String fragmentId) {
        // The tabs log this line when asked for a fragment ID they have no screen for, so the log
        // shows where the app tried to go.
        return ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith("No Screen for Fragment ID [" + fragmentId + "]"));
    }

    // ---- Jobs ----

    @Test
    public void theServicesTabGoesStraightToChoosingAWashAtTheOnlyLocation() {
        TabsActivity tabs = signedInTabs();
        servicesTab(tabs);
        // With a single location the tab skips check-in and asks straight for the select-service
        // screen.
        assertTrue(askedFor("CarWashServicesSelectService"));
    }

    @Test
    public void theServicesTabResumesASavedWashCodeOrTimer() {
        TabsActivity tabs = signedInTabs();
        // A saved wash code with a current timestamp makes the services tab reopen the wash code
        // screen.
        prefs().edit().putString(PREFIX + "KEY_WASH_CODE_PURCHASE", "13579").putLong(PREFIX + "KEY_WASH_CODE_PURCHASE_TIMESTAMP", System.currentTimeMillis())
                .putString(PREFIX + "KEY_SELECTED_PROGRAM_ID", "express").putString(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Express Wash").commit();
        Fragment screen = servicesTab(tabs);
        assertTrue(screen instanceof CarWashServicesWashCodeFragment);
        assertEquals("13579", text(screen, R.id.text_car_wash_services_wash_code));

        // Once the wash code is emptied, the tab resumes the saved timer program instead.
        prefs().edit().putString(PREFIX + "KEY_WASH_CODE_PURCHASE", "").putString(PREFIX + "KEY_QR_CODE_TIMER_PROGRAM_ID", "selfserve")
                .putString(PREFIX + "KEY_QR_CODE_TIMER_PROGRAM_NAME", "Self Serve Bay").putString(PREFIX + "KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "ORD-20").commit();
        servicesTab(tabs);
        assertTrue(current(tabs) instanceof CarWashServicesQrCodeTimerFragment);
        assertEquals("Self Serve Bay", text(current(tabs), R.id.text_car_wash_services_program_name));
    }

    @Test
    public void checkingInWithinALocationsRadiusShowsItAndYesResumesAPendingBayPurchase() {
        TabsActivity tabs = cityTabs();
        Fragment services = servicesTab(tabs);
        View view = services.getView();
        assertTrue(texts(view).contains("Tap below when\nyou are ready\nto start your wash!"));
        Button checkIn = view.findViewById(R.id.button_car_wash_services_check_in);
        assertEquals("Check In", checkIn.getText().toString());
        click(checkIn);
        // The button disables itself while the location request is in flight, so a second tap
        // cannot start another.
        assertFalse(checkIn.isEnabled());
        assertEquals("Requesting Location...", text(services, R.id.text_car_wash_services_check_in_info_message));
        waitFor("the blurred background", () -> {
            // Advancing the Android clock on each poll lets delayed looper work run until the
            // background turns into a blurred bitmap.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return view.findViewById(R.id.fragment_car_wash_services_container).getBackground() instanceof BitmapDrawable;
        });
        // This fix lies within LOC-CITY-EAST's radius. The screen asks for confirmation and stores
        // the location ID at once.
        gpsAt(41.8785, -87.6300);
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility());
        assertTrue(texts(view).contains("Is this your location?"));
        assertEquals(View.GONE, checkIn.getVisibility());
        assertEquals("LOC-CITY-EAST", prefs().getString(PREFIX + "KEY_LOCATION_ID", ""));
        String deviceId = prefs().getString(PREFIX + "KEY_DEVICE_ID", "");
        // The device's location is also saved on the backend, and a payment customer is added to
        // the user, both asynchronously, hence the waits.
        waitFor("the location on the backend", () -> "LOC-CITY-EAST".equals(backend().devices.get(deviceId).optString("locationId")));
        waitFor("the Stripe customer", () -> user.data.has("stripeCustomerId"));

        // Yes is expected to resume this pending automatic-bay purchase, whose check-in timestamp
        // of 1 is long past.
        prefs().edit().putString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "ORD-21").putString(PREFIX + "KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "ultimate")
                .putString(PREFIX + "KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "Ultimate Wash").putString(PREFIX + "KEY_QR_CODE_AUTOMATIC_POS_TYPE", "exacta")
                .putLong(PREFIX + "KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 1L).commit();
        click(view.findViewById(R.id.button_car_wash_services_check_in_yes));
        assertTrue(current(tabs) instanceof CarWashServicesQrCodeAutomaticFragment);
        assertEquals("Ultimate Wash", text(current(tabs), R.id.text_car_wash_services_program_name));
        // Yes refreshes the check-in timestamp to now, within the last 60000 ms.
        assertTrue(prefs().getLong(PREFIX + "KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void checkingInAwayFromEveryLocationSaysItIsNotCloseEnough() {
        TabsActivity tabs = cityTabs();
        Fragment services = servicesTab(tabs);
        Button checkIn = services.getView().findViewById(R.id.button_car_wash_services_check_in);
        click(checkIn);
        // A fix outside every APP_CITY location's radius: an alert shows, the button comes back
        // usable, and no location is stored.
        gpsAt(41.8781, -87.6500);
        assertEquals("Sorry!", title(latestAlert()));
        assertTrue(message(latestAlert()).startsWith("It looks like you are not close enough to the wash."));
        assertTrue(checkIn.isEnabled() && checkIn.isShown());
        assertEquals("", prefs().getString(PREFIX + "KEY_LOCATION_ID", ""));
    }

    @Test
    public void aPaidOrderGetsAWashCodeWithFreeVacuumAndBarcodeAndFinishedClearsIt() {
        TabsActivity tabs = signedInTabs();
        // setPaid(true) makes test billing approve the charge; setPaid(false) declines it, as the
        // bay test further down shows.
        TestBilling.setPaid(true);
        Fragment screen = show(tabs, "CarWashServicesWashCode", "", false, purchase("ORD-1", "ultimate", "Ultimate Wash"));
        // Five dots are the placeholder until the code arrives, as the declined-order test
        // confirms.
        waitFor("the wash code", () -> !text(screen, R.id.text_car_wash_services_wash_code).equals("....."));
        // The code shown must be the one the backend recorded for ORD-1.
        String code = order("ORD-1").optString("washCode");
        assertEquals(code, text(screen, R.id.text_car_wash_services_wash_code));
        assertEquals("Free Vacuum " + order("ORD-1").optString("freeVacuumCode"), text(screen, R.id.text_car_wash_services_free_vacuum_code));
        assertEquals("Ultimate Wash", text(screen, R.id.text_car_wash_services_program_name));
        assertTrue(text(screen, R.id.text_car_wash_services_wash_code_timestamp).startsWith("Created on "));
        ImageView barcode = screen.getView().findViewById(R.id.img_car_wash_services_barcode_top_screen);
        // Picasso hands pictures over in batches after a delay on its own looper, which runs on the
        // Android clock.
        waitFor("the barcode picture", () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return barcode.getDrawable() != null;
        });
        // The code is saved so the services tab can bring it back later.
        assertEquals(code, prefs().getString(PREFIX + "KEY_WASH_CODE_PURCHASE", ""));

        click(screen.getView().findViewById(R.id.button_car_wash_services_finished));
        AlertDialog finished = latestAlert();
        assertEquals("Finished Your Wash?", title(finished));
        // Confirming clears the saved code and returns to the services screen.
        finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("", prefs().getString(PREFIX + "KEY_WASH_CODE_PURCHASE", null));
        assertTrue(current(tabs) instanceof CarWashServicesFragment);
    }

    @Test
    public void aSavedCodeIsShownAgainWithoutAskingAndAnOldOneIsFlagged() {
        TabsActivity tabs = signedInTabs();
        // The timestamp is 7 × 3600 × 1000 = 25,200,000 ms in the past, which is enough for the
        // screen to flag the code as old.
        prefs().edit().putString(PREFIX + "KEY_WASH_CODE_PURCHASE", "24680").putString(PREFIX + "KEY_WASH_BARCODE_PURCHASE", "24680")
                .putLong(PREFIX + "KEY_WASH_CODE_PURCHASE_TIMESTAMP", System.currentTimeMillis() - 7 * 3600 * 1000L)
                .putString(PREFIX + "KEY_SELECTED_PROGRAM_ID", "express").putString(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Express Wash").commit();
        // No purchase extras, so the screen must show the saved code without ordering; after
        // quiet, the absence of serviceOrders proves no order was sent.
        Fragment screen = show(tabs, "CarWashServicesWashCode", "", false, null);
        assertEquals("24680", text(screen, R.id.text_car_wash_services_wash_code));
        assertEquals("Old Wash Code Alert", title(latestAlert()));
        quiet();
        assertEquals(null, user.data.optJSONObject("serviceOrders"));
    }

    @Test
    public void anUnpaidOrderShowsTheDeclineAndCancelGoesBackToServices() {
        TabsActivity tabs = signedInTabs();
        // setPaid(true) is not called here, and the charge is declined.
        Fragment screen = show(tabs, "CarWashServicesWashCode", "", false, purchase("ORD-2", "express", "Express Wash"));
        waitFor("the error", () -> latestAlert() != null);
        AlertDialog error = latestAlert();
        assertEquals("Oops!", title(error));
        assertEquals("Your card was declined.", message(error));
        assertEquals(".....", text(screen, R.id.text_car_wash_services_wash_code));
        assertEquals("", prefs().getString(PREFIX + "KEY_WASH_CODE_PURCHASE", ""));
        // Negative on the error returns to the services screen.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(100);
        assertTrue(current(tabs) instanceof CarWashServicesFragment);
    }

    @Test
    public void aPreauthorisedCodeUnlocksFinishedWhenTheTransactionCompletesAndRefreshesTheBalance() throws Exception {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        user.put("balance", 4.5);
        // Balance 4.50 against a 12.00 preauthorisation: the alert below expects 4.50 applied,
        // 12.00 − 4.50 = 7.50 still to pay, and a new balance of 0.00.
        String txn = Machines.openPreauthorization(user, "Ultimate Wash", 12.0);
        // An empty order ID plus a transaction ID makes this a preauthorised purchase, recorded on
        // the backend under the transaction ID.
        Fragment screen = show(tabs, "CarWashServicesWashCode", "", false, with(purchase("", "ultimate", "Ultimate Wash"), "KEY_TRANSACTION_ID", txn));
        Button finished = screen.getView().findViewById(R.id.button_car_wash_services_finished);
        // Until the transaction completes, the button reads Start Cleaning and stays disabled.
        assertEquals("Start Cleaning", finished.getText().toString());
        assertFalse(finished.isEnabled());
        waitFor("the wash code", () -> !text(screen, R.id.text_car_wash_services_wash_code).equals("....."));
        assertEquals(order(txn).optString("washCode"), text(screen, R.id.text_car_wash_services_wash_code));
        waitFor("the transaction to complete", () -> latestAlert() != null && title(latestAlert()).equals("Transaction Complete!"));
        assertEquals("We were able to apply $4.50 from your account balance to this order. The remaining payment amount is $7.50"
                + " and your new account balance is $0.00.", message(latestAlert()));
        assertTrue(finished.isEnabled());
        assertEquals("Finished", finished.getText().toString());
        // Completion also broadcasts a balance refresh, recognised by the SOURCE extra.
        waitFor("the balance refresh", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> (PREFIX + "SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH").equals(i.getStringExtra(PREFIX + "SOURCE"))));
        // Neutral dismisses the alert, and the saved wash code is cleared.
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle(100);
        assertEquals("", prefs().getString(PREFIX + "KEY_WASH_CODE_PURCHASE", null));
    }

    @Test
    public void aPreauthorisedCodeShownAgainStillWaitsForTheTransaction() throws Exception {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        HashMap<String, String> purchase = with(purchase("", "ultimate", "Ultimate Wash"), "KEY_TRANSACTION_ID",
                Machines.openPreauthorization(user, "Ultimate Wash", 12.0));
        Fragment screen = show(tabs, "CarWashServicesWashCode", "", false, purchase);
        waitFor("the wash code", () -> !text(screen, R.id.text_car_wash_services_wash_code).equals("....."));
        // Going to Settings and back builds a fresh wash code screen, which must wait on the same
        // transaction again.
        show(tabs, "Settings", "", false, null);
        Fragment again = show(tabs, "CarWashServicesWashCode", "", false, purchase);
        waitFor("the transaction to complete", () -> latestAlert() != null && title(latestAlert()).equals("Transaction Complete!"));
        assertTrue(again.getView().findViewById(R.id.button_car_wash_services_finished).isEnabled());
    }

    @Test
    public void aWashCodeBoughtHereShowsInTheWashHistoryByItsProgramName() {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        Fragment screen = show(tabs, "CarWashServicesWashCode", "", false, purchase("ORD-15", "express", "Express Wash"));
        waitFor("the wash code", () -> !text(screen, R.id.text_car_wash_services_wash_code).equals("....."));
        // Tab and row helpers are borrowed from FleetMembershipLoyaltyTest.
        click(FleetMembershipLoyaltyTest.tab(tabs, "Usage"));
        ListView list = current(tabs).getView().findViewById(R.id.listview_car_wash_usage);
        waitFor("the usage list", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        List<String> row = texts(FleetMembershipLoyaltyTest.rows(list).get(0));
        assertTrue(row.contains("Express Wash"));
        // The newest usage row shows the program name and the purchase type with its price.
        assertTrue(row.contains("One-Time Purchase ($8.00)"));
    }

    @Test
    public void aRepeatPurchaseFetchesTheBayPosTypeAndScanningStartsTheBay() {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        // A leftover automatic order is stored first, to show that the new order replaces it.
        prefs().edit().putString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "ORD-OLD").commit();
        // An empty POS type makes the screen fetch the bay's type. The screen writes the answer
        // back into this same map, which the assertion on purchase below reads.
        HashMap<String, String> purchase = with(purchase("ORD-3", "express", "Express Wash"), "KEY_POS_TYPE", "");
        Fragment automatic = show(tabs, "CarWashServicesQrCodeAutomatic", "", false, purchase);
        Button scanButton = automatic.getView().findViewById(R.id.button_car_wash_services_scan_qr_code);
        assertFalse(scanButton.isEnabled());
        waitFor("the POS type", scanButton::isEnabled);
        assertEquals("washddi", purchase.get(PREFIX + "KEY_POS_TYPE"));
        assertEquals("ORD-3", prefs().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        click(scanButton);
        assertEquals("Your wash has started at Bay 3. Please pull forward.", finalStatus(scan(current(tabs), "BAY-3")));
        assertEquals("Bay 3", order("ORD-3").optString("redeemed"));
        // A started wash clears the stored order and counts one interaction toward the review
        // prompt.
        assertEquals("", prefs().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", null));
        assertEquals(1, prefs().getInt(PREFIX + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_qr_code_status_close));
        // Closing after a successful start leaves the services flow for Settings.
        assertTrue(current(tabs) instanceof SettingsFragment);
    }

    @Test
    public void anAsynchronousBayIsPolledUntilTheWashStarts() {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        // With exacta, the bay is polled after the scan, so the interim Contacting Bay 1... status
        // appears first.
        Fragment scanScreen = automaticScan(tabs, with(purchase("ORD-4", "ultimate", "Ultimate Wash"), "KEY_POS_TYPE", "exacta"));
        Dialog dialog = scan(scanScreen, "BAY-1");
        TextView status = dialog.findViewById(R.id.qr_code_status_description);
        waitFor("the bay to be contacted", () -> status.getText().toString().equals("Contacting Bay 1..."));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progress_spinner_qr_code_status).getVisibility());
        assertEquals("Your wash has started at Bay 1. Please pull forward.", finalStatus(dialog));
        assertEquals("Bay 1", order("ORD-4").optString("redeemed"));
        assertEquals("", prefs().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", null));
    }

    @Test
    public void anAsynchronousBayNoLongerReachedCanBeClosedToScanAgain() {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        Fragment scanScreen = automaticScan(tabs, with(purchase("ORD-4", "ultimate", "Ultimate Wash"), "KEY_POS_TYPE", "exacta"));
        Dialog dialog = scan(scanScreen, "BAY-1");
        TextView status = dialog.findViewById(R.id.qr_code_status_description);
        waitFor("the bay to be contacted", () -> status.getText().toString().equals("Contacting Bay 1..."));
        // Losing the connection while polling makes the status check fail, and Close appears.
        loseConnection();
        View close = dialog.findViewById(R.id.button_qr_code_status_close);
        waitFor("Close after a failed status check", close::isShown);
        click(close);
        // Close returns to the automatic bay screen, identified by its tag, so the user can scan
        // again.
        assertEquals("CarWashServicesQrCodeAutomatic", current(tabs).getTag());
    }

    @Test
    public void aPurchaseOlderThanTheTimeoutAsksToCheckInAgain() {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        Fragment scanScreen = automaticScan(tabs, with(purchase("ORD-5", "express", "Express Wash"), "KEY_POS_TYPE", "washddi"));
        // The check-in is rewound an hour after the scan screen opens, so its age is checked when
        // the code is seen.
        prefs().edit().putLong(PREFIX + "KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis() - 3600 * 1000L).commit();
        startPreview(scanScreen);
        showCamera("BAY-3");
        waitFor("the timeout alert", () -> latestAlert() != null);
        assertEquals("Please Check In Again", title(latestAlert()));
        quiet();
        // No order is placed, and the pending order stays saved for after the next check-in.
        assertEquals(null, order("ORD-5"));
        assertEquals("ORD-5", prefs().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle(100);
        assertTrue(current(tabs) instanceof CarWashServicesFragment);
    }

    @Test
    public void scanningATimerStartsItAndReturnsToTheFirstTab() {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        // An empty transaction ID means no preauthorisation. Compare the preauthorised timer test,
        // which goes on to counting up.
        Fragment timer = show(tabs, "CarWashServicesQrCodeTimer", "", false, with(purchase("ORD-6", "selfserve", "Self Serve Bay"), "KEY_TRANSACTION_ID", ""));
        assertEquals("Self Serve Bay", text(timer, R.id.text_car_wash_services_program_name));
        // Opening the timer saves its program so the services tab can resume it; closing after a
        // successful scan clears it.
        assertEquals("selfserve", prefs().getString(PREFIX + "KEY_QR_CODE_TIMER_PROGRAM_ID", ""));
        click(timer.getView().findViewById(R.id.button_car_wash_services_scan_qr_code));
        assertEquals("Your timer has started at Self Serve Bay 1.", finalStatus(scan(current(tabs), "SELF-1")));
        assertEquals("Self Serve Bay 1", order("ORD-6").optString("redeemed"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_qr_code_status_close));
        assertTrue(current(tabs) instanceof SettingsFragment);
        assertEquals("", prefs().getString(PREFIX + "KEY_QR_CODE_TIMER_PROGRAM_ID", null));
    }

    // ---- Rules, branches and error paths ----

    @Test
    public void aComingSoonLocationOrAnsweringNoGoesBackToCheckIn() {
        TabsActivity tabs = cityTabs();
        View view = servicesTab(tabs).getView();
        click(view.findViewById(R.id.button_car_wash_services_check_in));
        // This fix falls at a location marked coming soon: an alert shows, nothing is stored, and
        // Check In stays visible.
        gpsAt(41.8801, -87.7001);
        assertEquals("This location is not yet available in the app but it will be soon. Please stay tuned!", message(latestAlert()));
        assertEquals("", prefs().getString(PREFIX + "KEY_LOCATION_ID", ""));
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_car_wash_services_check_in).getVisibility());

        click(view.findViewById(R.id.button_car_wash_services_check_in));
        // This fix is close to a location, but answering No is handled like being too far away.
        gpsAt(41.8781, -87.6298);
        click(view.findViewById(R.id.button_car_wash_services_check_in_no));
        assertTrue(message(latestAlert()).startsWith("It looks like you are not close enough to the wash."));
        assertEquals(View.GONE, view.findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility());
        assertTrue(view.findViewById(R.id.button_car_wash_services_check_in).isEnabled());
    }

    @Test
    public void checkInNeedsLocationAccessAndHighAccuracyLocation() {
        TabsActivity tabs = cityTabs();
        Fragment services = servicesTab(tabs);
        Button checkIn = services.getView().findViewById(R.id.button_car_wash_services_check_in);
        // With location turned off, the first tap asks the user to turn it on.
        locationOn(false);
        click(checkIn);
        assertEquals("Turn on Location Services", title(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle(50);
        // Neutral on that alert opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tabs).getNextStartedActivity().getAction());
        // An older phone's battery saving mode.
        Settings.Secure.putInt(tabs.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        // Battery-saving mode, which older phones offer, is refused, and the button stays enabled
        // for another try.
        click(checkIn);
        assertEquals("Set Location Mode to High Accuracy", title(latestAlert()));
        assertTrue(checkIn.isEnabled());

        locationOn(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(checkIn);
        Intent asked = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // Delivers a denial as the system would; the screen shows an alert and registers no
        // location listener.
        services.onRequestPermissionsResult(10000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot Access Your Location", title(latestAlert()));
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aSignedOutUserSignsInFirstAndComesBackToTheServices() {
        // launchTabs without signIn leaves the user signed out, so the services tab shows the
        // account screen.
        TabsActivity tabs = launchTabs();
        servicesTab(tabs);
        View account = current(tabs).getView();
        assertTrue(texts(account).contains(AppManager.getLocalizedString(PREFIX + "STRING_START_WASHING_NOW")));
        ((EditText) account.findViewById(R.id.edit_account_stand_in_email)).setText("sam@wash.example");
        ((EditText) account.findViewById(R.id.edit_account_stand_in_first_name)).setText("Sam");
        // After sign-in the tabs return to services and go on to select-service.
        click(account.findViewById(R.id.button_account_stand_in_sign_in));
        quiet();
        assertTrue(current(tabs) instanceof CarWashServicesFragment);
        assertTrue(askedFor("CarWashServicesSelectService"));
    }

    @Test
    public void framesDetectedWhileTheScreenIsBusyStartOnlyOneActivation() throws Exception {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        // Both scan screens must open exactly one status dialog, however many frames catch the
        // code.
        assertEquals(1, busyScan(automaticScan(tabs, with(purchase("ORD-7", "express", "Express Wash"), "KEY_POS_TYPE", "washddi")), "BAY-3"));
        assertEquals("Your wash has started at Bay 3. Please pull forward.", finalStatus(ShadowDialog.getLatestDialog()));
        // Taking the code away from the camera keeps it from being seen again by the next scan
        // screen.
        showCamera(null);
        show(tabs, "CarWashServicesQrCodeTimer", "", false, with(purchase("ORD-14", "selfserve", "Self Serve Bay"), "KEY_TRANSACTION_ID", ""));
        click(current(tabs).getView().findViewById(R.id.button_car_wash_services_scan_qr_code));
        assertEquals(1, busyScan(current(tabs), "SELF-1"));
        assertEquals("Your timer has started at Self Serve Bay 1.", finalStatus(ShadowDialog.getLatestDialog()));
    }

    /**
     * Scans while the main thread is busy until the camera has seen the code in three frames (so at
     * least two have handed work to the main thread); the number of dialogs opened.
     */
    private static int busyScan(Fragment scanScreen, String qrCode) throws Exception {
        startPreview(scanScreen);
        // Counting every shown dialog, not just the latest, exposes any duplicate.
        int before = ShadowDialog.getShownDialogs().size();
        // The log keeps lines from earlier scans, so new detections are measured from this
        // baseline.
        long seen = detections(qrCode);
        showCamera(qrCode);
        // The camera thread runs in real time, so the deadline uses the wall clock: 10000 ms.
        long end = System.currentTimeMillis() + 10000;
        // The main thread stays in this loop, so work handed over by each detection queues instead
        // of running.
        while (detections(qrCode) < seen + 3) {
            assertTrue("Timed out waiting for three frames of " + qrCode, System.currentTimeMillis() < end);
            Thread.sleep(15);
        }
        // Only now does the main looper run the queued work; the screen must act on the first
        // detection and ignore the rest.
        quiet();
        return ShadowDialog.getShownDialogs().size() - before;
    }

    /** How many frames the scan screens have found this code in so far (logged on the camera's thread). */
    private static long detections(String qrCode) {
        // The match is exact, so a code that merely starts with another one is not counted.
        return ShadowLog.getLogsForTag("INFO").stream().filter(log -> log.msg.equals("QR Code Detected... Value [" + qrCode + "]")).count();
    }

    @Test
    public void aBayThatFailsOrAnUnpaidOrderLeadsBackToTheBayScreenWithTheOrderKept() {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        HashMap<String, String> purchase = with(purchase("ORD-8", "ultimate", "Ultimate Wash"), "KEY_POS_TYPE", "unitec");
        // A unitec bay does not respond, and the order is kept for another try.
        Dialog dialog = scan(automaticScan(tabs, purchase), "BAY-2");
        assertEquals("Bay 2 did not respond. Please try again or see an attendant.", finalStatus(dialog));
        assertEquals("ORD-8", prefs().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        // The code is removed from the camera so the returning bay screen does not scan it
        // straight away.
        showCamera(null);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_qr_code_status_close));
        assertTrue(current(tabs) instanceof CarWashServicesQrCodeAutomaticFragment);
        assertEquals("Ultimate Wash", text(current(tabs), R.id.text_car_wash_services_program_name));

        // With billing set to unpaid, the decline shows in the status dialog after the scan, not
        // in an alert.
        TestBilling.setPaid(false);
        dialog = scan(automaticScan(tabs, with(purchase("ORD-9", "express", "Express Wash"), "KEY_POS_TYPE", "washddi")), "BAY-3");
        assertEquals("Your card was declined.", finalStatus(dialog));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_qr_code_status_close));
        assertTrue(current(tabs) instanceof CarWashServicesQrCodeAutomaticFragment);
    }

    @Test
    public void aProgramNoBayRunsKeepsTheScanButtonDisabled() {
        TabsActivity tabs = signedInTabs();
        prefs().edit().putString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "ORD-OLD").commit();
        // No bay runs the vacuum program, so after quiet lets background work finish, the scan
        // button is still disabled.
        Fragment automatic = show(tabs, "CarWashServicesQrCodeAutomatic", "", false, purchase("ORD-10", "vacuum", "Vacuum"));
        quiet();
        assertFalse(automatic.getView().findViewById(R.id.button_car_wash_services_scan_qr_code).isEnabled());
    }

    @Test
    public void aTimerWithAPreauthorisationGoesOnToCountingUp() throws Exception {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        // The 10.00 preauthorisation makes the timer go on to counting up after the scan.
        String txn = Machines.openPreauthorization(user, "Self Serve Bay", 10.0);
        show(tabs, "CarWashServicesQrCodeTimer", "", false, with(purchase("ORD-11", "selfserve", "Self Serve Bay"), "KEY_TRANSACTION_ID", txn));
        click(current(tabs).getView().findViewById(R.id.button_car_wash_services_scan_qr_code));
        assertEquals("Your timer has started at Self Serve Bay 1.", finalStatus(scan(current(tabs), "SELF-1")));
        assertEquals("Self Serve Bay 1", order(txn).optString("redeemed"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_qr_code_status_close));
        // Counting up is recorded as a started flag plus the preauthorisation's transaction ID.
        assertTrue(prefs().getBoolean(PREFIX + "KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false));
        assertTrue(askedFor("CarWashServicesQrCodeTimerCountUp"));
        assertEquals(txn, prefs().getString(PREFIX + "KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", ""));
    }

    @Test
    public void aWrongQrCodeFailsAndTheTimerScreenComesBack() {
        TabsActivity tabs = signedInTabs();
        TestBilling.setPaid(true);
        show(tabs, "CarWashServicesQrCodeTimer", "", false, with(purchase("ORD-12", "selfserve", "Self Serve Bay"), "KEY_TRANSACTION_ID", ""));
        click(current(tabs).getView().findViewById(R.id.button_car_wash_services_scan_qr_code));
        // A bay's code scanned on the timer screen is refused, and the timer program stays saved.
        assertEquals("This QR code is not a timer at this location.", finalStatus(scan(current(tabs), "BAY-3")));
        showCamera(null);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_qr_code_status_close));
        assertTrue(current(tabs) instanceof CarWashServicesQrCodeTimerFragment);
        assertEquals("selfserve", prefs().getString(PREFIX + "KEY_QR_CODE_TIMER_PROGRAM_ID", ""));
    }

    @Test
    public void aCashierScannedCodeAsksTheCashierAndSupportIsCalledOnAnError() {
        TabsActivity tabs = signedInTabs();
        // Y marks a code for the cashier to scan, which changes the instructions; with no
        // setPaid(true) call, an error alert follows.
        Fragment screen = show(tabs, "CarWashServicesWashCode", "", false, with(purchase("ORD-13", "express", "Express Wash"), "KEY_TIME_CHARGE", "Y"));
        assertEquals("Please have the cashier scan this code", text(screen, R.id.text_car_wash_services_instructions));
        waitFor("the error", () -> latestAlert() != null);
        // Positive on the error dials the support number.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-010-0100", dial.getDataString());
        click(screen.getView().findViewById(R.id.button_car_wash_services_finished));
        // Finished on a cashier code asks its own cashier question.
        assertEquals("Cashier Finished?", title(latestAlert()));
    }
}
