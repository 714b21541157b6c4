package com.elmetra.qws.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.elmetra.qws.activity.StartupOpenBTActivity;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.scoreboard.BoltApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.elmetra.qws.service.BleLock.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guard service keeps the bound locks connected: with Bluetooth off it asks the rider to turn
 * it on, then connects and authorises each bound lock with its password, shows the lock's state
 * in a notification and unlocks the bike when the phone comes near.
 */
@RunWith(RobolectricTestRunner.class)
public class QwsGuardServiceTest {
    private static final String MAC = "AA:BB:CC:00:13:11";
    private static final byte[] PASSWORD = {3, 1, 4, 1, 5, 9, 2, 6};
    private BoltApplication app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        app = BoltApplication.getInstance();
        adapter = BleLock.preparePhone(false);
        BleDevModel bound = new BleDevModel();
        bound.macAddress = MAC;
        bound.name = "Gate lock";
        bound.password = PASSWORD;
        bound.initDev(app.getResources());
        AppStorage.getInstance(app).saveBleDev(bound);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(Integer.MAX_VALUE);
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void connectsTheBoundLockOnceBluetoothIsOnAndUnlocksNearby() {
        Robolectric.buildService(QwsGuardService.class).create().startCommand(0, 1);
        idle(100);

        // Bluetooth is off: the rider is asked, turns it on and comes back
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupOpenBTActivity.class.getName(), ask.getComponent().getClassName());
        StartupOpenBTActivity prompt = Robolectric.buildActivity(StartupOpenBTActivity.class, ask).setup().get();
        Intent enable = shadowOf(prompt).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        adapter.enable();
        shadowOf(prompt).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(prompt.isFinishing());
        idle(100);

        // the guard connects the lock and authorises with the bound password
        BleLock lock = new BleLock(adapter, MAC);
        lock.accept();
        lock.send(lock.value, (byte) 1);
        byte[] auth = lock.written();
        assertEquals(1, auth[0]);
        assertArrayEquals(PASSWORD, Arrays.copyOfRange(auth, 1, 9));
        lock.send(lock.command, (byte) 1, (byte) 0);

        // locked, 77 % charge
        byte[] state = new byte[15];
        state[0] = 1;
        state[2] = 0x14;
        state[3] = 0x1E;
        lock.send(lock.state, state);
        assertEquals("Gate lock  上锁  电量：77.0%", notificationText());

        // the phone comes near (the last 7 readings, without the highest and lowest, average
        // above the upper bound of -60): the guard unlocks
        lock.setRssi(-50);
        idle(4000);
        assertArrayEquals(new byte[]{3, 0}, lock.written());
    }
}
