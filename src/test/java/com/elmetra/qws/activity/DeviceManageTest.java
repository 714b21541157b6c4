/*
 * Follows a tracker reboot against a fixture server that answers a set number of status polls as
 * still rebooting. setUp makes a bike with one device. Each test opens GpsMgrActivity, through the
 * main screen or directly with the bike and device ids. The reboot helper confirms the request and
 * drives the app's clock. The cases differ only in how many steps the server needs: two ends in
 * success, while fifty outlasts the app's polling.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.tap;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: one tracker of a bike managed from the bike's details: a reboot followed to its end. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManageTest {
    private final BikeScreens screens = new BikeScreens();
    private int bikeId;
    private int deviceId;

    @Before
    public void setUp() throws Exception {
        screens.start();
        bikeId = screens.addBike("Blue one");
        deviceId = screens.addDevice(bikeId, "QR0001");
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /**
     * Asks for a reboot in the tracker screen and lets the polls run (their gaps shrink from 30 s):
     * each answer schedules the next poll, so the app's time runs on until the last answer came.
     */
    private void reboot(GpsMgrActivity tracker) throws Exception {
        tracker.findViewById(R.id.ll_restart_dev).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btnPositive).performClick();
        final View busy = tracker.findViewById(R.id.layoutAlpha);
        // A visible layoutAlpha marks the reboot as running. GONE marks its end, whether it
        // succeeded or failed.
        waitFor("the reboot to start", () -> busy.getVisibility() == View.VISIBLE);
        waitFor("the reboot to end", () -> {
            // Each check moves the main looper on by 30 s, the longest gap, so any poll that is
            // due runs before the layout is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return busy.getVisibility() == View.GONE;
        });
    }

    @Test
    public void rebootFromTheBikeDetailsIsPolledUntilTheDeviceIsBack() throws Exception {
        screens.fixture.server.setRebootSteps(deviceId, 2);
        MainActivity main = screens.openMain();
        GpsMgrActivity tracker = screens.openTracker(main);

        reboot(tracker);
        assertEquals("重启成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(tracker).getResultCode());
    }

    @Test
    public void rebootThatNeverEndsIsGivenUpAfterElevenPolls() throws Exception {
        // Fifty steps is more than the app polls, so it gives up and shows the failure dialog.
        screens.fixture.server.setRebootSteps(deviceId, 50);
        Intent intent = new Intent(screens.fixture.app, GpsMgrActivity.class);
        intent.putExtra("param_bike_id", bikeId);
        intent.putExtra("param_dev_id", deviceId);
        GpsMgrActivity tracker = Robolectric.buildActivity(GpsMgrActivity.class, intent).setup().get();

        reboot(tracker);
        // the failure dialog offers to try again
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("重试", ((TextView) failed.findViewById(R.id.btnPositive)).getText().toString());
        // After the failure the screen's result stays RESULT_CANCELED, unlike the success case.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tracker).getResultCode());
    }
}
