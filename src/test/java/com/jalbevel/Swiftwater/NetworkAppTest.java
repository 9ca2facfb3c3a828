/*
 * Drives the network app's first-run flow under Robolectric: Welcome, then the summary, then
 * choosing one car wash from a list, then Start Washing, which loads that car wash's content and
 * menu and opens the tabs. The helpers chain together. getStarted returns the summary, choose
 * takes a summary and returns the new summary started after the pick, and startWashing takes that
 * and returns the tabs. Each hop goes through next, which polls for the started intent. Assertions
 * read shared preferences under PREFIX and the AppManager singleton, so they check the state the
 * screens leave behind as well as what they show.
 */
package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbevel.Swiftwater.activities.NetworkAppLocationsActivity;
import com.jalbevel.Swiftwater.activities.NetworkAppSummaryActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.activities.WelcomeActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NetworkAppTest extends AppTest {

    /** Waits for the activity that this one starts, checks its class and brings it up. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // A one-element array lets the lambda below keep the intent it found, because a lambda can
        // only capture effectively final locals.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the match is stored in
        // intent[0] and not fetched a second time.
        waitFor(expected.getSimpleName(), () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        // The target is built from the same intent so its extras reach it, and setup takes it
        // through create, start and resume.
        return Robolectric.buildActivity(expected, intent[0]).setup().get();
    }

    /** First launch: Welcome, Get Started, the summary. */
    private static NetworkAppSummaryActivity getStarted() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        // The loading screen may have opened Welcome more than once (one per completed load).
        while (shadowOf(welcome).getNextStartedActivity() != null) {
        }
        // The queue was drained just above, so the next() call after this click sees the summary
        // this click starts and not a leftover Welcome.
        click(welcome.findViewById(R.id.button_welcome_get_started));
        NetworkAppSummaryActivity summary = next(welcome, NetworkAppSummaryActivity.class);
        // Welcome has to finish itself, so it is not left under the summary.
        assertTrue(welcome.isFinishing());
        return summary;
    }

    /** Select (or Change) Your Car Wash, then the car wash of this name; returns the new summary. */
    private static NetworkAppSummaryActivity choose(NetworkAppSummaryActivity summary, String name) {
        click(summary.findViewById(R.id.button_network_app_summary_select_car_wash));
        NetworkAppLocationsActivity locations = next(summary, NetworkAppLocationsActivity.class);
        ListView list = locations.findViewById(R.id.listview_network_app_locations);
        // Only rows the ListView has laid out are its children, so only those can be matched by
        // name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                // peek leaves the intent queued for next() below, and the assertion requires
                // FLAG_ACTIVITY_CLEAR_TOP on it.
                Intent intent = shadowOf(locations).peekNextStartedActivity();
                assertTrue(intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
                assertTrue(locations.isFinishing());
                return next(locations, NetworkAppSummaryActivity.class);
            }
        }
        // Listing every text in the list makes a mistyped or absent name easy to spot in the
        // failure.
        throw new AssertionError("No car wash " + name + " in " + texts(list));
    }

    /** Start Washing, then the tabs once the north car wash's content and menu have arrived. */
    private static TabsActivity startWashing(NetworkAppSummaryActivity summary) {
        click(summary.findViewById(R.id.button_network_app_summary_start_washing));
        // Waits on AppManager's loaded content and menu instead of the screen, because the tabs
        // are expected only once both belong to the north app.
        waitFor("the north content and menu", () -> AppManager.getInstance().appContent.toString().contains("\"appId\":\"APP_NORTH\"")
                && AppManager.getInstance().menuItems.toString().contains("North Settings"));
        return next(summary, TabsActivity.class);
    }

    @Test
    public void firstLaunchGetStartedShowsNoCarWashSelected() {
        NetworkAppSummaryActivity summary = getStarted();
        // Get Started must have recorded onboarding as complete; the false default makes an unset
        // key fail.
        assertTrue(prefs().getBoolean(PREFIX + "KEY_USER_COMPLETED_ONBOARDING", false));
        List<String> shown = texts(summary.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Swiftwater Network") && shown.contains("Welcome!"));
        // With nothing chosen, the message starts with No Car Wash, the button says Select, and
        // Start Washing stays disabled.
        assertTrue(((TextView) summary.findViewById(R.id.text_network_app_summary_info_message)).getText().toString().startsWith("No Car Wash"));
        assertEquals("Select Your Car Wash", ((Button) summary.findViewById(R.id.button_network_app_summary_select_car_wash)).getText().toString());
        assertFalse(summary.findViewById(R.id.button_network_app_summary_start_washing).isEnabled());
    }

    @Test
    public void selectingOneOfTwoCarWashesShowsItOnTheSummary() {
        NetworkAppSummaryActivity summary = choose(getStarted(), "Swiftwater North Avenue");
        // The pick stores both its app ID and its location ID; the empty defaults make a missing
        // key fail.
        assertEquals("APP_NORTH", prefs().getString(PREFIX + "KEY_APP_ID_SELECTED", ""));
        assertEquals("LOC-NORTH", prefs().getString(PREFIX + "KEY_LOCATION_ID_SELECTED", ""));
        List<String> shown = texts(summary.findViewById(R.id.listview_selected_car_washes));
        // The selected list shows the car wash's name followed by its address lines, in that
        // order.
        assertEquals("[Swiftwater North Avenue, 20 North Avenue, Lakeview, WI]", shown.toString());
        assertEquals("Change Your Car Wash", ((Button) summary.findViewById(R.id.button_network_app_summary_select_car_wash)).getText().toString());
        assertTrue(summary.findViewById(R.id.button_network_app_summary_start_washing).isEnabled());
    }

    @Test
    public void startWashingLoadsThatCarWashAndOpensItsTabs() {
        TabsActivity tabs = startWashing(choose(getStarted(), "Swiftwater North Avenue"));
        // Start Washing switches AppManager to the chosen app and copies the selected location
        // into KEY_LOCATION_ID.
        assertEquals("APP_NORTH", AppManager.getInstance().getAppId());
        assertEquals("LOC-NORTH", prefs().getString(PREFIX + "KEY_LOCATION_ID", ""));
        // The bottom bar holds exactly the loaded app's menu, here one item.
        assertEquals("[North Settings]", texts(tabs.getBottomButtonBar()).toString());
        assertNotNull(current(tabs));
    }

    @Test
    public void anotherAppsCarWashSignsOutButTheSameAppKeepsTheSignIn() {
        // The sign-in comes before launch, so the summary can greet Ann by name.
        signIn("ann@example.com", "Ann");
        NetworkAppSummaryActivity summary = getStarted();
        assertTrue(texts(summary.getWindow().getDecorView()).contains("Welcome, Ann!"));
        startWashing(choose(summary, "Swiftwater North Avenue"));
        // Moving to another app's car wash signs out. The defaults true and null make a key left
        // untouched fail these checks.
        assertFalse(prefs().getBoolean(PREFIX + "KEY_USER_LOGGED_IN", true));
        assertEquals("", prefs().getString(PREFIX + "KEY_USER_EMAIL_ADDRESS", null));

        signIn("ann@example.com", "Ann");
        // Built directly instead of through getStarted, because onboarding is already complete.
        NetworkAppSummaryActivity again = Robolectric.buildActivity(NetworkAppSummaryActivity.class).setup().get();
        startWashing(choose(again, "Swiftwater North Avenue"));
        // This time the chosen car wash belongs to the app that is already loaded, so the new
        // sign-in survives.
        assertTrue(prefs().getBoolean(PREFIX + "KEY_USER_LOGGED_IN", false));
        assertEquals("ann@example.com", prefs().getString(PREFIX + "KEY_USER_EMAIL_ADDRESS", ""));
    }
}
