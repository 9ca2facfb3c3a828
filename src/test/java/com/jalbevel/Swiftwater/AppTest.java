package com.jalbevel.Swiftwater;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbevel.Swiftwater.activities.LoadingActivity;
import com.jalbevel.Swiftwater.activities.TabsActivity;
import com.jalbevel.Swiftwater.utilities.AppManager;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import standin.backend.BackendServer;
import standin.backend.BackendState;
import standin.backend.User;

/**
 * Runs the app under Robolectric against the stand-in backend, which starts once per test JVM and
 * goes back to its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    public static final String PREFIX = "com.jalbevel.Swiftwater.";

    /** Requests added to this test's queue and not yet answered (or dropped). */
    private static AtomicInteger inFlight;

    /** The activities launch() brought up, closed when the test ends. */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @Before
    public void resetBackend() {
        BackendState.get().reset();
        showCamera(null);
        // A counter of its own, as a dropped request of the last test may still finish later.
        AtomicInteger count = new AtomicInteger();
        inFlight = count;
        AppManager.getInstance().httpRequestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                count.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                count.decrementAndGet();
            }
        });
    }

    /**
     * The launched screens are closed, which stops their cameras and polling timers, and requests
     * still in flight are dropped, so that nothing of this test reaches the next one.
     */
    @After
    public void closeScreensAndDropRequests() {
        showCamera(null);
        for (ActivityController<?> controller : launched) {
            controller.close();
        }
        launched.clear();
        AppManager app = AppManager.getInstance();
        if (app != null && app.httpRequestQueue != null) {
            app.httpRequestQueue.cancelAll(request -> true);
            app.httpRequestQueue.stop();
        }
    }

    public static BackendState backend() {
        return BackendState.get();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFIX + "SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }

    /** Runs the main thread until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main thread until every request the app has sent is answered. */
    public static void quiet() {
        waitFor("the requests in flight to be answered", () -> inFlight.get() == 0);
    }

    /** Runs the main thread for a while, for requests whose answer changes nothing visible. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From now on every request the app sends fails as with no network; the count is of the
     * requests tried since.
     */
    public static AtomicInteger loseConnection() {
        AtomicInteger tried = new AtomicInteger();
        RequestQueue offline = new RequestQueue(new NoCache(), request -> {
            tried.incrementAndGet();
            throw new NoConnectionError();
        });
        offline.start();
        AppManager.getInstance().httpRequestQueue = offline;
        return tried;
    }

    /**
     * Puts a QR code of the text in front of the camera stand-in (a PNG in a temp file named by
     * standin.camera.image); null leaves the camera looking at nothing.
     */
    public static void showCamera(String text) {
        if (text == null) {
            System.clearProperty("standin.camera.image");
            return;
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            File file = File.createTempFile("camera", ".png");
            file.deleteOnExit();
            ImageIO.write(image, "png", file);
            System.setProperty("standin.camera.image", file.getAbsolutePath());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in as the sign-in screens would leave the preferences. */
    public static User signIn(String email, String firstName) {
        prefs().edit().putBoolean(PREFIX + "KEY_USER_LOGGED_IN", true).putString(PREFIX + "KEY_USER_EMAIL_ADDRESS", email)
                .putString(PREFIX + "KEY_USER_FIRST_NAME", firstName).commit();
        return backend().user(AppManager.getInstance().getAppId(), email);
    }

    /**
     * Launches the app from LoadingActivity and follows it to the activity it opens, once the
     * requests that loading set off (and those of the opened screen) are answered.
     */
    public static <T extends Activity> T launch(Class<T> expected) {
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor("the loading screen to open the next screen", () -> {
            next[0] = shadowOf(loading.get()).getNextStartedActivity();
            return next[0] != null;
        });
        assertTrue("Opened " + next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(expected.getName()));
        loading.pause().stop().destroy();
        quiet();
        ActivityController<T> controller = Robolectric.buildActivity(expected, next[0]).setup();
        launched.add(controller);
        quiet();
        return controller.get();
    }

    /** Launches the app as a returning user and lands on the tabs. */
    public static TabsActivity launchTabs() {
        prefs().edit().putBoolean(PREFIX + "KEY_USER_COMPLETED_ONBOARDING", true).commit();
        return launch(TabsActivity.class);
    }

    /** Opens a screen by its fragment id, as the app's own screens do, and returns it once shown. */
    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F show(TabsActivity tabs, String fragmentId, String title, boolean back, HashMap<String, String> params) {
        tabs.displayFragment(fragmentId, title, back, params);
        shadowOf(Looper.getMainLooper()).idle();
        return (F) current(tabs);
    }

    /** The screen shown in the tabs now. */
    public static Fragment current(TabsActivity tabs) {
        tabs.getFragmentManager().executePendingTransactions();
        return tabs.getFragmentManager().findFragmentById(R.id.tabs_fragment_container);
    }

    /** Every visible text under a view, in order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collectTexts(view, found);
        return found;
    }

    private static void collectTexts(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Clicks a view as a person would, then lets the main thread run. */
    public static void click(View view) {
        assertTrue("Not clickable: " + view, view.isShown() && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
