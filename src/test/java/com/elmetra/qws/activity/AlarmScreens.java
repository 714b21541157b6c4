package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elmetra.qws.contacts.SettingsManager;
import com.elmetra.qws.dao.DatabaseManager;
import com.elmetra.qws.fragment.CarLocatCardFragment;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.view.NotificationHelper;
import com.elmetra.submarine.R;
import com.nineoldandroids.animation.ValueAnimator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the security, alarm and message tests: the rider of BikeScreens with one bike and its
 * tracker, the app opened from the launcher, and pushes delivered as the push SDK does.
 */
class AlarmScreens {
    final BikeScreens screens = new BikeScreens();
    int bikeId;
    int deviceId;

    void start() throws Exception {
        // each test has a new Application: the singletons that keep the first Context and the
        // open warning windows go, as in a new process; the animation library keeps running
        // animators in statics of the test thread, where one left by an earlier test stalls the next
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, SettingsManager.class, NotificationHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field warnings = WarningActivity.class.getDeclaredField("instances");
        warnings.setAccessible(true);
        warnings.set(null, null);
        Field player = WarningActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(null, null);
        Field openCount = WarningActivity.class.getDeclaredField("openCount");
        openCount.setAccessible(true);
        openCount.set(null, 0);
        MessageActivity.isForeground = false;
        ValueAnimator.clearAllAnimations();
        screens.start();
        // the warning tone as the phone's media player finds it in the app's raw resources; ten
        // minutes long, past any clock a test runs, as the shadow doubles its events at each loop
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + screens.fixture.app.getPackageName() + "/" + R.raw.v_warn), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        bikeId = screens.addBike("My bike");
        deviceId = screens.addDevice(bikeId, "QR-A1");
    }

    void stop() throws Exception {
        screens.stop();
        ValueAnimator.clearAllAnimations();
    }

    /** The app opened from the launcher icon, past the splash, at the main screen. */
    MainActivity openMainScreen() throws Exception {
        AppStorage.getInstance(screens.fixture.app).markNotFirstOpen();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final Activity splash = Robolectric.buildActivity(LoaddingActivity.class, intent).setup().get();
        BikeScreens.waitFor("the splash to move on", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.isFinishing();
        });
        MainActivity main = BikeScreens.next(splash, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A card of the bike page the main screen shows. */
    <T extends Fragment> T card(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment card : screens.fixture.app.currentFragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(card)) {
                return type.cast(card);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Main screen -> the bike's location card -> its security settings. */
    OptionActivity openSecurity() throws Exception {
        return securityScreen().get();
    }

    ActivityController<OptionActivity> securityScreen() throws Exception {
        MainActivity main = openMainScreen();
        card(CarLocatCardFragment.class).getView().findViewById(R.id.ll_security).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OptionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OptionActivity.class, next).setup();
    }

    /** Main screen -> menu -> messages. */
    MessageActivity openMessages() throws Exception {
        MainActivity main = openMainScreen();
        main.findViewById(R.id.btnLeft).performClick();
        main.findViewById(R.id.btnMessage).performClick();
        return BikeScreens.next(main, MessageActivity.class);
    }

    /**
     * Delivers the newest push the server made for the rider the way the push SDK does: its
     * custom message broadcast to the app's receiver, the payload as extras, title and text apart.
     */
    void deliverLastPush() {
        deliver(lastPush());
    }

    JSONObject lastPush() {
        JSONArray pushes = screens.fixture.server.pushesTo(BikeScreens.PHONE);
        return pushes.getJSONObject(pushes.size() - 1);
    }

    void deliver(JSONObject push) {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.putExtra(JPushInterface.EXTRA_TITLE, (String) push.remove("title"));
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, (String) push.remove("description"));
        intent.putExtra(JPushInterface.EXTRA_EXTRA, push.toJSONString());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    int securityMode() {
        return screens.fixture.server.getDevice(deviceId).getJSONObject("security").getIntValue("mode");
    }

    /** The player the warning windows share; null while there is none. */
    static ShadowMediaPlayer ring() throws Exception {
        Field player = WarningActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        MediaPlayer shared = (MediaPlayer) player.get(null);
        return shared == null ? null : shadowOf(shared);
    }

    /** The screen started last from outside an activity (receivers, the application). */
    static <T extends Activity> T nextFromApp(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
