/*
 * Checks the local LitePal store that the app's runtime poll fills for a user's bike. `setUp` logs
 * in and creates a bike on the fixture server; each test then binds devices, sets their state
 * there, starts the poll through the Application and waits on the main looper until the DAOs see
 * the rows. The tests then reopen the database, let a later poll change the data, or unbind a
 * device, and check that the stored rows follow the server. `tearDown` stops the poll before the
 * fixture, so no poll is still running when the next test starts.
 */
package com.elmetra.qws.litepal;

import android.os.Looper;

import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.litepal.Model.AlertStatusDbModel;
import com.elmetra.qws.litepal.Model.BikeDetailModel;
import com.elmetra.qws.litepal.Model.DeviceDetailModel;
import com.elmetra.qws.litepal.db.BikeDetailDao;
import com.elmetra.qws.litepal.db.DeviceDetailDao;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.params.BikeInfoParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bike details the runtime poll keeps (BoltTask -> BikeRuntimeSaver) are found again through
 * the app's DAOs, also once the database is opened anew as after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeDetailStoreTest {
    private static final String PHONE = "13800138021";
    private final ServerFixture fixture = new ServerFixture();
    private int bikeId;

    @Before
    public void setUp() throws Exception {
        fixture.start();
        fixture.server.addUser(PHONE, "rider");
        fixture.login(PHONE, "secret1");
        ServerFixture.Answer added = new ServerFixture.Answer();
        fixture.http().addBikeWithParams(new BikeInfoParams("My bike", 0), added);
        ResultV2 result = new ResultV2(ServerFixture.await(added));
        assertTrue(result.getMessage(), result.isSuccess(fixture.app));
        // The new bike's id is read from `bike_info` inside the answer's data; every later call
        // and lookup is keyed on it.
        bikeId = new JSONObject(result.getData()).getJSONObject("bike_info").getInt("bike_id");
    }

    @After
    public void tearDown() {
        // Polling is cancelled first so no poll reschedules while `fixture.stop` waits for
        // outstanding answers.
        fixture.app.cancelRefresh();
        fixture.stop();
        // Closing LitePal's handle makes the next test open the file anew.
        LitePal.getDatabase().close();
    }

    private int bindDevice(String qr) throws Exception {
        // The device must exist on the server before the app can bind it by its QR code; the
        // server's id for it is what the DAO lookups use.
        int deviceId = fixture.server.registerDevice("SN" + qr, qr, "G100");
        ServerFixture.Answer bound = new ServerFixture.Answer();
        fixture.http().addDevice(bikeId, qr, bound);
        ResultV2 result = new ResultV2(ServerFixture.await(bound));
        assertTrue(result.getMessage(), result.isSuccess(fixture.app));
        return deviceId;
    }

    /** Fetches the bike list and starts the runtime polls, as the app does with a stored login. */
    private void startPolling() throws Exception {
        ServerFixture.Answer list = new ServerFixture.Answer();
        // The bike list is loaded before polling starts, so `scheduleRefresh` has the bike to
        // poll.
        fixture.http().getBikeList(list);
        ServerFixture.await(list);
        fixture.app.scheduleRefresh();
    }

    private interface Check {
        boolean done();
    }

    /**
     * Polls the check every 10 ms and idles the main looper between tries, because the poll's
     * results are written from work that finishes there; it fails after 10 s.
     */
    private static void waitFor(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.done()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("not stored within 10 s");
    }

    /** Closes the database handle; the next query opens the file again. */
    private static void reopenDatabase() {
        // Later queries reopen the file, so what they return comes from disk and not from an open
        // handle.
        LitePal.getDatabase().close();
    }

    @Test
    public void polledBikeAndDeviceAreFoundAgainAfterReopening() throws Exception {
        final int deviceId = bindDevice("QR100");
        // The ACC flag set here on the server is expected back as `ACC_OPEN` in the stored bike.
        fixture.server.setAcc(deviceId, true);
        fixture.server.reportPosition(deviceId, 30.25, 120.15);

        startPolling();
        waitFor(new Check() {
            public boolean done() {
                return BikeDetailDao.findBikeDetail(bikeId) != null;
            }
        });
        // The alert row is saved only once the bike detail exists, so `getAlertor_status` can link
        // it to that bike after the reopen.
        AlertStatusDbModel alert = new AlertStatusDbModel();
        alert.setBike_id(bikeId);
        alert.setSecurity(2);
        alert.setAcc(4);
        assertTrue(alert.save());

        reopenDatabase();

        BikeDetailModel bike = BikeDetailDao.findBikeDetail(bikeId);
        assertNotNull(bike);
        assertEquals(BikeDetailModel.ACC_OPEN, bike.getAcc());
        // With one device bound, the stored device count is 1.
        assertEquals(1, bike.getDevNum());
        List<DeviceDetailModel> devices = bike.getDeviceDetailModels();
        assertEquals(1, devices.size());
        DeviceDetailModel device = DeviceDetailDao.findDeviceDetail(deviceId);
        BikeInfoModel stored = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        // The stored device's name must match the bike info kept by `UserInfoStorage`, which ties
        // the two stores together.
        assertEquals(stored.devices[0].name, device.getName());
        assertEquals(bikeId, device.getBike_id());
        // As the only device on the bike, it is stored as the main device.
        assertTrue(device.isMainDev());
        // a GPS fix (type 1), moved onto the map's grid by a few hundred metres at most
        assertEquals(1, device.getLocType());
        // A 0.01° tolerance (about 1.1 km of latitude) allows for the grid shift on a GPS fix.
        assertEquals(30.25, device.getLatitude(), 0.01);
        assertEquals(120.15, device.getLongtitude(), 0.01);
        AlertStatusDbModel status = bike.getAlertor_status();
        assertEquals(2, status.getSecurity());
        assertEquals(4, status.getAcc());
    }

    @Test
    public void nextPollUpdatesTheStoredRowsInPlace() throws Exception {
        final int deviceId = bindDevice("QR200");
        fixture.server.reportPosition(deviceId, 30.25, 120.15);
        startPolling();
        waitFor(new Check() {
            public boolean done() {
                return DeviceDetailDao.findDeviceDetail(deviceId) != null;
            }
        });

        // The new position is a cell fix at a point away from the first one, so the next poll
        // changes both the type and the coordinates.
        fixture.server.reportCellPosition(deviceId, 31.5, 121.5, "cell");
        // A fresh poll is scheduled so the new position is fetched without waiting for the regular
        // timer.
        fixture.app.scheduleRefresh();
        waitFor(new Check() {
            public boolean done() {
                return DeviceDetailDao.findDeviceDetail(deviceId).getLocType() == 2;
            }
        });

        // Exactly one bike row after two polls shows the second poll updated the row instead of
        // adding another.
        assertEquals(1, DataSupport.where("bike_id = ?", String.valueOf(bikeId)).find(BikeDetailModel.class).size());
        List<DeviceDetailModel> devices = BikeDetailDao.findBikeDetail(bikeId).getDeviceDetailModels();
        assertEquals(1, devices.size());
        // a cell position is kept as it came
        assertEquals(31.5, devices.get(0).getLatitude(), 0.0);
        assertEquals(121.5, devices.get(0).getLongtitude(), 0.0);
    }

    @Test
    public void unboundDeviceIsDroppedFromTheStoredDetails() throws Exception {
        final int first = bindDevice("QR300");
        final int second = bindDevice("QR301");
        fixture.server.reportPosition(first, 30.25, 120.15);
        fixture.server.reportPosition(second, 30.26, 120.16);
        startPolling();
        waitFor(new Check() {
            public boolean done() {
                return DeviceDetailDao.findDeviceDetail(first) != null && DeviceDetailDao.findDeviceDetail(second) != null;
            }
        });
        // Polling is stopped here, so the removal waited for below can only come from the fetch
        // that follows the unbind.
        fixture.app.cancelRefresh();

        ServerFixture.Answer unbound = new ServerFixture.Answer();
        fixture.http().unbindDevice(bikeId, first, unbound);
        assertTrue(new ResultV2(ServerFixture.await(unbound)).isSuccess(fixture.app));
        // the bike is fetched again after the unbind; its answer drops the stale row
        waitFor(new Check() {
            public boolean done() {
                // The bike is fetched again after the unbind, and the first device's row should
                // disappear once that answer is stored.
                return DeviceDetailDao.findDeviceDetail(first) == null;
            }
        });

        reopenDatabase();
        // The deleted row stays gone after the database file is reopened.
        assertNull(DeviceDetailDao.findDeviceDetail(first));
        List<DeviceDetailModel> devices = BikeDetailDao.findBikeDetail(bikeId).getDeviceDetailModels();
        assertEquals(1, devices.size());
        assertEquals(second, devices.get(0).getDev_id());
        // The device left on the bike is stored at order 0, the first position.
        assertEquals(0, devices.get(0).getDev_order());
    }
}
