package com.elmetra.qws.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes on the screens: typing, tapping, following started screens and results. */
public final class UiSteps {
    private UiSteps() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (HTTP answers come from other threads), at most 10 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for: " + what);
            }
            Thread.sleep(10);
        }
    }

    public static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Screens started so far (by any activity or the application), oldest first; the list is emptied. */
    public static List<Intent> started() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> intents = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            intents.add(next);
        }
        return intents;
    }

    /** The last started intent for the screen, or null. Empties the list of started screens. */
    public static Intent lastStarted(Class<? extends Activity> screen) {
        Intent found = null;
        for (Intent intent : started()) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Waits until the screen was started; returns the intent it was started with. */
    public static Intent awaitStarted(final Class<? extends Activity> screen) throws Exception {
        final Intent[] intent = new Intent[1];
        waitUntil(screen.getSimpleName() + " started", new Callable<Boolean>() {
            public Boolean call() {
                intent[0] = lastStarted(screen);
                return intent[0] != null;
            }
        });
        return intent[0];
    }

    /** Waits until the screen was started, then opens it with the intent it was started with. */
    public static <T extends Activity> T follow(Class<T> screen) throws Exception {
        return open(screen, awaitStarted(screen));
    }

    /** Hands the finished child's result back to the screen that started it for a result. */
    public static void returnResult(Activity parent, Activity child) {
        assertNotNull("child finished", child.isFinishing() ? child : null);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The dialog shown last, still showing. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        return dialog.getWindow().getDecorView();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
