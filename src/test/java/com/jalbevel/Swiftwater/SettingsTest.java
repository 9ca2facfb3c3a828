/*
 * Robolectric tests of the settings screen inside the tabs activity. The first test checks that
 * the push notification switch round-trips through the fake backend and the reloaded app content.
 * The second checks that the contact support row chooses between an email chooser and a web page.
 */
package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.Switch;

import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.fragments.SettingsFragment;
import com.jalbevel.Swiftwater.utilities.AppManager;

import org.junit.Test;

public class SettingsTest extends AppTest {

    @Test
    public void thePushSwitchIsSavedOnTheBackendAndShownAgainAfterARefresh() {
        TabsActivity tabs = launchTabs();
        Fragment settings = current(tabs);
        assertTrue(settings instanceof SettingsFragment);
        Switch push = settings.getView().findViewById(R.id.switch_settings_row_push_notifications);
        // The switch starts checked, so one click turns push off, and the backend is then expected
        // to store "N" for this device.
        assertTrue(push.isChecked());
        push.performClick();
        // The device id saved in preferences is the key into the fake backend's devices map.
        String deviceId = prefs().getString(PREFIX + "KEY_DEVICE_ID", "");
        // The change is awaited twice, first on the backend and then in the reloaded app content,
        // rather than asserted straight after the click.
        waitFor("the setting on the backend", () -> backend().devices.get(deviceId).optString("enablePushNotifications").equals("N"));
        waitFor("the refreshed content", () -> AppManager.getInstance().appContent.optJSONObject("settings").optString("enablePushNotifications").equals("N"));
        // Reopening Settings builds a new fragment, so its switch must come from the refreshed
        // content, not from the view that was clicked.
        Fragment again = show(tabs, "Settings", "Settings", false, null);
        assertFalse(((Switch) again.getView().findViewById(R.id.switch_settings_row_push_notifications)).isChecked());
    }

    @Test
    public void contactSupportWritesAnEmailOrOpensTheSupportPage() throws Exception {
        TabsActivity tabs = launchTabs();
        click(current(tabs).getView().findViewById(R.id.settings_row_contact_support));
        // With no support URL in the styles, the row starts a chooser that wraps a send intent to
        // the support address.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@washapp.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Adding a URL to the in-memory styles switches the same row to opening that page, so the
        // test expects the row to read the styles on each click.
        AppManager.getInstance().appContent.getJSONObject("styles").put("settingsContactSupportUrl", "https://www.wash-services.example/support");
        click(current(tabs).getView().findViewById(R.id.settings_row_contact_support));
        Intent page = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.wash-services.example/support", page.getDataString());
    }
}
