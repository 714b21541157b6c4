/*
 * Drives the app screen by screen: run resolves the launcher activity, then each round opens the
 * current intent with open, writes its picture with save, and takes the next intent from the
 * activity the screen started by itself or, failing that, from next, which plays the guide. The
 * loop ends when neither gives an intent, or after ten screens. main lets this single test method
 * run under the Robolectric runner from a plain command line.
 */
package com.elmetra.qws.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elmetra.qws.utils.AppConfig;
import com.elmetra.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test): starts the server stand-in, opens the app under Robolectric through its
 * MAIN/LAUNCHER intent as a user would, lets each screen run, and saves a PNG of each screen it reaches
 * under target/start/. Run with: mvn -q -B test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // Going through JUnitCore instead of calling run directly is what gives the method the
        // Robolectric runner and sandbox named on the class; Request.method limits the run to run.
        org.junit.runner.Result result = new JUnitCore().run(Request.method(StartApp.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the run succeeded, so a caller can tell a failed start from a good
        // one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        server.start(0);
        try {
            AppConfig.getInstance().setHost(server.getHost());
            System.out.println("Server stand-in at " + server.getHost());
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The manifest's launcher is looked up rather than named, so the run starts where a
            // tap on the app icon would.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (launcher == null) {
                throw new IllegalStateException("The manifest declares no MAIN/LAUNCHER activity");
            }
            intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            File dir = new File("target/start");
            dir.mkdirs();
            // Screen numbers start at 1 and prefix the file names, as in 1-<class>.png; the cap of
            // ten also ends two screens that keep starting each other.
            for (int screen = 1; intent != null && screen <= 10; screen++) {
                Activity activity = open(intent);
                File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
                save(activity, png);
                System.out.println("Screen " + screen + ": " + activity.getClass().getName() + " -> " + png);
                // getNextStartedActivity also removes the intent from the shadow's queue, so each
                // started screen is taken once.
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent == null) {
                    intent = next(activity);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Starts the screen the intent names and lets it run for a few seconds of the app's time. */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Fifty rounds of 100 ms move the looper clock 5 s in total so delayed posts fire; the
        // short real sleeps give other threads, such as server replies, time to post back.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return activity;
    }

    /** What a user does on a screen that waits for them: the guide is swiped to its last page and its button tapped. */
    private static Intent next(Activity activity) {
        View pager = activity.findViewById(com.elmetra.submarine.R.id.pager);
        // A screen without a pager that has an adapter is taken as having nothing to do, and the
        // run ends there.
        if (!(pager instanceof ViewPager) || ((ViewPager) pager).getAdapter() == null) {
            return null;
        }
        ViewPager guide = (ViewPager) pager;
        // For a guide of 4 pages this selects index 3 without animation; the idle lets the pager
        // lay that page out.
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The pager can keep neighbouring pages as children, so only a button that is shown
        // counts.
        for (int i = 0; i < guide.getChildCount(); i++) {
            View button = guide.getChildAt(i).findViewById(com.elmetra.submarine.R.id.ibtnToMain);
            if (button != null && button.isShown()) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        return null;
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out reports 0 by 0, so 480 by 800 is used to get a
        // non-empty bitmap.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
