/*
 * Checks how the app treats a pushed alarm according to the bike's security level, the account the
 * push is addressed to, and a mute time for repeated alarms. It also checks the server's sign-out
 * push. AlarmScreens provides the rider, bike and tracker, and the shadow of the notification
 * manager is used to read the notifications the app posts. Each setting is changed through the
 * fixture's HTTP client and its answer awaited. The stored bikes are then refreshed before a push
 * is delivered, so the app holds the new setting.
 */
package com.elmetra.qws.activity;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.MessageModel;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How a pushed alarm is shown follows the bike's security level and whose alarm it is. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private final AlarmScreens alarms = new AlarmScreens();
    /**
     * Shadow of the system notification manager, used to list every notification the app has
     * posted.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        alarms.start();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        alarms.stop();
    }

    /**
     * Sets the tracker's security mode on the server, waits for the answer, and then reloads the
     * rider's bikes so the app has the new mode.
     */
    private void setLevel(int mode) throws Exception {
        ServerFixture.Answer answer = new ServerFixture.Answer();
        alarms.screens.fixture.http().setSecurityMode(alarms.bikeId, alarms.deviceId, mode, answer);
        ServerFixture.await(answer);
        alarms.screens.refreshBikes();
    }

    @Test
    public void securityLevelDecidesBetweenWarningScreenNotificationAndMessageOnly() throws Exception {
        // off: a battery cut is only a message, with the message notification
        setLevel(9);
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "05", "Battery cut off");
        alarms.deliverLastPush();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // This first notification is kept so that the one the next alarm adds can be told apart
        // from it.
        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());

        // high: a removed battery is a bike alarm notification, not the warning screen
        setLevel(3);
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "04", "Battery removed");
        alarms.deliverLastPush();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(2, notifications.getAllNotifications().size());
        Notification alarm = null;
        // The alarm notification is the one that is not in the earlier list.
        for (Notification n : notifications.getAllNotifications()) {
            if (!shown.contains(n)) {
                alarm = n;
            }
        }
        assertEquals("Battery removed", shadowOf(alarm).getContentText().toString());

        // tapping it opens the bike's map page and marks the message read
        alarm.contentIntent.send();
        // Sending the notification's intent opens NotifyReceiveActivity, which moves on to
        // OptionActivity.
        NotifyReceiveActivity tap = AlarmScreens.nextFromApp(NotifyReceiveActivity.class);
        OptionActivity page = BikeScreens.next(tap, OptionActivity.class);
        // The default of -1 stands in for a missing extra, so this fails unless the page was
        // opened in bike detail mode.
        assertEquals(OptionActivity.TYPE_BIKE_DETAIL, page.getIntent().getIntExtra("param", -1));
        MessageActivity messages = alarms.openMessages();
        assertEquals("(1)", BikeScreens.text(messages, R.id.tvPersonal));
    }

    @Test
    public void alarmOfAnotherAccountIsDropped() throws Exception {
        // a push addressed to another account, as one left for the account used before on this phone
        alarms.screens.fixture.server.addUser("13900139000", "other");
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "05", "Battery cut off");
        com.alibaba.fastjson.JSONObject mine = alarms.screens.fixture.server.pushesTo(BikeScreens.PHONE).getJSONObject(0);
        // Only userid of the rider's own push is changed, to the other account's id, and the rest
        // is delivered as sent.
        mine.put("userid", alarms.screens.fixture.server.getUser("13900139000").getIntValue("user_id"));
        alarms.deliver(mine);

        // The push started no screen and left no message.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        MessageActivity messages = alarms.openMessages();
        assertEquals(0, ((ListView) messages.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void signInElsewhereLogsOutWithTheServersNotice() throws Exception {
        // kick makes the server push a sign-out to the rider, with a title and the notice text.
        alarms.screens.fixture.server.kick(BikeScreens.PHONE, "Signed out", "Used on another phone");
        alarms.deliverLastPush();

        // The stored user is cleared, and TransActivity is started to show the notice in a dialog.
        assertNull(UserInfoStorage.getInstance().getUserInfo());
        AlarmScreens.nextFromApp(TransActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Used on another phone", ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void closingAWarningMutesTheSameAlarmOnlyWithAQuietTimeSet() throws Exception {
        // no quiet time: closing the warning leaves the next alarm coming
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "05", "Battery cut off");
        alarms.deliverLastPush();
        AlarmScreens.nextFromApp(WarningActivity.class).findViewById(R.id.btnClose).performClick();
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "05", "Battery cut off");
        // Without a quiet time, the second identical alarm still brings a second push.
        assertEquals(2, alarms.screens.fixture.server.pushesTo(BikeScreens.PHONE).size());

        ServerFixture.Answer quiet = new ServerFixture.Answer();
        // A quiet time of 30 is set for the bike and the bikes are reloaded before the second push
        // is delivered.
        alarms.screens.fixture.http().setSamePushIgnoreTime(alarms.bikeId, 30, quiet);
        ServerFixture.await(quiet);
        alarms.screens.refreshBikes();
        alarms.deliverLastPush();
        WarningActivity warning = AlarmScreens.nextFromApp(WarningActivity.class);
        warning.findViewById(R.id.btnClose).performClick();
        // Closing now sends bike/ignoresamepush, and the test waits until the server has recorded
        // that call.
        BikeScreens.waitFor("the mute", () -> alarms.screens.fixture.server.calls().contains("bike/ignoresamepush"));
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "05", "Battery cut off");
        // The third identical alarm makes no push, so the count stays at two.
        assertEquals(2, alarms.screens.fixture.server.pushesTo(BikeScreens.PHONE).size());
        assertTrue(warning.isFinishing());
    }
}
