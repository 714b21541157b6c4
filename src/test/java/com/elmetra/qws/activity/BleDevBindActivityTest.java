package com.elmetra.qws.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetra.qws.fragment.MainBleFragment;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.service.BleLock;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.submarine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.elmetra.qws.service.BleLock.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Binding a BLE lock from the lock screen: the lock (played through Robolectric's Bluetooth
 * shadows) is found by the scan, confirms on the bike, takes the new password and grants
 * authority; the bound lock is then kept with its name and password and shown on the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDevBindActivityTest {
    private static final String MAC = "AA:BB:CC:00:13:01";
    private BoltApplication app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        app = BoltApplication.getInstance();
        adapter = BleLock.preparePhone(true);
    }

    /** The BLE lock screen, in the host the main screen would give it, before its service connects. */
    private static MainBleFragment addLockScreen() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainBleFragment screen = new MainBleFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        return screen;
    }

    /** The BLE lock screen once its service has connected. */
    private static MainBleFragment openLockScreen() {
        MainBleFragment screen = addLockScreen();
        idle(100);
        return screen;
    }

    /** A lock bound earlier, kept with its name and password (the first one bound is the current one). */
    private void bind(String mac, String name, byte[] password) {
        BleDevModel lock = new BleDevModel();
        lock.macAddress = mac;
        lock.name = name;
        lock.password = password;
        lock.initDev(app.getResources());
        AppStorage.getInstance(app).saveBleDev(lock);
    }

    @Test
    public void eachBoundLockIsAuthorizedWithItsOwnPassword() {
        byte[] bluePassword = {1, 1, 1, 1, 1, 1, 1, 1};
        byte[] redPassword = {2, 7, 1, 8, 2, 8, 1, 8};
        bind(MAC, "Blue lock", bluePassword);
        bind("AA:BB:CC:00:13:03", "Red lock", redPassword);

        // the lock screen connects the current lock and the other bound one
        openLockScreen();
        BleLock blue = new BleLock(adapter, MAC);
        BleLock red = new BleLock(adapter, "AA:BB:CC:00:13:03");
        blue.accept();
        red.accept();

        // the other lock asks for authority: it is sent its own password, not the current one's
        red.send(red.value, (byte) 1);
        byte[] auth = red.written();
        assertEquals(1, auth[0]);
        assertArrayEquals(redPassword, Arrays.copyOfRange(auth, 1, 9));
    }

    @Test
    public void lockButtonBeforeTheServiceConnectsIsIgnored() {
        bind(MAC, "Blue lock", new byte[8]);
        MainBleFragment lockScreen = addLockScreen();

        // the rider taps lock before the BLE service has connected: no crash, and once it has
        // connected the screen shows the current lock
        lockScreen.getView().findViewById(R.id.btnDevLock).performClick();
        idle(100);
        TextView name = (TextView) lockScreen.getView().findViewById(R.id.tvDeviceName);
        assertEquals("Blue lock", name.getText().toString());
    }

    @Test
    public void lockFoundByTheScanIsBoundAndListed() {
        // no lock bound yet: the lock screen offers to bind one
        MainBleFragment lockScreen = openLockScreen();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent bind = shadowOf(lockScreen.getActivity()).getNextStartedActivity();
        BleDevBindActivity activity = Robolectric.buildActivity(BleDevBindActivity.class, bind).setup().get();
        idle(100);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        assertNotNull("scanning", scan);

        // another device first, then the lock; the best lock is picked after two seconds
        BleLock lock = new BleLock(adapter, MAC);
        scan.onLeScan(adapter.getRemoteDevice("AA:BB:CC:00:13:02"), -40, BleLock.advertisement(0x180f));
        scan.onLeScan(lock.device, -60, BleLock.advertisement(0xa7c0));
        idle(2100);
        lock.accept();

        // services found: the app reads the state; the lock says it is not bound yet
        lock.send(lock.value, (byte) 0);
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutWaitAffirm).getVisibility());
        assertArrayEquals(new byte[]{9, 0}, lock.written());

        // the rider confirms on the bike: the app sends the old (zero) and a new password
        lock.send(lock.value, (byte) 2);
        byte[] keys = lock.written();
        assertEquals(17, keys.length);
        assertEquals(2, keys[0]);
        assertArrayEquals(new byte[8], Arrays.copyOfRange(keys, 1, 9));
        byte[] password = Arrays.copyOfRange(keys, 9, 17);
        lock.send(lock.command, (byte) 2, (byte) 0);

        // the lock asks for authority with the new password and grants it
        lock.send(lock.value, (byte) 1);
        byte[] auth = lock.written();
        assertEquals(1, auth[0]);
        assertArrayEquals(password, Arrays.copyOfRange(auth, 1, 9));
        lock.send(lock.command, (byte) 1, (byte) 0);

        assertTrue(activity.isFinishing());
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(BleDevInfoActivity.class.getName(), info.getComponent().getClassName());
        BleDevInfoActivity infoScreen = Robolectric.buildActivity(BleDevInfoActivity.class, info).setup().get();
        ((EditText) infoScreen.findViewById(R.id.etBleDevname)).setText("Blue lock");
        infoScreen.findViewById(R.id.btnSubmit).performClick();
        infoScreen.findViewById(R.id.btnConfirm).performClick();

        TextView name = (TextView) openLockScreen().getView().findViewById(R.id.tvDeviceName);
        assertEquals("Blue lock", name.getText().toString());
        List<BleDevModel> bound = app.getBleDevices();
        assertEquals(1, bound.size());
        assertEquals(MAC, bound.get(0).macAddress);
        assertEquals("Blue lock", bound.get(0).name);
        assertArrayEquals(password, bound.get(0).password);
        assertEquals(MAC, app.getCurrentBleDev().macAddress);
    }
}
