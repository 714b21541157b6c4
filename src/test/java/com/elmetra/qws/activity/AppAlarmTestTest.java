/*
 * Tests the app alarm test started from the security settings, in which a countdown leads to a
 * reminder on the AlarmManager, a move to the home screen and a push from the server fixture.
 * startTest holds the shared first part. Each test then either delivers the push through
 * AlarmScreens or fires the reminder itself, and follows the screens that open. The
 * ShadowAlarmManager taken in setUp is how the tests see and fire the reminder.
 */
package com.elmetra.qws.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: the app alarm test of the security settings, and its push channel. */
@RunWith(RobolectricTestRunner.class)
public class AppAlarmTestTest {
    private final AlarmScreens alarms = new AlarmScreens();
    /**
     * Set in setUp for each test, once the application exists.
     */
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() throws Exception {
        alarms.start();
        // Taken from the running application, so it sees the alarms that the app schedules.
        alarmManager = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        alarms.stop();
    }

    /** Security settings -> app alarm test: the test alarm is asked for after the countdown. */
    private ActivityController<OptionActivity> startTest() throws Exception {
        // The controller is returned, not only the activity, so that a test can pause and stop the
        // screen later.
        ActivityController<OptionActivity> screen = alarms.securityScreen();
        OptionActivity security = screen.get();
        security.findViewById(R.id.btnAppWarnTest).performClick();
        // Moves the main looper's clock on by 4 s, so the countdown ends and the test alarm is
        // asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        BikeScreens.waitFor("the reminder alarm", () -> alarmManager.peekNextScheduledAlarm() != null);
        // the rider is sent to the home screen to wait for the alarm
        assertTrue(shadowOf(security).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        return screen;
    }

    @Test
    public void testAlarmComesBackAsPushAndEndsTheTest() throws Exception {
        // The returned controller is not needed here, because this test never pauses the screen.
        startTest();
        // The push that startTest caused is the first one queued for the phone.
        assertEquals("98", alarms.screens.fixture.server.pushesTo(BikeScreens.PHONE).getJSONObject(0).getString("errCode"));

        alarms.deliverLastPush();
        // The warning screen that the push starts is looked up through AlarmScreens.nextFromApp
        // rather than from an activity.
        WarningActivity warning = AlarmScreens.nextFromApp(WarningActivity.class);
        assertEquals("按下终止报警", BikeScreens.text(warning, R.id.btnNav));
        // Ending the test through the push also removes the reminder that startTest saw scheduled.
        assertNull("the reminder is cancelled", alarmManager.peekNextScheduledAlarm());

        warning.findViewById(R.id.btnNav).performClick();
        BikeScreens.next(warning, AppTestActivity.class);
    }

    /** The application on a phone made by Xiaomi. */
    public static class XiaomiPhone extends BoltApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate, so anything the application reads about the maker at
            // startup already sees this value.
            ShadowBuild.setManufacturer("Xiaomi");
            super.onCreate();
        }
    }

    @Test
    @Config(application = XiaomiPhone.class)
    public void onAXiaomiPhoneThePushChannelRowOpensThePushChoice() throws Exception {
        OptionActivity security = alarms.openSecurity();
        // The push channel row is expected to be visible when that maker is set.
        assertEquals(View.VISIBLE, security.findViewById(R.id.layoutAppNotifyTest).getVisibility());
        security.findViewById(R.id.btnAppNotifyTest).performClick();
        BikeScreens.next(security, PushSelectActivity.class);
    }

    @Test
    public void withoutThePushTheReminderComesOnlyWhileTheAppIsAway() throws Exception {
        ActivityController<OptionActivity> security = startTest();
        // operation is the PendingIntent the app scheduled; sending it fires the reminder at once
        // instead of at its alarm time.
        PendingIntent reminder = alarmManager.peekNextScheduledAlarm().operation;

        // a minute later, still in the app: no reminder
        reminder.send();
        shadowOf(Looper.getMainLooper()).idle();
        // While the security screen is still resumed, the reminder starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // at the home screen
        security.pause().stop();
        reminder.send();
        shadowOf(Looper.getMainLooper()).idle();
        // In the background the reminder opens SingleTransActivity, and the positive button of its
        // dialog leads on to the app test screen.
        SingleTransActivity notice = AlarmScreens.nextFromApp(SingleTransActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        BikeScreens.next(notice, AppTestActivity.class);
    }
}
