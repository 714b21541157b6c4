/*
 * Drives the bike-map screen end to end under Robolectric against a test server. Each test gets a
 * fresh MapFixture: a logged-in rider with one bike and one tracker. The test sets the server's
 * state, such as positions, battery, faults, lost reports or extra bindings, opens the map from
 * the main screen, then steps app time until the UI shows the result. The static helpers aMap,
 * deviceMarkers, phoneMarker and find read the AMap and the view tree, and UsageReportTest reuses
 * aMap. The tests cover marker placement and polling, the power cut and restore with their confirm
 * dialogs, the fault notice, the phone's own marker and locate button, and the offer of the city's
 * offline map.
 */
package com.elmetra.qws.map;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.elmetra.qws.activity.UiSteps;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.litepal.Model.DeviceDetailModel;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.params.ReportBikeLostParams;
import com.elmetra.qws.params.SubmitOrderParams;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.offlinemap.OfflineMapActivity;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The bike on the map (job 21), the remote power cut (22) and the offline map of the rider's city (26). */
@RunWith(RobolectricTestRunner.class)
public class BikeMapTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own fixture and
     * server.
     */
    private final MapFixture fx = new MapFixture();

    @Before
    public void setUp() throws Exception {
        // Must run before any test body: bikeId and deviceId are set only once start has logged in
        // and bound the tracker.
        fx.start();
    }

    @After
    public void tearDown() throws Exception {
        // Tears down the poll service, server and database so the next test's start begins without
        // a leftover binding.
        fx.stop();
    }

    /** The bike's map, opened by a tap on the map of the main screen's location card. */
    private Activity openMap() throws Exception {
        // The map click on the main screen's card starts the map screen; follow builds the
        // activity named by the started intent and runs 300 ms of app time.
        Activity main = fx.openMain();
        ((TextureMapView) main.findViewById(R.id.mapView)).getMap().performMapClick(new LatLng(31.2, 121.4));
        final Activity map = fx.follow(main);
        // Tests rely on deviceMarkers(map).get(0) existing, so this waits up to 5 s of app time
        // for the first poll to place it.
        MapFixture.runUntil("the bike's marker", 5000, () -> !deviceMarkers(map).isEmpty());
        // The click comes after the wait, so it acts on a map that already shows the bike's
        // marker.
        map.findViewById(R.id.btn_confirm).performClick();
        return map;
    }

    /**
     * Both the bike map and the track screen keep their MapView under R.id.map, so one helper
     * serves both.
     */
    static AMap aMap(Activity map) {
        return ((MapView) map.findViewById(R.id.map)).getMap();
    }

    /**
     * Device markers are told apart by their attached object: only DeviceDetailModel objects
     * count. The result keeps the map's marker order, so get(0) is the first device and get(1) the
     * second.
     */
    static List<Marker> deviceMarkers(Activity map) {
        List<Marker> list = new ArrayList<>();
        for (Marker m : aMap(map).getMarkers()) {
            if (m.getObject() instanceof DeviceDetailModel) {
                list.add(m);
            }
        }
        return list;
    }

    static Marker phoneMarker(Activity map) {
        Marker phone = null;
        for (Marker m : aMap(map).getMarkers()) {
            // The ternary keeps the earlier match when a marker's object is not an AMapLocation,
            // so the last phone marker wins, and the result is null when there is none.
            phone = m.getObject() instanceof AMapLocation ? m : phone;
        }
        return phone;
    }

    /**
     * Fails with ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void reportedPositionShowsAsMarkerWithAddressAndNextPollMovesIt() throws Exception {
        // A position report one minute old, for the only bound tracker.
        fx.server.server.reportPosition(fx.deviceId, 31.2304, 121.4737, "Nanjing Road", System.currentTimeMillis() - 60000);
        // Of the three battery values, the test checks the first (57) as the shown charge and the
        // third (23) on tv_can_drive.
        fx.server.server.setBattery(fx.deviceId, 57, 48, 23);

        final Activity map = openMap();

        // Only one device is bound, so the first device marker is this tracker's.
        final Marker marker = deviceMarkers(map).get(0);
        assertTrue(marker.getSnippet(), marker.getSnippet().contains("Nanjing Road"));
        // the main device's window opens by itself; GPS fixes are shifted to the map's datum
        View window = aMap(map).getInfoWindowView();
        assertTrue(((TextView) window.findViewById(R.id.tvInfo2)).getText().toString().contains("Nanjing Road"));
        // The 0.01-degree tolerance lets the datum shift pass while still pinning the marker near
        // the reported point.
        assertEquals(31.2304, marker.getPosition().latitude, 0.01);
        assertEquals(121.4737, marker.getPosition().longitude, 0.01);
        assertEquals("57", text(map, R.id.tv_electric_num));
        Marker phone = phoneMarker(map);
        assertTrue(phone.isVisible());
        // The phone marker sits within 1e-6 of the location client's current position, with no
        // shift applied.
        assertEquals(AMapLocationClient.currentLocation().getLatitude(), phone.getPosition().latitude, 1e-6);
        assertEquals("23", text(map, R.id.tv_can_drive));

        // The second report moves latitude from 31.2304 to 31.2504. runUntil allows 6 s of app
        // time for a poll to update the snippet, and the marker must then have moved 0.02 ± 0.001,
        // so both points get nearly the same shift.
        double before = marker.getPosition().latitude;
        fx.server.server.reportPosition(fx.deviceId, 31.2504, 121.4737, "People Square", System.currentTimeMillis());
        MapFixture.runUntil("the next poll", 6000, () -> marker.getSnippet().contains("People Square"));
        assertEquals(0.02, marker.getPosition().latitude - before, 0.001);
    }

    @Test
    public void powerCutThenRestoreChangesTheShownStatus() throws Exception {
        final Activity map = openMap();
        // tv_toast is the status bar whose text tracks the command's progress.
        final TextView bar = (TextView) map.findViewById(R.id.tv_toast);
        // Before any command the button offers the cut.
        assertEquals("远程断电", text(map, R.id.tv_remote_shutdown_status));

        map.findViewById(R.id.ll_remote_shutdown).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("远程断电", ((TextView) confirm.findViewById(R.id.tvTitle)).getText().toString());
        confirm.findViewById(R.id.btnPositive).performClick();
        // Pressing the dialog's positive button sends the command; within 3 s the bar shows the
        // in-progress string and is visible.
        MapFixture.runUntil("cutting", 3000, () -> map.getString(R.string.lable_suoding_ing).equals(bar.getText().toString()));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // the device carries the command out; the next poll tells it
        MapFixture.runUntil("cut", 11000, () -> map.getString(R.string.lable_suoding_true).equals(bar.getText().toString()));
        assertEquals("远程供电", text(map, R.id.tv_remote_shutdown_status));

        map.findViewById(R.id.ll_remote_shutdown).performClick();
        Dialog restore = ShadowDialog.getLatestDialog();
        // The restore tap builds a new dialog rather than reusing the first, and its title names
        // the restore.
        assertNotSame(confirm, restore);
        assertEquals("开启供电", ((TextView) restore.findViewById(R.id.tvTitle)).getText().toString());
        restore.findViewById(R.id.btnPositive).performClick();
        MapFixture.runUntil("restoring", 3000, () -> map.getString(R.string.lable_suoding_gd).equals(bar.getText().toString()));
        // The label returns to the cut once a poll reports power back.
        MapFixture.runUntil("powered", 11000, () -> "远程断电".equals(text(map, R.id.tv_remote_shutdown_status)));
    }

    @Test
    public void secondPowerCommandWhilePendingIsRefusedWithATip() throws Exception {
        Activity map = openMap();
        map.findViewById(R.id.ll_remote_shutdown).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnPositive).performClick();

        // This second tap comes while the first command is still pending.
        map.findViewById(R.id.ll_remote_shutdown).performClick();

        assertEquals("正在断电", ShadowToast.getTextOfLatestToast());
        // Counts CustomDialog instances among all shown dialogs: exactly one means the second tap
        // opened no dialog, only the toast.
        int commandDialogs = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            commandDialogs += d instanceof CustomDialog ? 1 : 0;
        }
        assertEquals(1, commandDialogs);
    }

    @Test
    public void controllerFaultOpensTheFaultNoticeInsteadOfTheCommand() throws Exception {
        // The fault is set at the server before the map opens, so the first poll already carries
        // it.
        fx.server.server.setFault(fx.deviceId, "193");
        Activity map = openMap();

        map.findViewById(R.id.ll_remote_shutdown).performClick();

        // The latest dialog is the fault notice, read from its message view, not a command
        // confirm.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("车辆设备通信故障，请立即检查。", ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString());
    }

    @Test
    public void tapOnThePhonesOwnMarkerOpensItsWindow() throws Exception {
        Activity map = openMap();
        Marker phone = phoneMarker(map);

        // performMarkerClick runs the map's own click handling for the marker.
        aMap(map).performMarkerClick(phone);

        // the map's own handling: the phone's position and accuracy
        assertTrue(phone.isInfoWindowShown());
        assertTrue(phone.getSnippet(), phone.getSnippet().startsWith("精度："));
    }

    @Test
    public void phoneLocationButtonCentresTheMapOnThePhone() throws Exception {
        Activity map = openMap();
        Marker phone = phoneMarker(map);
        // This precondition makes the later equality show that the button moved the camera.
        assertNotEquals(phone.getPosition(), aMap(map).getCameraPosition().target);

        map.findViewById(R.id.btnPhoneLocation).performClick();
        // One second of app time lets the camera move finish before the target is read.
        MapFixture.run(1000);

        assertEquals(phone.getPosition(), aMap(map).getCameraPosition().target);
        assertTrue(map.findViewById(R.id.btnPhoneLocation).isSelected());
    }

    @Test
    public void powerCutOfAnInsuredBikeReportedLostAsksToConfirm() throws Exception {
        // the bike's theft cover is paid, then the bike is reported lost: the search runs (theft state 3)
        ProductsModel.ProductModel cover = new ProductsModel.ProductModel();
        // addInsuranceProduct returns the product's id at the server; price and discount complete
        // the product for the order.
        cover.product_id = fx.server.server.addInsuranceProduct("Theft cover", "1", 12, 99, "Insurer A", 3000);
        cover.price = 99;
        cover.discount = 1;
        // The insured person's details, with the fixture's phone number.
        SubmitOrderParams person = new SubmitOrderParams();
        person.name = "Li Lei";
        person.id_no = "110101199001011234";
        person.id_type = SubmitOrderParams.IDTYPE_IDNO;
        person.pn = MapFixture.PHONE;
        // The order is created over HTTP, awaited, and its order_id from the response data is
        // marked paid at the server.
        ServerFixture.Answer order = new ServerFixture.Answer();
        fx.server.http().createOrder(fx.bikeId, 0, cover, person, order);
        fx.server.server.paymentReceived(JSON.parseObject(new ResultV2(ServerFixture.await(order)).getData()).getIntValue("order_id"));
        // Reports the bike lost with a place, time and contact; the raw JSON is the assertion
        // message if it fails.
        ReportBikeLostParams lost = new ReportBikeLostParams();
        lost.lostlati = 31.23;
        lost.lostlongi = 121.47;
        lost.lostlocdesc = "Renmin Square";
        lost.losttime = "2024-05-01 08:30";
        lost.contact = "Li Lei";
        lost.phonenum = MapFixture.PHONE;
        ServerFixture.Answer reported = new ServerFixture.Answer();
        fx.server.http().reportBikeLost(fx.bikeId, lost, reported);
        assertTrue(reported.json, new ResultV2(ServerFixture.await(reported)).isSuccess(fx.server.app));

        final Activity map = openMap();
        final TextView bar = (TextView) map.findViewById(R.id.tv_toast);
        // Within 3 s the bar shows the search notice, once a poll sees the lost state.
        MapFixture.runUntil("the search notice", 3000,
                () -> map.getString(R.string.lable_detection_process).equals(bar.getText().toString()));
        map.findViewById(R.id.ll_remote_shutdown).performClick();

        // Even during the search the tap still gives the ordinary cut confirm dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("远程断电", ((TextView) confirm.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void deviceBoundElsewhereGetsItsMarkerAfterThePollRefreshesTheBike() throws Exception {
        final Activity map = openMap();
        // A second tracker with its own position, bound straight over HTTP, so the app's stored
        // bike list still holds one device.
        int second = fx.server.server.registerDevice("SN-B", "QR-B", "G100");
        fx.server.server.reportPosition(second, 31.10, 121.30, "Depot", System.currentTimeMillis());
        // bound from another phone: the stored bike still has one device
        ServerFixture.Answer bound = new ServerFixture.Answer();
        fx.server.http().addDevice(fx.bikeId, "QR-B", bound);
        ServerFixture.await(bound);

        // Up to 12 s of app time for a poll to refresh the bike and add the second marker, which
        // comes second in marker order.
        MapFixture.runUntil("the second marker", 12000, () -> deviceMarkers(map).size() == 2);
        assertTrue(deviceMarkers(map).get(1).getSnippet().contains("Depot"));
    }

    @Test
    public void mapOfTheRidersCityIsOfferedAndDownloads() throws Exception {
        final Activity map = openMap();
        final ViewGroup content = (ViewGroup) map.findViewById(R.id.layoutMapContent);
        // the app looks for the city's map on a thread of its own: its time runs on until the notice shows
        UiSteps.waitUntil("the download notice", () -> {
            MapFixture.run(100);
            return notice(content) != null;
        });

        // Tapping the notice starts the offline map screen, which follow then builds.
        notice(content).performClick();
        Activity offline = fx.follow(map);
        MapFixture.run(1000);

        assertTrue(offline instanceof OfflineMapActivity);
        // The download list is found by its exact class inside the view pager.
        ListView downloads = find((ViewGroup) offline.findViewById(R.id.content_viewpage), ListView.class);
        // One row, for the rider's city, already in the done state.
        assertEquals(1, downloads.getAdapter().getCount());
        View row = downloads.getAdapter().getView(0, null, downloads);
        assertEquals("上海市", ((TextView) row.findViewById(R.id.tvCityName)).getText().toString());
        assertEquals(offline.getString(R.string.offline_state_done), ((TextView) row.findViewById(R.id.tvCityState)).getText().toString());
        // By now the notice is no longer among layoutMapContent's children.
        assertTrue(notice(content) == null);
    }

    /**
     * Depth-first search that matches the exact class only, so subclasses of type are skipped.
     * When a nested group holds a match, the search of that group runs again to return it. Returns
     * null if nothing matches.
     */
    static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getClass() == type) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
                return find((ViewGroup) child, type);
            }
        }
        return null;
    }

    /**
     * Looks only at direct children and returns the first TextView whose text contains the
     * download prompt, or null.
     */
    private static View notice(ViewGroup content) {
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().contains("点击下载")) {
                return child;
            }
        }
        return null;
    }
}
