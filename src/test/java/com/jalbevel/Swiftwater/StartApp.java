package com.jalbevel.Swiftwater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jalbevel.Swiftwater.activities.LoadingActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app as Android would, from AppManager and LoadingActivity, against
 * the stand-in backend, and follows it from screen to screen: a first launch, then a later one.
 * Each screen reached has its visible texts printed and a picture saved in target/screens.
 * Run with `mvn test -Pstart`; the normal test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("== First launch");
        Activity next = follow(Robolectric.buildActivity(LoadingActivity.class));
        System.out.println("== Later launch");
        prefs().edit().putBoolean(PREFIX + "KEY_USER_COMPLETED_ONBOARDING", true).commit();
        follow(Robolectric.buildActivity(LoadingActivity.class));
    }

    /** Shows the loading screen until it opens the next screen, then shows that one. */
    private Activity follow(ActivityController<LoadingActivity> loading) throws Exception {
        loading.setup();
        report(loading.get(), "loading");
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = shadowOf(loading.get()).getNextStartedActivity()) != null);
        loading.pause().stop().destroy();
        Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        settle(1500);
        report(screen, screen.getClass().getSimpleName());
        return screen;
    }

    private void report(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- " + activity.getClass().getSimpleName() + " shows: " + texts(root));
        System.out.println("-- picture: " + file.getAbsolutePath());
    }
}
