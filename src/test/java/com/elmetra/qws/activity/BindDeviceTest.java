/*
 * Exercises the scan-to-bind screen four ways: a QR frame fed to the camera, a picture picked from
 * storage, a typed code and a replace-tracker scan. Each test sets up state through the fixture
 * server and opens CaptureActivity through openScanner or the tracker screen. It then checks the
 * server's device records and what the app shows or starts next. setUp grants camera permission
 * before any scanner opens. tearDown clears the injected camera frame, so no later test decodes a
 * leftover code, and then stops the screens.
 */
package com.elmetra.qws.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.submarine.R;
import com.google.zxing.client.android.camera.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.tap;
import static com.elmetra.qws.activity.BikeScreens.text;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: a tracker bound by its QR code, seen by the camera or found in a picture. */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest {
    private final BikeScreens screens = new BikeScreens();
    /**
     * Kept as a field because the first test later reads a dialog and the next started intent from
     * this same main screen.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        screens.start();
        shadowOf(screens.fixture.app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        CameraManager.setTestFrame(null);
        screens.stop();
    }

    /** The scan screen, from the add-device card of a bike that has no device yet. */
    private CaptureActivity openScanner() throws Exception {
        // The add-device card is used, so the bike must not have a device yet.
        main = screens.openMain();
        main.findViewById(R.id.btnAddDevice).performClick();
        CaptureActivity capture = next(main, CaptureActivity.class);
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        // surfaceCreated is called by hand with the preview's holder, so the scanner proceeds as
        // if its preview surface were ready.
        capture.surfaceCreated(preview.getHolder());
        return capture;
    }

    @Test
    public void deviceSeenByTheCameraIsBoundToTheChosenBikeAfterThePendingPolls() throws Exception {
        int bikeId = screens.addBike("Blue one");
        int deviceId = screens.fixture.server.registerDevice("SN0001", "QR-0001", "G100");
        // The fixture answers the next two bind requests as pending, so the app has to poll before
        // the device is bound.
        screens.fixture.server.setBindPending("QR-0001", 2);
        final CaptureActivity capture = openScanner();

        // setTestFrame supplies a generated 300-pixel QR image as a camera frame.
        CameraManager.setTestFrame(BitmapUtil.createQrCode(300, "QR-0001"));
        // the code fits several bikes ("110"): the chooser offers the bike, picked as it is
        waitFor("the bike chooser", () -> ShadowDialog.getLatestDialog() != null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.btnPositive).performClick();

        // "07": the device's model shows while the app asks again every 5 s
        waitFor("the pending bind", () -> "G100".equals(text(capture, R.id.tvDevModel)));
        // While the bind is pending, the local bike still has no device.
        assertEquals(0, UserInfoStorage.getInstance().getBikeInfo(bikeId).getDeviceSize());
        // Up to three rounds of 5 s of app time, one poll gap each. Two pending answers need at
        // least two polls. The sleep lets work off the main looper answer before idle() runs what
        // it posted. The loop stops early once the scanner finishes.
        for (int i = 0; i < 3 && !capture.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Whatever is still in flight is pushed on in half-second slices until the scanner
        // finishes.
        waitFor("the bind to finish", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return capture.isFinishing();
        });

        // The server record now points at the chosen bike with state 1, and the local bike lists
        // this device as its only one.
        JSONObject device = screens.fixture.server.getDevice(deviceId);
        assertEquals(bikeId, device.getIntValue("bike_id"));
        assertEquals(1, device.getIntValue("state"));
        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        assertEquals(1, bike.getDeviceSize());
        assertEquals(deviceId, bike.devices[0].device_id);

        // the main screen asks to set the security mode of the bike the tracker went to
        Dialog bound = ShadowDialog.getLatestDialog();
        assertTrue(bound.isShowing());
        assertEquals("设备已绑定到Blue one，请设置防盗模式。", ((TextView) bound.findViewById(R.id.tvMsg)).getText().toString());
        bound.findViewById(R.id.btnPositive).performClick();
        // Confirming the dialog starts the options screen in device-position mode, with the bike
        // id passed along.
        Intent security = shadowOf(main).getNextStartedActivity();
        assertEquals(OptionActivity.TYPE_DEVICE_POSITION, security.getIntExtra("param", -1));
        assertEquals(bikeId, security.getIntExtra("param_bike_id", -1));
    }

    @Test
    public void codeTheServerDoesNotKnowInAPictureOpensTheErrorPage() throws Exception {
        // The code scanned later is unknown to the fixture server.
        screens.addBike("Blue one");
        CaptureActivity capture = openScanner();

        capture.findViewById(R.id.btnFromPhoto).performClick();
        // The picker intent is only recorded, not run. The result is fed back below with a file
        // URI to a PNG written to the cache directory.
        Intent pick = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(screens.fixture.app.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            BitmapUtil.createQrCode(400, "NOT-A-DEVICE").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult delivers the picture to the capture screen as if the picker had returned
        // it.
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        waitFor("the error page", () -> shadowOf(capture).peekNextStartedActivity() != null);
        BindStateActivity state = next(capture, BindStateActivity.class);
        assertEquals("无效的二维码", text(state, R.id.tvError));
        // The failed scan leaves the phone's bike list at its one bike.
        assertTrue(screens.fixture.server.bikesOf(BikeScreens.PHONE).size() == 1);
    }

    @Test
    public void typedCodeOfAnotherOwnersDeviceWaitsForThatOwnersApproval() throws Exception {
        int bikeId = screens.addBike("Blue one");
        // The device is bound to the first account's bike. Logging in as a second user and
        // refreshing makes the scan come from someone else.
        screens.addDevice(bikeId, "QR0001");
        screens.fixture.server.addUser("13900139000", "friend");
        screens.fixture.login("13900139000", BikeScreens.PASSWORD);
        screens.refreshBikes();
        final CaptureActivity capture = openScanner();

        capture.findViewById(R.id.btnManual).performClick();
        ((android.widget.EditText) capture.findViewById(R.id.etQrCode)).setText("QR0001");
        capture.findViewById(R.id.btnBind).performClick();

        // "34": the owner has to agree; the dialog names the owner by a masked number
        waitFor("the approval notice", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvWaitCheck) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(capture.getString(R.string.lable_wait_check, "138****8000"),
                text(notice.findViewById(android.R.id.content), R.id.tvWaitCheck));
        // The server holds the request in the bike's "auditing" list until the owner acts.
        assertEquals(1, screens.fixture.server.getBike(bikeId).getJSONArray("auditing").size());
        notice.findViewById(R.id.btnConfirm).performClick();
        // Confirming closes the scanner at once, without waiting for the approval.
        assertTrue(capture.isFinishing());
    }

    @Test
    public void trackerScannedToReplaceTheOldOneTakesItsPlaceOnTheServer() throws Exception {
        int bikeId = screens.addBike("Blue one");
        // a tracker of a model that is changed by scanning its successor ("更换设备" in its page)
        int oldId = screens.fixture.server.registerDevice("SN0003", "QR-0003", "G100", 6, false, false);
        ServerFixture.Answer bound = new ServerFixture.Answer();
        screens.fixture.http().addDevice(bikeId, "QR-0003", bound);
        // await blocks for the server's answer. The assertion message is the raw JSON, so a failed
        // bind shows the reply.
        assertTrue(bound.json, new ResultV2(ServerFixture.await(bound)).isSuccess(screens.fixture.app));
        screens.refreshBikes();
        // the successor's code is a bind-device link
        int newId = screens.fixture.server.registerDevice("SN0004", "https://qr.example.com/bind/device/4", "G100");
        main = screens.openMain();
        GpsMgrActivity tracker = screens.openTracker(main);

        tracker.findViewById(R.id.ll_rebind_car).performClick();
        final CaptureActivity capture = next(tracker, CaptureActivity.class);
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
        CameraManager.setTestFrame(BitmapUtil.createQrCode(300, "https://qr.example.com/bind/device/4"));
        waitFor("the change", capture::isFinishing);

        // The new device now carries the bike, the old one's bike id is cleared to 0, and the
        // scanner returns RESULT_OK to the tracker screen.
        assertEquals(bikeId, screens.fixture.server.getDevice(newId).getIntValue("bike_id"));
        assertEquals(0, screens.fixture.server.getDevice(oldId).getIntValue("bike_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
    }
}
