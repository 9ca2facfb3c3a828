/*
 * Robolectric tests that drive the wash club member screens inside a launched tabs activity: GPS
 * check-in, wash codes, the review prompt, vending machines, bay and timer QR scans, and the
 * attendant QR code. Each test signs a user in, launches the tabs, and shows a screen by its id
 * with a parameter map. member also writes the membership flag and one vehicle plan onto the
 * backend user. The test then drives clicks, location fixes, dialog buttons and camera callbacks.
 * Results are read back from shared preferences, the backend's recorded member washes, started
 * intents, the latest alert dialog, and the INFO log, which lastShown scans to learn which screen
 * the app asked for last. Several tests depend on preference values written before show is called.
 */
package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import standin.backend.User;

public class MemberClubWashTest extends AppTest {

    /** A member, as only a paid charge makes one; the test sets it directly. */
    static User member(String email) throws Exception {
        // The user is signed in first and then flagged as a member on its data. The plan ids VP-1,
        // VEH-1 and plan_basic are the same ids that plan() passes to the screens.
        User user = signIn(email, "Max");
        user.put("member", true);
        // A single plan, not cancelled, whose next billing is one day ahead (86400000 ms = 24 h).
        // Its make, model, color and plate are what the wash code screen later shows as "Honda
        // Civic Blue" and "Plate # 7XYZ123 (IL)".
        user.put("vehiclePlans", new JSONArray().put(new JSONObject().put("vehiclePlanId", "VP-1").put("planId", "plan_basic")
                .put("planName", "Basic Wash Club").put("discountPlan", "N").put("vehicleId", "VEH-1").put("make", "Honda")
                .put("model", "Civic").put("color", "Blue").put("licensePlateNumber", "7XYZ123").put("licensePlateStateCode", "IL")
                .put("cancelled", "N").put("cancelledDateTimeUTC", JSONObject.NULL).put("nextMemberWashDateTime", "")
                .put("nextBillingDateTimeUTC", System.currentTimeMillis() + 86400000L).put("stripeSubscriptionId", "sub_VP-1")));
        return user;
    }

    /** What the member summary passes on for the chosen vehicle plan. */
    static HashMap<String, String> plan() {
        HashMap<String, String> params = new HashMap<>();
        // Parameter keys carry the same PREFIX as the preference keys that the tests read back.
        params.put(PREFIX + "KEY_VEHICLE_PLAN_ID", "VP-1");
        params.put(PREFIX + "KEY_VEHICLE_ID", "VEH-1");
        params.put(PREFIX + "KEY_SELECTED_PLAN_ID", "plan_basic");
        return params;
    }

    /**
     * Builds on plan() and adds the service, the program id and its display name. The screens show
     * the name as the program name. The id changes behaviour: for example, a vacuum program does
     * not raise the review prompt count.
     */
    static HashMap<String, String> program(String programId, String programName) {
        // plan() returns a new map on each call, so a test can add keys without touching the maps
        // of other tests.
        HashMap<String, String> params = plan();
        params.put(PREFIX + "KEY_SELECTED_SERVICE_ID", "wash");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", programId);
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", programName);
        return params;
    }

    /** The id of the screen the app last asked the tabs to show (shown, or logged as not in this source). */
    static String lastShown() {
        // Walks every INFO entry in log order and keeps the id from the last entry that starts
        // with either prefix, so the most recent request wins. Returns null when no entry matches.
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INFO")) {
            for (String prefix : new String[] {"Display Fragment [", "No Screen for Fragment ID ["}) {
                if (item.msg.startsWith(prefix)) {
                    // The id is the text between the prefix and the first ']' in the message. For
                    // example, "Display Fragment [CarWashMemberClubSummary]" yields
                    // CarWashMemberClubSummary.
                    last = item.msg.substring(prefix.length(), item.msg.indexOf(']'));
                }
            }
        }
        return last;
    }

    static <T extends View> T view(Fragment fragment, int id) {
        // Looks only inside the fragment's inflated view and throws NullPointerException if the
        // fragment has no view yet. The generic return lets callers assign the result straight to
        // a Button, TextView or View.
        return fragment.getView().findViewById(id);
    }

    static String text(Fragment fragment, int id) {
        // Also works for buttons, since Button extends TextView. Any other view type throws
        // ClassCastException.
        return ((TextView) view(fragment, id)).getText().toString();
    }

    /** Whether Picasso has put a picture in the view; it hands them over after a delay on the Android clock. */
    static boolean picture(ImageView image) {
        // Each call moves the clock forward 50 ms, so polling picture inside waitFor keeps
        // advancing time until the image arrives.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        return image.getDrawable() != null;
    }

    static View tab(TabsActivity tabs, String title) {
        // Matches on the title of the MenuItem stored as each bar child's tag and returns the
        // first match. A missing title fails the test instead of returning null.
        for (int i = 0; i < tabs.getBottomButtonBar().getChildCount(); i++) {
            View tab = tabs.getBottomButtonBar().getChildAt(i);
            if (((TabsActivity.MenuItem) tab.getTag()).getTitle().equals(title)) {
                return tab;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    static AlertDialog dialog() {
        // Returns null when no alert dialog has been shown; the vacuum test relies on this through
        // assertNull. The latest dialog may already be dismissed, so callers that need a live one
        // check isShowing.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void press(AlertDialog dialog, int which) {
        // Takes a DialogInterface button constant such as BUTTON_POSITIVE or BUTTON_NEUTRAL.
        // settle(50) runs after the click so its follow-up work can happen before the test checks
        // the effects.
        dialog.getButton(which).performClick();
        settle(50);
    }

    static List<JSONObject> washes(User user) {
        // Reads the memberWashes array from the user's data. Tests treat get(0) as the wash
        // recorded by the screen under test.
        return standin.backend.BackendState.objects(user.data.optJSONArray("memberWashes"));
    }

    // ---- Check in by GPS

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static void allowLocation() {
        // Grants fine location and turns on location services and both providers, so check-in gets
        // past its permission and settings checks.
        // checkInWithoutLocationAsksForPermissionOrSettings calls this late on purpose, so it can
        // first see the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    static void fix(double latitude, double longitude) {
        // A GPS fix stamped with the current time. The check-in tests choose its coordinates so
        // that it lands either at the wash or too far away.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered on the manager. settle(50)
        // then gives the screen time to react.
        shadowOf(locationManager()).simulateLocation(location);
        settle(50);
    }

    @Test
    public void checkInAtTheWashAsksToConfirmAndGoesOnToTheServices() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        allowLocation();
        HashMap<String, String> params = plan();
        // The YES button stays hidden until a fix arrives. The screen writes the location name
        // back into this same params map, so the test keeps the reference and checks it after YES.
        Fragment checkIn = show(tabs, "CarWashMemberClubCheckIn", "", false, params);
        assertEquals(View.GONE, view(checkIn, R.id.button_car_wash_member_club_check_in_yes).getVisibility());

        // Last at another wash: checking in here makes this the member's wash
        prefs().edit().putString(PREFIX + "KEY_LOCATION_ID", "").commit();
        click(view(checkIn, R.id.button_car_wash_member_club_check_in));
        assertEquals("Requesting Location...", text(checkIn, R.id.text_car_wash_member_club_check_in_info_message));
        // The test expects this fix to count as at the wash. The stored location id becomes
        // LOC-MAIN at once, while the backend device record is updated later, hence the waitFor.
        fix(39.7825, -89.6510);
        assertEquals("LOC-MAIN", prefs().getString(PREFIX + "KEY_LOCATION_ID", ""));
        String deviceId = prefs().getString(PREFIX + "KEY_DEVICE_ID", "");
        waitFor("the location saved", () -> backend().devices.get(deviceId).optString("locationId").equals("LOC-MAIN"));

        // After a fix at the wash, the YES/NO choice replaces the check-in button.
        assertTrue(view(checkIn, R.id.button_car_wash_member_club_check_in_no).isShown());
        assertFalse(view(checkIn, R.id.button_car_wash_member_club_check_in).isShown());
        click(view(checkIn, R.id.button_car_wash_member_club_check_in_yes));
        assertEquals("CarWashMemberClubSelectService", lastShown());
        assertEquals("Swiftwater Main Street", params.get(PREFIX + "KEY_LOCATION_NAME"));
        assertEquals("VP-1", params.get(PREFIX + "KEY_VEHICLE_PLAN_ID"));
    }

    @Test
    public void checkInAwayFromTheWashOrAnsweringNoSaysNotCloseEnough() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        allowLocation();
        Fragment checkIn = show(tabs, "CarWashMemberClubCheckIn", "", false, plan());
        Button checkInButton = view(checkIn, R.id.button_car_wash_member_club_check_in);

        click(checkInButton);
        // This fix lies farther north than the fixes at the wash and is expected to fail the
        // distance check. The check-in button is shown and enabled again for a retry.
        fix(39.9000, -89.6501);
        assertEquals("Sorry!", shadowOf(dialog()).getTitle().toString());
        assertTrue(message(dialog()).startsWith("It looks like you are not close enough to the wash."));
        assertTrue(checkInButton.isShown() && checkInButton.isEnabled());
        assertEquals("LOC-MAIN", prefs().getString(PREFIX + "KEY_LOCATION_ID", ""));
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);

        // A later fix is no longer listened for; a new check-in at the wash then answers NO
        fix(39.7817, -89.6501);
        assertFalse(view(checkIn, R.id.button_car_wash_member_club_check_in_yes).isShown());
        click(checkInButton);
        // The same point that was ignored above is heard now, because a new check-in is listening.
        // Answering NO still gives the not-close-enough message.
        fix(39.7817, -89.6501);
        click(view(checkIn, R.id.button_car_wash_member_club_check_in_no));
        assertTrue(message(dialog()).startsWith("It looks like you are not close enough to the wash."));
        assertTrue(checkInButton.isShown());
    }

    @Test
    public void checkInWithoutLocationAsksForPermissionOrSettings() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        Fragment checkIn = show(tabs, "CarWashMemberClubCheckIn", "", false, plan());
        // With no location permission granted, the click requests it. Robolectric records the
        // request as a started activity with ACTION_REQUEST_PERMISSIONS and the permission names
        // as an extra.
        click(view(checkIn, R.id.button_car_wash_member_club_check_in));
        Intent request = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        // Delivers a denial directly to the fragment with request code 10000, which brings up the
        // cannot-access dialog.
        checkIn.onRequestPermissionsResult(10000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot Access Your Location", shadowOf(dialog()).getTitle().toString());

        allowLocation();
        // Permission is granted now but location services are off, so the click shows the settings
        // prompt instead. Its neutral button opens the location source settings.
        shadowOf(locationManager()).setLocationEnabled(false);
        click(view(checkIn, R.id.button_car_wash_member_club_check_in));
        assertEquals("Turn on Location Services", shadowOf(dialog()).getTitle().toString());
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tabs).getNextStartedActivity().getAction());
    }

    // ---- Wash codes

    @Test
    public void aMemberGetsAWashCodeWithItsBarcodeAndFinishes() throws Exception {
        // The email's reserved characters reach the backend intact.
        User user = member("max+wash&co@x.example");
        TabsActivity tabs = launchTabs();
        Fragment washCode = show(tabs, "CarWashMemberClubWashCode", "", false, program("ultimate", "Ultimate Wash"));
        // The code text shows "....." until the backend answers, so any other text means the code
        // arrived.
        waitFor("the wash code", () -> !text(washCode, R.id.text_car_wash_member_club_wash_code).equals("....."));
        String code = text(washCode, R.id.text_car_wash_member_club_wash_code);
        // The code on screen equals the machine value of the first recorded member wash, which
        // ties the screen to the backend record.
        assertEquals(code, washes(user).get(0).getString("machine"));
        assertEquals("Ultimate Wash", text(washCode, R.id.text_car_wash_member_club_program_name));
        // The barcode image and the vehicle text arrive separately and later, so each gets its own
        // waitFor.
        waitFor("the barcode", () -> picture(view(washCode, R.id.img_car_wash_member_barcode_top_screen)));
        waitFor("the vehicle", () -> text(washCode, R.id.text_car_wash_member_club_vehicle_make_model_color).equals("Honda Civic Blue"));
        assertEquals("Plate # 7XYZ123 (IL)", text(washCode, R.id.text_car_wash_member_club_license_plate_number));
        // The code is also stored in preferences;
        // aStoredCodeIsShownAgainWithoutANewOneAndWarnsWhenOld shows a stored code being reused.
        assertEquals(code, prefs().getString(PREFIX + "KEY_WASH_CODE", ""));

        click(view(washCode, R.id.button_car_wash_member_club_finished));
        assertEquals("Finished Your Wash?", shadowOf(dialog()).getTitle().toString());
        // Confirming the finish dialog clears the stored code and returns to the member summary.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs().getString(PREFIX + "KEY_WASH_CODE", ""));
        assertEquals("CarWashMemberClubSummary", lastShown());
    }

    @Test
    public void aNonMemberGetsNoCodeAndMayContactSupport() throws Exception {
        // Signed in but not flagged as a member, so the backend refuses the code.
        signIn("n@x.example", "Nina");
        TabsActivity tabs = launchTabs();
        Fragment washCode = show(tabs, "CarWashMemberClubWashCode", "", false, program("ultimate", "Ultimate Wash"));
        // The refusal is a dialog shown once the backend answers. Meanwhile the code keeps its
        // placeholder and nothing is stored.
        waitFor("the refusal", () -> dialog() != null && dialog().isShowing());
        assertEquals("Oops!", shadowOf(dialog()).getTitle().toString());
        assertEquals("An active wash club membership is required to wash as a member.", message(dialog()));
        assertEquals(".....", text(washCode, R.id.text_car_wash_member_club_wash_code));
        assertEquals("", prefs().getString(PREFIX + "KEY_WASH_CODE", ""));
        // The positive button dials the phone number found in the contact object of the app
        // content.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        JSONObject contact = AppManager.getInstance().appContent.getJSONObject("contact");
        Intent support = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, support.getAction());
        assertEquals("tel:" + contact.getString("phoneNumber"), support.getDataString());
    }

    @Test
    public void aStoredCodeIsShownAgainWithoutANewOneAndWarnsWhenOld() throws Exception {
        User user = member("m@x.example");
        TabsActivity tabs = launchTabs();
        // Stores a code from 7 hours ago (7 * 3600 * 1000 = 25,200,000 ms) together with its
        // program. show gets null params, so the screen works from preferences alone and warns
        // that the code is old.
        prefs().edit().putString(PREFIX + "KEY_WASH_CODE", "246810").putString(PREFIX + "KEY_WASH_BARCODE", "246810")
                .putLong(PREFIX + "KEY_WASH_CODE_MEMBER_TIMESTAMP", System.currentTimeMillis() - 7 * 3600 * 1000L)
                .putString(PREFIX + "KEY_SELECTED_PROGRAM_ID", "ultimate").putString(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Ultimate Wash")
                .commit();
        Fragment washCode = show(tabs, "CarWashMemberClubWashCode", "", false, null);
        assertEquals("246810", text(washCode, R.id.text_car_wash_member_club_wash_code));
        assertEquals("Old Wash Code Alert", shadowOf(dialog()).getTitle().toString());
        // After quiet(), an empty wash list shows that the stored code was shown again and no new
        // one was requested.
        quiet();
        assertTrue(washes(user).isEmpty());
        assertTrue(view(washCode, R.id.button_car_wash_member_club_finished).isEnabled());
    }

    @Test
    public void aPreAuthorizedCodeWaitsForThePayStationBeforeFinishing() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        HashMap<String, String> params = program("ultimate", "Ultimate Wash");
        // A pre-authorization amount together with time charge Y switch the screen to the cashier
        // flow. The finished button stays disabled and reads "Show Phone to Cashier" until the pay
        // station completes.
        params.put(PREFIX + "KEY_PRE_AUTHORIZATION_AMOUNT", "3.00");
        params.put(PREFIX + "KEY_TIME_CHARGE", "Y");
        Fragment washCode = show(tabs, "CarWashMemberClubWashCode", "", false, params);
        Button finished = view(washCode, R.id.button_car_wash_member_club_finished);
        assertEquals("Please have the cashier scan this code", text(washCode, R.id.text_car_wash_member_club_instructions));
        waitFor("the wash code", () -> !text(washCode, R.id.text_car_wash_member_club_wash_code).equals("....."));
        assertFalse(finished.isEnabled());
        assertEquals("Show Phone to Cashier", finished.getText().toString());

        // Completion arrives as a dialog. At that point the button is enabled and relabelled
        // "Finished".
        waitFor("the pay station", () -> dialog() != null && dialog().isShowing());
        assertEquals("Transaction Complete!", shadowOf(dialog()).getTitle().toString());
        assertEquals("Your member wash is now complete. Thank you for your visit, Max!", message(dialog()));
        assertTrue(finished.isEnabled());
        assertEquals("Finished", finished.getText().toString());
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        // With "x" as the default, a missing key would fail the check, so passing proves the
        // transaction id was written back as empty.
        assertEquals("", prefs().getString(PREFIX + "KEY_TRANSACTION_ID", "x"));
        assertEquals("CarWashMemberClubSummary", lastShown());
    }

    // ---- The review prompt

    @Test
    public void enoughWashesBringTheReviewPromptOnCheckIn() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        // The count starts at 2 and getting one wash code raises it to 3. At 3 the prompt appears
        // on the next check-in screen.
        prefs().edit().putInt(PREFIX + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 2).commit();
        Fragment washCode = show(tabs, "CarWashMemberClubWashCode", "", false, program("ultimate", "Ultimate Wash"));
        waitFor("the wash code", () -> !text(washCode, R.id.text_car_wash_member_club_wash_code).equals("....."));
        assertEquals(3, prefs().getInt(PREFIX + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
        prefs().edit().putString(PREFIX + "KEY_WASH_CODE", "").commit();

        show(tabs, "CarWashMemberClubCheckIn", "", false, plan());
        assertEquals("How do you like this app so far?", shadowOf(dialog()).getTitle().toString());
        // The positive answer opens the location's review page and resets the count to 0. The -1
        // default makes a missing key fail.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent review = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("https://reviews.example/google/swiftwater-main-street", review.getDataString());
        assertEquals(0, prefs().getInt(PREFIX + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", -1));
    }

    @Test
    public void vacuumCodesDoNotCountAndWithoutGoogleTheYelpCountDecides() throws Exception {
        // The network's north car wash, chosen as the network app screens do, has a Yelp page and no Google page
        prefs().edit().putString(PREFIX + "KEY_APP_ID", "APP_NORTH").putString(PREFIX + "KEY_LOCATION_ID", "LOC-NORTH").commit();
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        // The count starts at 2 and stays at 2 after the vacuum code, so vacuum programs do not
        // count toward the prompt.
        prefs().edit().putInt(PREFIX + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 2).commit();
        Fragment washCode = show(tabs, "CarWashMemberClubWashCode", "", false, program("vacuum", "Vacuum"));
        waitFor("the wash code", () -> !text(washCode, R.id.text_car_wash_member_club_wash_code).equals("....."));
        assertEquals(2, prefs().getInt(PREFIX + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0));
        // For this program, Finished goes straight to the summary with no confirmation dialog,
        // unlike the ultimate program.
        click(view(washCode, R.id.button_car_wash_member_club_finished));
        assertEquals("CarWashMemberClubSummary", lastShown());
        assertEquals("", prefs().getString(PREFIX + "KEY_WASH_CODE", ""));

        // With KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT at 2 and no Google page, no prompt
        // appears. At 3, it does.
        show(tabs, "CarWashMemberClubCheckIn", "", false, plan());
        assertNull(dialog());
        prefs().edit().putInt(PREFIX + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 3).commit();
        show(tabs, "CarWashMemberClubCheckIn", "", false, plan());
        // Drains every activity started so far, so the later assertNull sees only what the
        // prompt's neutral button starts.
        while (shadowOf(tabs).getNextStartedActivity() != null) {
            // Only what the prompt starts counts here
        }
        assertEquals("How do you like this app so far?", shadowOf(dialog()).getTitle().toString());
        // The neutral answer starts nothing but still resets the count to 0.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(tabs).getNextStartedActivity());
        assertEquals(0, prefs().getInt(PREFIX + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", -1));
    }

    // ---- Nayax machines

    static HashMap<String, String> nayax(String machineId) {
        HashMap<String, String> params = plan();
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", "vend");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Vending Credit");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_PRICE", "5.00");
        params.put(PREFIX + "KEY_NAYAX_MACHINE_ID", machineId);
        return params;
    }

    @Test
    public void aMemberActivatesANayaxMachineAndFollowsItToTheEnd() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        Fragment machine = show(tabs, "CarWashMemberClubNayax", "", false, nayax("NYX-VEND-1"));
        assertEquals("Vending Credit", text(machine, R.id.text_car_wash_member_club_program_name));
        Button activate = view(machine, R.id.button_activate_nayax_machine);
        // Activating disables the button, shows "Processing...", and opens a status dialog whose
        // Close button stays hidden while the transaction runs.
        click(activate);
        assertEquals("Processing...", activate.getText().toString());
        assertFalse(activate.isEnabled());

        AlertDialog status = dialog();
        TextView statusText = status.findViewById(R.id.nayax_transaction_status_description);
        Button close = status.findViewById(R.id.button_nayax_transaction_status_close);
        assertFalse(close.isShown());
        // The status text steps through contacting, authorisation and settlement. Each waitFor
        // must catch its stage's text, and after settlement the spinner is hidden.
        waitFor("the machine contacted", () -> statusText.getText().toString().equals("Contacting machine NYX-VEND-1..."));
        waitFor("the authorisation", () -> statusText.getText().toString().equals("Please refer to the machine and select your item(s)..."));
        waitFor("the settlement", () -> statusText.getText().toString().equals("Thank you for stopping by today. We look forward to seeing you soon!"));
        assertFalse(status.findViewById(R.id.progress_spinner_nayax_transaction_status).isShown());
        click(close);
        assertFalse(status.isShowing());
        assertEquals("CarWashMemberClubSummary", lastShown());
    }

    @Test
    public void aNayaxMachineNoLongerReachedCanBeClosedAndIsNoLongerAskedAfter() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        Fragment machine = show(tabs, "CarWashMemberClubNayax", "", false, nayax("NYX-VEND-1"));
        Button activate = view(machine, R.id.button_activate_nayax_machine);
        // The original label is saved to check that closing the dialog restores it.
        String label = activate.getText().toString();
        click(activate);
        AlertDialog status = dialog();
        TextView statusText = status.findViewById(R.id.nayax_transaction_status_description);
        Button close = status.findViewById(R.id.button_nayax_transaction_status_close);
        waitFor("the machine contacted", () -> statusText.getText().toString().equals("Contacting machine NYX-VEND-1..."));
        // loseConnection returns a counter of attempts. If it does not rise across settle(3200)
        // after Close, status polling has stopped.
        AtomicInteger tried = loseConnection();
        waitFor("Close after a failed status check", close::isShown);
        click(close);
        assertFalse(status.isShowing());
        assertEquals(label, activate.getText().toString());
        assertTrue(activate.isEnabled());
        int polls = tried.get();
        settle(3200);
        assertEquals(polls, tried.get());
    }

    @Test
    public void aNayaxMachineNotAtTheLocationShowsTheErrorAndCloseLeaves() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        // This machine id ends in the not-available error, and Close still leads to the summary.
        Fragment machine = show(tabs, "CarWashMemberClubNayax", "", false, nayax("NYX-ELSEWHERE"));
        click(view(machine, R.id.button_activate_nayax_machine));
        AlertDialog status = dialog();
        TextView statusText = status.findViewById(R.id.nayax_transaction_status_description);
        waitFor("the error", () -> statusText.getText().toString().equals("This machine is not available at this location."));
        click(status.findViewById(R.id.button_nayax_transaction_status_close));
        assertEquals("CarWashMemberClubSummary", lastShown());
    }

    // ---- Scanning a bay's QR code

    static HashMap<String, String> automatic(String posType, String discountClub) {
        HashMap<String, String> params = program("ultimate", "Ultimate Wash");
        params.put(PREFIX + "KEY_POS_TYPE", posType);
        params.put(PREFIX + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClub);
        if (discountClub.equals("Y")) {
            params.put(PREFIX + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "DC-77");
        }
        return params;
    }

    /** Opens the automatic wash screen and its scan screen, and points the started camera at the code. */
    static Fragment scanAtBay(TabsActivity tabs, HashMap<String, String> params, String qrCode) {
        Fragment automatic = show(tabs, "CarWashMemberClubQrCodeAutomatic", "", false, params);
        assertEquals("Ultimate Wash", text(automatic, R.id.text_car_wash_member_club_program_name));
        click(view(automatic, R.id.button_car_wash_member_club_scan_qr_code));
        // current(tabs) is the scan screen that the scan button just opened.
        return scan(current(tabs), qrCode);
    }

    /** Starts the scan screen's camera (its preview surface appears) in front of a QR code. */
    static Fragment scan(Fragment scan, String qrCode) {
        // The QR code is set up before the surface callbacks run, so the camera started from
        // surfaceCreated sees it.
        showCamera(qrCode);
        SurfaceView preview = view(scan, R.id.live_camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that changes the holder's callback list
        // during surfaceCreated cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return scan;
    }

    static String status(AlertDialog dialog) {
        // Throws if the latest dialog has no such status view.
        return ((TextView) dialog.findViewById(R.id.qr_code_status_description)).getText().toString();
    }

    static void waitForStatus(String text) {
        // Waits until the latest dialog exists and shows exactly this text. This both tolerates a
        // dialog that appears late and follows one dialog through its stages.
        waitFor(text, () -> dialog() != null && status(dialog()).equals(text));
    }

    static void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scanningABayStartsAnAutomaticWashAtOnce() throws Exception {
        User user = member("m@x.example");
        TabsActivity tabs = launchTabs();
        allowCamera();
        // A washddi bay with no discount club starts at once. The status goes straight to started,
        // a wash for BAY-1 is recorded, and the Google review count rises to 1.
        Fragment scan = scanAtBay(tabs, automatic("washddi", "N"), "BAY-1");
        assertTrue(scan instanceof com.jalbevel.Swiftwater.fragments.CarWashMemberClubQrCodeAutomaticScanFragment);
        waitForStatus("Your wash has started at Bay 1. Please pull forward.");
        assertEquals("QR Code Detected", text(scan, R.id.text_qrcodevalue));
        quiet();
        assertEquals(1, washes(user).size());
        assertEquals("BAY-1", washes(user).get(0).getString("machine"));
        assertEquals(1, prefs().getInt(PREFIX + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
        click(dialog().findViewById(R.id.button_qr_code_status_close));
        assertEquals("CarWashMemberClubSummary", lastShown());
    }

    @Test
    public void scanningAnExactaBayTriggersItAndFollowsTheBayToTheStart() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        allowCamera();
        // An exacta bay is contacted and then followed. The status shows "Contacting" with the
        // spinner, then "started" with the spinner hidden. The discount order reference is stored
        // during this and cleared to empty once the wash starts.
        scanAtBay(tabs, automatic("exacta", "Y"), "BAY-1");
        assertEquals("DC-77", prefs().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", ""));
        waitForStatus("Contacting Bay 1...");
        assertTrue(dialog().findViewById(R.id.progress_spinner_qr_code_status).isShown());
        waitForStatus("Your wash has started at Bay 1. Please pull forward.");
        assertFalse(dialog().findViewById(R.id.progress_spinner_qr_code_status).isShown());
        assertEquals("", prefs().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "x"));
        click(dialog().findViewById(R.id.button_qr_code_status_close));
        assertEquals("CarWashMemberClubSummary", lastShown());
    }

    @Test
    public void aBayNoLongerReachedWhileItIsFollowedCanBeClosedToScanAgain() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        allowCamera();
        scanAtBay(tabs, automatic("exacta", "N"), "BAY-1");
        waitForStatus("Contacting Bay 1...");
        // If the connection is lost while the bay is followed, Close appears. Closing returns to
        // the automatic screen so the member can scan again.
        loseConnection();
        View close = dialog().findViewById(R.id.button_qr_code_status_close);
        waitFor("Close after a failed status check", close::isShown);
        click(close);
        assertEquals("CarWashMemberClubQrCodeAutomatic", lastShown());
    }

    @Test
    public void aBayThatDoesNotStartKeepsTheOrderAndCheckInResumesIt() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        allowCamera();
        // BAY-2 does not respond, but the order reference stays stored. The next check-in then
        // reopens the automatic screen with the saved POS type, reference and program.
        scanAtBay(tabs, automatic("unitec", "Y"), "BAY-2");
        waitForStatus("Bay 2 did not respond. Please try again or see an attendant.");
        assertEquals("DC-77", prefs().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", ""));
        click(dialog().findViewById(R.id.button_qr_code_status_close));
        assertTrue(current(tabs) instanceof com.jalbevel.Swiftwater.fragments.CarWashMemberClubQrCodeAutomaticFragment);

        show(tabs, "CarWashMemberClubCheckIn", "", false, plan());
        Fragment resumed = current(tabs);
        assertTrue(resumed instanceof com.jalbevel.Swiftwater.fragments.CarWashMemberClubQrCodeAutomaticFragment);
        // The screen's parameters travel as a serializable map under BUNDLE_PARAMETERS_MAP in its
        // arguments.
        HashMap<?, ?> params = (HashMap<?, ?>) resumed.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("unitec", params.get(PREFIX + "KEY_POS_TYPE"));
        assertEquals("DC-77", params.get(PREFIX + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"));
        assertEquals("Ultimate Wash", text(resumed, R.id.text_car_wash_member_club_program_name));
    }

    @Test
    public void aNonMemberScanIsRefusedAndCloseGoesBackToScanAgain() throws Exception {
        User user = signIn("n@x.example", "Nina");
        TabsActivity tabs = launchTabs();
        allowCamera();
        // A non-member is refused through the scan status: no wash is recorded and the review
        // count is not raised.
        scanAtBay(tabs, automatic("iotdevice", "N"), "BAY-1");
        waitForStatus("An active wash club membership is required to wash as a member.");
        assertTrue(washes(user).isEmpty());
        assertEquals(0, prefs().getInt(PREFIX + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
        click(dialog().findViewById(R.id.button_qr_code_status_close));
        assertTrue(current(tabs) instanceof com.jalbevel.Swiftwater.fragments.CarWashMemberClubQrCodeAutomaticFragment);
    }

    // ---- Scanning a QR code to start a timer

    static HashMap<String, String> timer() {
        // The Self Serve program with the discount club turned off.
        HashMap<String, String> params = program("selfserve", "Self Serve");
        params.put(PREFIX + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        return params;
    }

    @Test
    public void scanningATimerBayStartsTheTimerAndCountsUp() throws Exception {
        User user = member("m@x.example");
        TabsActivity tabs = launchTabs();
        allowCamera();
        // SELF-1 starts a count-up timer and records a wash of kind timer. Closing stores that the
        // count-up started plus a transaction id beginning with TMR, then shows the count-up
        // screen.
        scan(show(tabs, "CarWashMemberClubQrCodeTimerScan", "", false, timer()), "SELF-1");
        waitForStatus("Your timer has started at Self Serve Bay 1.");
        assertEquals("timer", washes(user).get(0).getString("kind"));
        click(dialog().findViewById(R.id.button_qr_code_status_close));
        assertTrue(prefs().getBoolean(PREFIX + "KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false));
        assertTrue(prefs().getString(PREFIX + "KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "").startsWith("TMR"));
        assertEquals("CarWashMemberClubQrCodeTimerCountUp", lastShown());

        // The timer screen stores the running program; check-in then goes back to the count up
        prefs().edit().putString(PREFIX + "KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "selfserve").commit();
        show(tabs, "CarWashMemberClubCheckIn", "", false, plan());
        assertEquals("CarWashMemberClubQrCodeTimerCountUp", lastShown());
    }

    @Test
    public void aFixedTimerEndsTheFlowOnTheFirstTabAndAWrongBayGoesBack() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        allowCamera();
        // A stored vacuum program with VAC-1 gives a fixed 5 minute timer. Closing clears the
        // stored program, selects the first tab, and shows that tab's screen.
        prefs().edit().putString(PREFIX + "KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "vacuum").commit();
        scan(show(tabs, "CarWashMemberClubQrCodeTimerScan", "", false, timer()), "VAC-1");
        waitForStatus("Your 5 minute timer has started at Vacuum 1.");
        click(dialog().findViewById(R.id.button_qr_code_status_close));
        assertEquals("", prefs().getString(PREFIX + "KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "x"));
        View firstTab = tabs.getBottomButtonBar().getChildAt(0);
        assertTrue(firstTab.isSelected());
        assertEquals(((TabsActivity.MenuItem) firstTab.getTag()).getFragmentId(), lastShown());

        // A bay code scanned on the timer screen is refused and no timer transaction is stored.
        // Closing goes back to the timer screen.
        scan(show(tabs, "CarWashMemberClubQrCodeTimerScan", "", false, timer()), "BAY-1");
        waitForStatus("Bay 1 cannot be started from this screen.");
        assertEquals("", prefs().getString(PREFIX + "KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "x"));
        click(dialog().findViewById(R.id.button_qr_code_status_close));
        assertEquals("CarWashMemberClubQrCodeTimer", lastShown());
    }

    // ---- The attendant QR code

    @Test
    public void theAttendantQrCodeShowsTheMembersCodeAndId() throws Exception {
        User user = member("m@x.example");
        TabsActivity tabs = launchTabs();
        // The tab is found by its title. The screen shows the member's userId both as text and as
        // a QR image, and raises window brightness to full (1f).
        click(tab(tabs, "My QR Code"));
        Fragment screen = current(tabs);
        assertEquals("My QR Code", text(screen, R.id.top_toolbar_car_wash_scan_qr_code_title));
        assertEquals("Welcome, Max!", text(screen, R.id.text_car_wash_scan_qr_code_welcome));
        assertEquals("Show this code to the attendant to start your member wash.", text(screen, R.id.text_car_wash_scan_qr_code_instructions));
        // The "none" default keeps the check meaningful if the user has no userId.
        assertEquals(user.string("userId", "none"), text(screen, R.id.text_car_wash_scan_qr_code_id));
        waitFor("the QR code", () -> picture(view(screen, R.id.img_car_wash_scan_qr_code)));
        assertEquals(1f, tabs.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void theAttendantQrCodeAsksASignedOutUserToSignIn() {
        TabsActivity tabs = launchTabs();
        // With no one signed in, the tab sends the user to the account overview instead.
        click(tab(tabs, "My QR Code"));
        assertEquals("AccountOverview", lastShown());
    }
}
