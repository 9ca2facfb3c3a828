/*
 * Robolectric tests of app startup and the tab shell. The loading screen fills its meter, fetches
 * content and menu, and registers the device on the backend. It then routes to Welcome on first
 * launch and to the tabs later. Other tests cover tab selection and its survival across
 * recreation, geofences once location is granted, push ids and handlers, NFC tag posting, and the
 * refresh or no-internet dialog on return. Every test leans on the inherited AppTest helpers and
 * checks results through the backend maps and the saved preferences.
 */
package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.jalbevel.Swiftwater.activities.LoadingActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.activities.WelcomeActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;
import com.jalbevel.Swiftwater.utilities.GeofenceConfigurationManager;
import com.onesignal.OneSignal;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoadingTest extends AppTest {

    @Test
    public void firstLaunchLoadsContentRegistersTheDeviceAndOpensWelcome() {
        // Only create() runs here, so the meter can be checked at 0 before start and resume kick
        // off the loading work.
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).create();
        DonutProgress meter = loading.get().findViewById(R.id.donut_progress_loading);
        assertEquals(0, meter.getProgress());
        loading.start().resume().visible();
        waitFor("content and menu", () -> AppManager.getInstance().appContent != null && AppManager.getInstance().menuItems != null);
        waitFor("the meter to fill", () -> meter.getProgress() == 100);
        // The preference defaults to the empty string, so the wait ends only once an id has been
        // saved.
        waitFor("device registration", () -> !prefs().getString(PREFIX + "KEY_DEVICE_ID", "").isEmpty());
        // The backend's device map is keyed by the saved id, so the key's presence shows that
        // registration reached the backend.
        assertTrue(backend().devices.containsKey(prefs().getString(PREFIX + "KEY_DEVICE_ID", "")));
        // On this first launch the activity LoadingActivity started next must be Welcome rather
        // than the tabs.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(loading.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterLaunchOpensTheTabsWithTheOnlyLocationChosen() {
        TabsActivity tabs = launchTabs();
        assertNotNull(current(tabs));
        assertFalse(texts(tabs.getBottomButtonBar()).isEmpty());
        // With a single location in the content, LOC-MAIN must be chosen and saved without the
        // user picking it.
        assertEquals("LOC-MAIN", prefs().getString(PREFIX + "KEY_LOCATION_ID", ""));
    }

    @Test
    public void aTabShowsItsScreenAndIsHighlighted() {
        signIn("tess@wash.example", "Tess");
        TabsActivity tabs = launchTabs();
        android.view.ViewGroup bar = tabs.getBottomButtonBar();
        assertTrue(bar.getChildCount() > 1);
        android.view.View second = bar.getChildAt(1);
        click(second);
        // Each bar child carries its MenuItem as the view tag, and the screen shown is named after
        // that item's fragment id plus "Fragment".
        TabsActivity.MenuItem item = (TabsActivity.MenuItem) second.getTag();
        assertEquals(item.getFragmentId() + "Fragment", current(tabs).getClass().getSimpleName());
        assertTrue(second.isSelected());
        assertFalse(bar.getChildAt(0).isSelected());
    }

    @Test
    public void theHighlightedTabStaysAfterTheScreenTurns() {
        launchTabs();
        // A second controller driven by setup() is needed so that recreate() can rebuild this
        // exact activity.
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
        click(tabs.get().getBottomButtonBar().getChildAt(1));
        // recreate() destroys and rebuilds the activity, so the assertion checks that the
        // selection is restored rather than reset to the first tab.
        tabs.recreate();
        assertTrue(tabs.get().getBottomButtonBar().getChildAt(1).isSelected());
        tabs.pause().stop().destroy();
    }

    @Test
    public void aGeofenceIsSetAroundEachLocationOnceLocationIsAllowed() {
        launchTabs();
        // Before the permission is granted no alert may exist for the location.
        assertNull(geofenceAlert("LOC-MAIN"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second launch is needed for the app to act on the newly granted permission.
        launchTabs();
        waitFor("the geofence", () -> geofenceAlert("LOC-MAIN") != null);
    }

    /**
     * Returns the matching PendingIntent only if one with this action, package and request code
     * (the location id's hashCode) already exists. FLAG_NO_CREATE makes the lookup return null
     * instead of creating one, so a non-null result proves that registration took place.
     */
    static PendingIntent geofenceAlert(String locationId) {
        Intent intent = new Intent(GeofenceConfigurationManager.ACTION_PROXIMITY_ALERT).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), locationId.hashCode(), intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    @Test
    public void pushIdsAreSavedOnceTheDeviceIsRegistered() {
        launchTabs();
        String deviceId = prefs().getString(PREFIX + "KEY_DEVICE_ID", "");
        // The device id is read once after launch, and the wait lasts until the backend record for
        // it gains a playerId.
        waitFor("push ids on the backend", () -> backend().devices.get(deviceId).has("playerId"));
        JSONObject device = backend().devices.get(deviceId);
        // The backend record must hold exactly the push ids the app saved in its preferences.
        assertEquals(prefs().getString(PREFIX + "KEY_ONESIGNAL_PLAYER_ID", ""), device.optString("playerId"));
        assertEquals(prefs().getString(PREFIX + "KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", ""), device.optString("deviceToken"));
    }

    @Test
    public void aPushReachesTheReceivedAndOpenedHandlers() {
        launchTabs();
        OneSignal.deliver("Your wash is ready", null, true, false);
        java.util.List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked, so earlier broadcasts from startup do not matter.
        assertEquals(PREFIX + "PUSH_NOTIFICATION_RECEIVED", broadcasts.get(broadcasts.size() - 1).getAction());
        // The first delivery counts as received only, so the opened flag stays false until the
        // second one.
        assertFalse(AppManager.getInstance().openedPushNotification);
        OneSignal.deliver("Half-price Tuesday", null, false, true);
        assertTrue(AppManager.getInstance().openedPushNotification);
    }

    @Test
    public void anNfcTagIsPostedOnceAndANewTagReplacesIt() {
        // The first tag arrives in the launch intent itself, and setup() runs the full
        // create-to-resume cycle.
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, nfcIntent("BAY-7")).setup();
        quiet();
        loading.pause();
        // The second tag arrives through onNewIntent while paused, as a tag scanned during use
        // would.
        loading.newIntent(nfcIntent("BAY-9"));
        loading.resume();
        quiet();
        // A further pause and resume with no new tag must not post again, so the backend list
        // holds exactly two entries.
        loading.pause().resume();
        quiet();
        assertEquals(2, backend().nfcTags.size());
        assertEquals("BAY-7", backend().nfcTags.get(0).optString("nfcid"));
        assertEquals("BAY-9", backend().nfcTags.get(1).optString("nfcid"));
    }

    @Test
    public void returningToTheAppRefreshesContentOrSaysThereIsNoInternet() throws Exception {
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class);
        launchTabs();
        tabs.setup();
        String deviceId = prefs().getString(PREFIX + "KEY_DEVICE_ID", "");
        // Changing the backend's setting gives the refreshed content a value that the first load
        // did not have.
        backend().devices.get(deviceId).put("enablePushNotifications", "N");
        // The full stop, restart and resume cycle stands for leaving the app and coming back.
        tabs.pause().stop().restart().start().resume();
        waitFor("refreshed content", () -> AppManager.getInstance().appContent.optJSONObject("settings").optString("enablePushNotifications").equals("N"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the next return must show the no-internet dialog instead of
        // refreshing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tabs.pause().stop().restart().start().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
    }

    /** An NDEF text record (UTF-8, language "en") in an NDEF_DISCOVERED intent, as a tag gives it. */
    static Intent nfcIntent(String text) {
        // Locale.ENGLISH gives the language code "en", which createTextRecord stores in the record
        // along with the UTF-8 text.
        NdefRecord record = NdefRecord.createTextRecord(Locale.ENGLISH.getLanguage(), text);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
    }
}
