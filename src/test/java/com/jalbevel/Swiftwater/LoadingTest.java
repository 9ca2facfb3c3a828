package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.jalbevel.Swiftwater.activities.LoadingActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.activities.WelcomeActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoadingTest extends AppTest {

    @Test
    public void firstLaunchLoadsContentRegistersTheDeviceAndOpensWelcome() {
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).create();
        DonutProgress meter = loading.get().findViewById(R.id.donut_progress_loading);
        assertEquals(0, meter.getProgress());
        loading.start().resume().visible();
        waitFor("content and menu", () -> AppManager.getInstance().appContent != null && AppManager.getInstance().menuItems != null);
        waitFor("the meter to fill", () -> meter.getProgress() == 100);
        waitFor("device registration", () -> !prefs().getString(PREFIX + "KEY_DEVICE_ID", "").isEmpty());
        assertTrue(backend().devices.containsKey(prefs().getString(PREFIX + "KEY_DEVICE_ID", "")));
        assertEquals(WelcomeActivity.class.getName(), org.robolectric.Shadows.shadowOf(loading.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterLaunchOpensTheTabs() {
        TabsActivity tabs = launchTabs();
        assertNotNull(current(tabs));
        assertFalse(texts(tabs.getBottomButtonBar()).isEmpty());
    }
}
