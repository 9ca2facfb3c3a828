/*
 * Robolectric tests of signing in and out, started from the settings row, from a sign-in screen
 * opened with pre-login parameters, and from the Points tab. Each test seeds or reads users on the
 * fake backend and fills the account form through enter. It then checks which fragment the tabs
 * activity shows next, the sign-in values saved in preferences, and whose content the app has
 * reloaded.
 */
package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.fragments.AccountOverviewFragment;
import com.jalbevel.Swiftwater.fragments.AccountSignInFragment;
import com.jalbevel.Swiftwater.fragments.LoyaltyPointsFragment;
import com.jalbevel.Swiftwater.fragments.SettingsFragment;
import com.jalbevel.Swiftwater.utilities.AppManager;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTest {

    /**
     * Fills the email and first name fields and taps sign in. It then calls quiet before
     * returning, so callers inspect current(tabs) only after that.
     */
    private static void enter(AccountOverviewFragment screen, String email, String firstName) {
        ((EditText) screen.getView().findViewById(R.id.edit_account_stand_in_email)).setText(email);
        ((EditText) screen.getView().findViewById(R.id.edit_account_stand_in_first_name)).setText(firstName);
        click(screen.getView().findViewById(R.id.button_account_stand_in_sign_in));
        quiet();
    }

    /**
     * Reads the phone number from the app content's settings, which the tests use as a marker of
     * which account's content is loaded.
     */
    private static String phoneInContent() {
        return AppManager.getInstance().appContent.optJSONObject("settings").optString("phoneNumber");
    }

    @Test
    public void signedOutUserSignsInFromSettingsAndReturnsSignedIn() {
        // A distinct phone number on this backend user lets the test tell that account's content
        // apart from the signed-out content.
        backend().user("YOUR_APP_ID", "ann@example.com").put("phoneNumber", "555-0100");
        TabsActivity tabs = launchTabs();
        SettingsFragment settings = (SettingsFragment) current(tabs);
        click(settings.getView().findViewById(R.id.settings_row_account_sign_up_sign_in));

        // The sign-in row swaps Settings for the account overview, which shows the
        // settings-specific sign-in description.
        AccountOverviewFragment screen = (AccountOverviewFragment) current(tabs);
        List<String> shown = texts(screen.getView());
        assertTrue(shown.toString(), shown.contains("Your Account"));
        assertTrue(shown.contains(AppManager.getLocalizedString(PREFIX + "STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN")));
        enter(screen, "ann@example.com", "Ann");

        // After a valid sign-in the tabs return to Settings, now showing the name and email. The
        // sign-in row and the back button are hidden there.
        SettingsFragment back = (SettingsFragment) current(tabs);
        assertTrue(prefs().getBoolean(PREFIX + "KEY_USER_LOGGED_IN", false));
        shown = texts(back.getView());
        assertTrue(shown.toString(), shown.contains("Ann") && shown.contains("ann@example.com"));
        assertEquals(View.GONE, back.getView().findViewById(R.id.settings_row_account_sign_up_sign_in).getVisibility());
        assertEquals(View.GONE, back.getView().findViewById(R.id.img_settings_back_button).getVisibility());
        // The content is reloaded for the account of that email.
        waitFor("the account's content", () -> "555-0100".equals(phoneInContent()));
    }

    @Test
    public void badEmailIsRefusedThenSignInReturnsWithTheBackButton() {
        TabsActivity tabs = launchTabs();
        // These parameters set where to go after sign-in (Settings), ask for a back button, and
        // replace the description with the fleet text.
        HashMap<String, String> params = new HashMap<>();
        params.put(PREFIX + "KEY_PRE_LOGIN_FRAGMENT_ID", "Settings");
        params.put(PREFIX + "KEY_PRE_LOGIN_MENU_ITEM_TITLE", "Settings");
        params.put(PREFIX + "KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", "Y");
        params.put(PREFIX + "KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString(PREFIX + "STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET"));
        AccountOverviewFragment screen = show(tabs, "AccountSignIn", "Sign In", false, params);
        assertTrue(screen instanceof AccountSignInFragment);
        assertTrue(texts(screen.getView()).contains(params.get(PREFIX + "KEY_ACCOUNT_SIGN_IN_DESCRIPTION")));

        // An invalid email keeps the same fragment on screen, shows an error message and leaves
        // the user signed out.
        enter(screen, "not-an-email", "Fred");
        assertSame(screen, current(tabs));
        assertTrue(texts(screen.getView()).contains("Please enter a valid email address."));
        assertFalse(prefs().getBoolean(PREFIX + "KEY_USER_LOGGED_IN", false));

        enter(screen, "fred@example.com", "Fred");
        // The pre-login parameters route back to Settings, and the back button flag makes its back
        // button visible, unlike in the first test.
        SettingsFragment back = (SettingsFragment) current(tabs);
        assertEquals(View.VISIBLE, back.getView().findViewById(R.id.img_settings_back_button).getVisibility());
        assertEquals("fred@example.com", prefs().getString(PREFIX + "KEY_USER_EMAIL_ADDRESS", ""));
    }

    @Test
    public void settingsSignOutSignsOutAgainAndLeadsBackToSignIn() {
        // signIn runs before the launch, and its returned backend user gets a phone number to mark
        // that account's content.
        signIn("bob@example.com", "Bob").put("phoneNumber", "555-0111");
        TabsActivity tabs = launchTabs();
        SettingsFragment settings = (SettingsFragment) current(tabs);
        waitFor("the account's content", () -> "555-0111".equals(phoneInContent()));
        assertTrue(texts(settings.getView()).contains("bob@example.com"));
        click(settings.getView().findViewById(R.id.button_settings_sign_out));
        assertEquals("Sign Out?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // Confirming the dialog signs out: the logged-in flag becomes false and the stored email
        // becomes an empty string.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        assertFalse(prefs().getBoolean(PREFIX + "KEY_USER_LOGGED_IN", true));
        assertEquals("", prefs().getString(PREFIX + "KEY_USER_EMAIL_ADDRESS", null));
        // The content then reloads away from the account, so the phone marker must change.
        waitFor("the signed-out content", () -> !"555-0111".equals(phoneInContent()));
        assertEquals(View.GONE, settings.getView().findViewById(R.id.button_settings_sign_out).getVisibility());
        // With the sign-out button gone, the sign-in row again leads to the account overview.
        click(settings.getView().findViewById(R.id.settings_row_account_sign_up_sign_in));
        assertTrue(current(tabs) instanceof AccountOverviewFragment);
    }

    @Test
    public void signingInFromThePointsTabShowsTheAccountsPointsAtOnce() {
        // The backend user has 130 points, the value the balance must show after sign-in.
        backend().user("YOUR_APP_ID", "pia@example.com").put("loyaltyPoints", 130);
        TabsActivity tabs = launchTabs();
        // Tapping the Points tab while signed out shows the account form, so enter can sign in
        // from there.
        click(FleetMembershipLoyaltyTest.tab(tabs, "Points"));
        enter((AccountOverviewFragment) current(tabs), "pia@example.com", "Pia");
        // Sign-in lands on the points fragment, and the balance is checked without any wait, so
        // 130 must already be shown when enter returns.
        TextView points = ((LoyaltyPointsFragment) current(tabs)).getView().findViewById(R.id.text_loyalty_points_balance);
        assertEquals("130", points.getText().toString());
    }
}
