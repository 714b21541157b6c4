/*
 * Checks that BatteryActivity, started with the bike and device extras, shows the charge, the
 * rated voltage and a day's mileage that the server fixture reports for the bound tracker. setUp
 * logs a user in, adds a bike through the app's HTTP API, then registers a tracker and binds it to
 * that bike, keeping both ids. The test sets battery data and two positions on the server and
 * reloads the bike list so UserInfoStorage holds the bike with its device. It then taps each tab
 * and waits on the main looper for that tab's text.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.params.BikeInfoParams;
import com.elmetra.submarine.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The battery screen, opened as the battery card opens it (bike and device extras), shows the
 * charge, the battery record and the daily mileage the server stand-in reports for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryActivityTest {
    /**
     * A phone number used only by this class's user.
     */
    private static final String PHONE = "13800138131";
    private final ServerFixture fixture = new ServerFixture();
    private int bikeId;
    private int deviceId;

    @Before
    public void setUp() throws Exception {
        fixture.start();
        fixture.server.addUser(PHONE, "rider");
        fixture.login(PHONE, "secret1");
        ServerFixture.Answer added = new ServerFixture.Answer();
        fixture.http().addBikeWithParams(new BikeInfoParams("My bike", 0), added);
        // The new bike's id is read from bike_info in the answer's data.
        bikeId = new JSONObject(new ResultV2(ServerFixture.await(added)).getData()).getJSONObject("bike_info").getInt("bike_id");
        // The tracker must be registered on the server first; addDevice then binds it to the bike
        // by its QR code.
        deviceId = fixture.server.registerDevice("SN131", "QR131", "G100");
        ServerFixture.Answer bound = new ServerFixture.Answer();
        fixture.http().addDevice(bikeId, "QR131", bound);
        // If the bind failed, the bike would have no device to put in the intent below.
        assertTrue(new ResultV2(ServerFixture.await(bound)).isSuccess(fixture.app));
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void showsChargeRecordAndMileageOfTheDevice() throws Exception {
        // 76 is the charge that the first tab must show; the other two values are not checked
        // here.
        fixture.server.setBattery(deviceId, 76, 51.2, 30);
        long now = System.currentTimeMillis();
        // Two positions 5 minutes apart and 0.018 degrees of latitude apart, which is about 111 km
        // × 0.018 ≈ 2 km, give the 2km that the third tab must show.
        fixture.server.reportPosition(deviceId, 31.2300, 121.4700, "", now - 600000);
        fixture.server.reportPosition(deviceId, 31.2480, 121.4700, "", now - 300000);
        ServerFixture.Answer list = new ServerFixture.Answer();
        // The bike list is reloaded after the server data is set, so the stored bike put in the
        // intent carries its device.
        fixture.http().getBikeList(list);
        ServerFixture.await(list);
        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);

        // what the battery card puts in its intent
        Intent intent = new Intent(fixture.app, BatteryActivity.class)
                .putExtra("param_bike_detail", bike)
                .putExtra("param_dev_detail", bike.getMainDevice());
        // setup runs create, start and resume, so the screen starts loading at once.
        BatteryActivity activity = Robolectric.buildActivity(BatteryActivity.class, intent).setup().get();

        waitForText(activity, R.id.tvBattery, "76");

        activity.findViewById(R.id.rbtn_2).performClick();
        // The expected text comes from the same string resource formatted with 48, so the check
        // does not depend on the resource's wording.
        waitForText(activity, R.id.tvRatedVoltage, activity.getString(R.string.battery_rated_voltage, 48));

        activity.findViewById(R.id.rbtn_3).performClick();
        waitForText(activity, R.id.tvDistance, "2km");
        LinearLayout chart = (LinearLayout) activity.findViewById(R.id.layoutChart);
        // One chart row for the one day that has positions, with its bar at 100.
        assertEquals(1, chart.getChildCount());
        assertEquals(100, ((ProgressBar) chart.getChildAt(0).findViewById(R.id.pbDistance)).getProgress());
    }

    /** Idles the main looper (and its animations) until the view with the id shows the text. */
    private static void waitForText(BatteryActivity activity, int id, String text) throws InterruptedException {
        // Unlike BikeScreens.waitFor, each pass moves the looper's clock on by 5 s so that delayed
        // posts and animations run; the 10 s limit is wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        TextView view = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            view = (TextView) activity.findViewById(id);
            // The view may be null until the layout holding that id is shown.
            if (view != null && text.equals(view.getText().toString())) {
                return;
            }
            Thread.sleep(10);
        }
        // The message names the last text seen, or null if the view was never found.
        fail("shows \"" + (view == null ? null : view.getText()) + "\", not \"" + text + "\"");
    }
}
