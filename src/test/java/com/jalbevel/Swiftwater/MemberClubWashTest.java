package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevel.Swiftwater.activities.TabsActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.backend.User;

public class MemberClubWashTest extends AppTest {

    /** A member, as only a paid charge makes one; the test sets it directly. */
    static User member(String email) throws Exception {
        User user = signIn(email, "Max");
        user.put("member", true);
        user.put("vehiclePlans", new JSONArray().put(new JSONObject().put("vehiclePlanId", "VP-1").put("planId", "plan_gold")
                .put("vehicleId", "VEH-1").put("make", "Honda").put("model", "Civic").put("color", "Blue")
                .put("licensePlateNumber", "7XYZ123").put("licensePlateStateCode", "IL").put("cancelled", "N")));
        return user;
    }

    /** What the member summary passes on for the chosen vehicle plan. */
    static HashMap<String, String> plan() {
        HashMap<String, String> params = new HashMap<>();
        params.put(PREFIX + "KEY_VEHICLE_PLAN_ID", "VP-1");
        params.put(PREFIX + "KEY_VEHICLE_ID", "VEH-1");
        params.put(PREFIX + "KEY_SELECTED_PLAN_ID", "plan_gold");
        return params;
    }

    static HashMap<String, String> program(String programId, String programName) {
        HashMap<String, String> params = plan();
        params.put(PREFIX + "KEY_SELECTED_SERVICE_ID", "wash");
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", programId);
        params.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", programName);
        return params;
    }

    /** The id of the screen the app last asked the tabs to show (shown, or logged as not in this source). */
    static String lastShown() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INFO")) {
            for (String prefix : new String[] {"Display Fragment [", "No Screen for Fragment ID ["}) {
                if (item.msg.startsWith(prefix)) {
                    last = item.msg.substring(prefix.length(), item.msg.indexOf(']'));
                }
            }
        }
        return last;
    }

    static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        settle(50);
    }

    static List<JSONObject> washes(User user) {
        return standin.backend.BackendState.objects(user.data.optJSONArray("memberWashes"));
    }

    // ---- Check in by GPS

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        settle(50);
    }

    @Test
    public void checkInAtTheWashAsksToConfirmAndGoesOnToTheServices() throws Exception {
        member("m@x.example");
        TabsActivity tabs = launchTabs();
        allowLocation();
        HashMap<String, String> params = plan();
        Fragment checkIn = show(tabs, "CarWashMemberClubCheckIn", "", false, params);
        assertEquals(View.GONE, view(checkIn, R.id.button_car_wash_member_club_check_in_yes).getVisibility());

        click(view(checkIn, R.id.button_car_wash_member_club_check_in));
        assertEquals("Requesting Location...", text(checkIn, R.id.text_car_wash_member_club_check_in_info_message));
        fix(39.7825, -89.6510);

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
        click(view(checkIn, R.id.button_car_wash_member_club_check_in));
        Intent request = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        checkIn.onRequestPermissionsResult(10000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot Access Your Location", shadowOf(dialog()).getTitle().toString());

        allowLocation();
        shadowOf(locationManager()).setLocationEnabled(false);
        click(view(checkIn, R.id.button_car_wash_member_club_check_in));
        assertEquals("Turn on Location Services", shadowOf(dialog()).getTitle().toString());
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tabs).getNextStartedActivity().getAction());
    }
}
