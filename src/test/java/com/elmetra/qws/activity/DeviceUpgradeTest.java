/*
 * Runs the firmware upgrade screen against the fixture server. setFirmware makes the server offer
 * a newer version, and the button starts the upgrade. reportUpgrade sets what the next progress
 * poll returns. Each poll is fired by moving the main looper on by 4.5 s, and waitFor then lets
 * its answer reach the screen. One test follows success to 100% and checks the server's firmware
 * string changed. The other reports a failure and checks the button returns while the server keeps
 * the old version.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.text;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: a firmware upgrade the server offers, confirmed and followed until the device runs it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpgradeTest {
    private final BikeScreens screens = new BikeScreens();

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void offeredFirmwareIsInstalledAndTheProgressFollowedToTheEnd() throws Exception {
        int bikeId = screens.addBike("Blue one");
        int deviceId = screens.addDevice(bikeId, "QR0001");
        // The device runs "1.0" and the server offers "1.1".
        screens.fixture.server.setFirmware(deviceId, "1.0", "1.1");

        // the tracker screen, as the bike's details open it for the device's row
        Intent intent = new Intent(screens.fixture.app, GpsMgrActivity.class);
        intent.putExtra("param_bike_id", bikeId);
        intent.putExtra("param_dev_id", deviceId);
        final GpsMgrActivity tracker = Robolectric.buildActivity(GpsMgrActivity.class, intent).setup().get();
        // The tracker screen fetches the version note itself. Waiting for the text shows the offer
        // arrived before the row is tapped.
        waitFor("the new version note", () -> "有新版本点击升级".equals(text(tracker, R.id.tv_version_code)));
        tracker.findViewById(R.id.layout_version).performClick();
        final DeviceUpgradeActivity upgrade = next(tracker, DeviceUpgradeActivity.class);
        final View button = upgrade.findViewById(R.id.button);
        waitFor("the offer", () -> button.getVisibility() == View.VISIBLE);

        button.performClick();
        // Once the start is accepted, the button hides and the progress layout takes its place.
        waitFor("the upgrade to start", () -> button.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.layout_upgrade_progress).getVisibility());

        // the device downloads, then installs: each poll (every 4.5 s) shows how far it got
        screens.fixture.server.reportUpgrade(deviceId, 4);
        // Moving on exactly one poll gap runs one poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        waitFor("the install step", () -> text(upgrade, R.id.tv_upgrade_desc).startsWith("系统升级中"));

        screens.fixture.server.reportUpgrade(deviceId, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        waitFor("the end", () -> "100%".equals(text(upgrade, R.id.tv_progress)));
        assertEquals("恭喜你系统升级完成", text(upgrade, R.id.tv_upgrade_desc));
        assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.progressBar)).getProgress());
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
        assertEquals("1.1", screens.fixture.server.getDevice(deviceId).getString("firm"));
    }

    @Test
    public void upgradeTheDeviceReportsFailedShowsWhyAndOffersItAgain() throws Exception {
        int bikeId = screens.addBike("Blue one");
        int deviceId = screens.addDevice(bikeId, "QR0001");
        screens.fixture.server.setFirmware(deviceId, "1.0", "1.1");
        // Opened straight from newIntent with the bike and device ids, skipping the tracker
        // screen.
        final DeviceUpgradeActivity upgrade = Robolectric.buildActivity(DeviceUpgradeActivity.class,
                DeviceUpgradeActivity.newIntent(screens.fixture.app, bikeId, deviceId)).setup().get();
        final View button = upgrade.findViewById(R.id.button);
        waitFor("the offer", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        waitFor("the upgrade to start", () -> button.getVisibility() == View.GONE);

        screens.fixture.server.reportUpgrade(deviceId, -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        waitFor("the failure", () -> button.getVisibility() == View.VISIBLE);
        // the device's reason (6, failed) is told, the progress stopped near its end
        assertEquals("升级失败，请重新升级", text(upgrade, R.id.tv_upgrade_desc));
        assertEquals("99%", text(upgrade, R.id.tv_progress));
        // After the failure the server still records the old firmware.
        assertEquals("1.0", screens.fixture.server.getDevice(deviceId).getString("firm"));
    }
}
