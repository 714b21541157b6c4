/*
 * Checks what the app does when the server reports a tracker alarm. The server's push is delivered
 * as a broadcast, and then the warning screen it starts, the ring player the warning screens share
 * and the message list are inspected. AlarmScreens sets up a rider with one bike and tracker
 * before each test, clears the warning screens' static state, and stops everything after. The ring
 * tests move the main looper's clock with idleFor to pass the chosen ring length. The last test
 * rebuilds the same push in the Xiaomi and Huawei receivers' own message formats.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.MessageModel;
import com.elmetra.submarine.R;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 30: alarms pushed to the phone; job 31: the message centre lists them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPushTest {
    private final AlarmScreens alarms = new AlarmScreens();

    @Before
    public void setUp() throws Exception {
        alarms.start();
    }

    @After
    public void tearDown() throws Exception {
        alarms.stop();
    }

    @Test
    public void alarmOpensTheWarningScreenAndIsListedInTheMessageCentre() throws Exception {
        // reportAlarm makes the server send a push to the rider. deliverLastPush hands it to the
        // app as a JPush broadcast and idles the main looper so the receiver runs.
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "05", "Battery cut off");
        alarms.deliverLastPush();

        // The receiver starts the warning screen from outside any activity, so it is taken from
        // the application's started intents.
        WarningActivity warning = AlarmScreens.nextFromApp(WarningActivity.class);
        assertEquals("Alarm", BikeScreens.text(warning, R.id.tvWarnTitle));
        assertEquals("Battery cut off", BikeScreens.text(warning, R.id.tvWarning));

        MessageActivity messages = alarms.openMessages();
        ListView list = (ListView) messages.findViewById(R.id.list);
        // The same alarm is also kept as one personal message, and the tab label counts it.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Battery cut off", ((MessageModel) list.getAdapter().getItem(0)).mcdesc);
        assertEquals("(1)", BikeScreens.text(messages, R.id.tvPersonal));
    }

    /** The ring length set to one minute, then an alarm's window opened. */
    private void alarmRingingForOneMinute() throws Exception {
        RingLengthActivity ringLength = Robolectric.buildActivity(RingLengthActivity.class).setup().get();
        // The one-minute choice is stored before any alarm arrives, so the warning that follows
        // rings for that length.
        ringLength.findViewById(R.id.rbOneMinute).performClick();
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "05", "Battery cut off");
        alarms.deliverLastPush();
        AlarmScreens.nextFromApp(WarningActivity.class);
    }

    @Test
    public void anAlarmAfterTheRingTimeRingsAgain() throws Exception {
        alarmRingingForOneMinute();
        // as on a phone, a call the player can't take in its state fails instead of passing
        AlarmScreens.ring().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // 61 seconds is past the one-minute ring length, so the shared player must have left
        // STARTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotEquals(ShadowMediaPlayer.State.STARTED, AlarmScreens.ring().getState());

        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "12", "Key turned");
        alarms.deliverLastPush();
        AlarmScreens.nextFromApp(WarningActivity.class);
        // A new alarm after the ring has stopped starts the shared player again.
        assertEquals(ShadowMediaPlayer.State.STARTED, AlarmScreens.ring().getState());
    }

    @Test
    public void aSecondAlarmRingsOnWhenTheFirstOnesTimeRunsOut() throws Exception {
        alarmRingingForOneMinute();
        // The second alarm arrives 30 seconds into the first alarm's minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "12", "Key turned");
        alarms.deliverLastPush();
        AlarmScreens.nextFromApp(WarningActivity.class);

        // the first window's minute is over, the second has half of its own left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // At 30 + 31 = 61 seconds the first minute is over, but the second alarm's minute runs
        // until 90, so the player is still STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, AlarmScreens.ring().getState());
    }

    @Test
    public void aWarningTurnedWithThePhoneStopsRingingWhenClosed() throws Exception {
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "05", "Battery cut off");
        alarms.deliverLastPush();
        // The warning is built with a controller from the started intent so that it can be put
        // through a configuration change.
        ActivityController<WarningActivity> window = Robolectric.buildActivity(WarningActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Configuration turned = new Configuration(window.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        window.configurationChange(turned);

        window.get().findViewById(R.id.btnClose).performClick();
        // ring() gives null once the shared player field is cleared, so closing after the turn
        // released the player.
        assertNull(AlarmScreens.ring());
    }

    @Test
    public void alarmForALoggedOutRiderIsDropped() throws Exception {
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "05", "Battery cut off");
        // The rider logs out after the server sent the push but before it arrives.
        UserInfoStorage.getInstance().logout();
        alarms.deliverLastPush();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // nothing was kept for the rider either
        alarms.screens.fixture.login(BikeScreens.PHONE, BikeScreens.PASSWORD);
        // Logged in again, the message list is empty, so the dropped alarm was not stored either.
        MessageActivity messages = alarms.openMessages();
        assertEquals(0, ((ListView) messages.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void theXiaomiAndHuaweiPushReceiversHandAlarmsOnToo() throws Exception {
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "11", "Alarm removed");
        JSONObject push = alarms.lastPush();
        MiPushMessage message = new MiPushMessage();
        // remove takes the title and description out of the push, so the content carries only the
        // remaining fields.
        message.setTitle((String) push.remove("title"));
        message.setDescription((String) push.remove("description"));
        message.setContent(push.toJSONString());
        Intent xiaomi = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        xiaomi.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message);
        RuntimeEnvironment.getApplication().sendBroadcast(xiaomi);
        // Idling the main looper lets the broadcast reach the receiver before the started screen
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alarm removed", BikeScreens.text(AlarmScreens.nextFromApp(WarningActivity.class), R.id.tvWarning));

        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "12", "Key turned");
        push = alarms.lastPush();
        // The Huawei message is UTF-8 JSON bytes, with the title and text under notification keys
        // and the rest of the push as extras.
        JSONObject huaweiMessage = new JSONObject();
        huaweiMessage.put("notification_title", push.remove("title"));
        huaweiMessage.put("notification_content", push.remove("description"));
        huaweiMessage.put("extras", push);
        Intent huawei = new Intent(PushEventReceiver.ACTION_PUSH_MESSAGE);
        huawei.putExtra(PushEventReceiver.EXTRA_MESSAGE, huaweiMessage.toJSONString().getBytes("UTF-8"));
        RuntimeEnvironment.getApplication().sendBroadcast(huawei);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Key turned", BikeScreens.text(AlarmScreens.nextFromApp(WarningActivity.class), R.id.tvWarning));
    }
}
