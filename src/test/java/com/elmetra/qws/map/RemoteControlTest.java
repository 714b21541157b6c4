package com.elmetra.qws.map;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;

import com.elmetra.qws.activity.RemoteCtrlDialogActivity;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.params.OperateAlertorParams;
import com.elmetra.submarine.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote control of the alarm unit (job 23): a command, then the status polls until the device has done it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private final MapFixture fx = new MapFixture();

    @Before
    public void setUp() throws Exception {
        fx.start();
    }

    @After
    public void tearDown() throws Exception {
        fx.stop();
    }

    /** The remote-control card of the main screen. */
    private Activity openCard() throws Exception {
        final Activity main = fx.openMain();
        MapFixture.runUntil("the command grid", 3000, () -> main.findViewById(R.id.btnFortified) != null);
        return main;
    }

    /** The remote-control dialog, opened from the bike's map. */
    private Activity openDialogFromMap() throws Exception {
        Activity main = fx.openMain();
        ((TextureMapView) main.findViewById(R.id.mapView)).getMap().performMapClick(new LatLng(31.2, 121.4));
        Activity map = fx.follow(main);
        map.findViewById(R.id.ll_remote_ctrl).performClick();
        final Activity dialog = fx.follow(map);
        assertTrue(dialog instanceof RemoteCtrlDialogActivity);
        MapFixture.runUntil("the command grid", 3000, () -> dialog.findViewById(R.id.btnFortified) != null);
        return dialog;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void armingPollsUntilTheDeviceReportsArmed() throws Exception {
        final Activity card = openCard();
        MapFixture.runUntil("the current status", 6000, () -> "撤防".equals(text(card, R.id.tvSheCheFang)));

        card.findViewById(R.id.btnFortified).performClick();

        assertEquals(OperateAlertorParams.FORTIFIED_PROCESS, text(card, R.id.tvRequest));
        // the first poll finds the device arming, a later one armed
        MapFixture.runUntil("armed", 10000, () -> "设防".equals(text(card, R.id.tvSheCheFang)));
        assertEquals(2, securityAtServer());
    }

    @Test
    public void tapLockEndsAtTheFirstSuccessfulReply() throws Exception {
        final Activity card = openCard();

        card.findViewById(R.id.btnTapLock).performClick();

        assertEquals(OperateAlertorParams.TAP_LOCK_PROCESS, text(card, R.id.tvRequest));
        // the unit's status has no trace of the tap lock: the first successful poll ends the command
        MapFixture.runUntil("the tap lock's success", 3000,
                () -> OperateAlertorParams.TAP_LOCK_SUCCESS.equals(text(card, R.id.tvRequest)));
        // when an eighth poll would have given up (31.5 s), the prompt is still cleared, not a failure
        MapFixture.run(32000);
        assertEquals("", text(card, R.id.tvRequest));
    }

    @Test
    public void aBikeArmedAtTheServerShowsTheArmedIcon() throws Exception {
        OperateAlertorParams arm = new OperateAlertorParams();
        arm.bikeid = fx.bikeId;
        arm.deviceid = fx.deviceId;
        arm.fortified();
        ServerFixture.Answer armed = new ServerFixture.Answer();
        fx.server.http().operateAlertor(arm, armed);
        ServerFixture.await(armed);
        securityAtServer(); // the device carries the command out after this read
        assertEquals(2, securityAtServer());

        final Activity card = openCard();
        MapFixture.runUntil("the current status", 6000, () -> "设防".equals(text(card, R.id.tvSheCheFang)));

        Drawable icon = ((TextView) card.findViewById(R.id.tvSheCheFang)).getCompoundDrawables()[0];
        assertEquals(R.drawable.icon_shefang, shadowOf(icon).getCreatedFromResId());
    }

    /** The alarm unit's state as the server reports it (2 armed, 4 disarmed). */
    private int securityAtServer() throws Exception {
        ServerFixture.Answer answer = new ServerFixture.Answer();
        fx.server.http().queryBikeLocationById(fx.bikeId, answer);
        return new JSONObject(new ResultV2(ServerFixture.await(answer)).getData())
                .getJSONArray("runtime").getJSONObject(0).getJSONObject("alertor_status").getInt("security");
    }

    @Test
    public void commandTheDeviceRefusesShowsTheServersMessage() throws Exception {
        Activity card = openDialogFromMap();
        fx.server.server.setOnline(fx.deviceId, false);

        card.findViewById(R.id.btnFortified).performClick();
        MapFixture.runUntil("the server's message", 3000, () -> ShadowToast.showedToast("The device is offline"));

        assertEquals(OperateAlertorParams.FORTIFIED_FAILED, text(card, R.id.tvRequest));
    }

    @Test
    public void commandNeverConfirmedIsReportedFailedAfterEightPolls() throws Exception {
        final Activity card = openCard();
        card.findViewById(R.id.btnFortified).performClick();
        // the server takes the command; before the app hears back (its looper stands still), the device drops off
        long end = System.currentTimeMillis() + 10000;
        while (!fx.server.server.calls().contains("bike/operatealertor")) {
            assertTrue("the command reaches the server", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        fx.server.server.setOnline(fx.deviceId, false);

        MapFixture.run(30000);
        assertEquals(OperateAlertorParams.FORTIFIED_PROCESS, text(card, R.id.tvRequest));
        MapFixture.runUntil("given up", 5000,
                () -> OperateAlertorParams.FORTIFIED_FAILED.equals(text(card, R.id.tvRequest)));
        assertEquals("撤防", text(card, R.id.tvSheCheFang));
    }
}
