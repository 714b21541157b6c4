package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.model.bike.AddBikeModel;
import com.elmetra.qws.model.bike.BikeFeatureModel;
import com.elmetra.qws.model.bike.BrandInfoModel;
import com.elmetra.qws.params.BikeInfoParams;
import com.elmetra.submarine.R;

import org.litepal.LitePal;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the bike screen tests: a logged-in user on the server stand-in, following the screens
 * a tap starts, and waiting for answers that come back on the main looper.
 */
class BikeScreens {
    static final String PHONE = "13800138000";
    static final String PASSWORD = "secret12";

    final ServerFixture fixture = new ServerFixture();

    void start() throws Exception {
        fixture.start();
        fixture.server.addUser(PHONE, "rider");
        fixture.login(PHONE, PASSWORD);
    }

    void stop() {
        fixture.app.cancelRefresh();
        fixture.stop();
        LitePal.getDatabase().close();
        // the screens of this test stay registered there; the next test's application gets a new one
        try {
            Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A bike of the user made through the app's API, stored as the bike list says; returns its id. */
    int addBike(String name) throws Exception {
        return addBike(name, new BikeFeatureModel(), new BrandInfoModel());
    }

    int addBike(String name, BikeFeatureModel feature, BrandInfoModel brand) throws Exception {
        ServerFixture.Answer answer = new ServerFixture.Answer();
        fixture.http().addBikeWithParams(new BikeInfoParams(name, feature, brand), answer);
        ResultV2 result = new ResultV2(ServerFixture.await(answer));
        assertTrue(answer.json, result.isSuccess(fixture.app));
        refreshBikes();
        return JSON.parseObject(result.getData(), AddBikeModel.class).bike_info.bike_id;
    }

    /** A tracker registered with the stand-in and bound to the bike; returns its device id. */
    int addDevice(int bikeId, String qr) throws Exception {
        return addDevice(bikeId, qr, false);
    }

    /** With alarmUnit, the tracker carries an alarm unit (remote commands and alarm sounds). */
    int addDevice(int bikeId, String qr, boolean alarmUnit) throws Exception {
        int deviceId = fixture.server.registerDevice("SN" + qr, qr, "G100", 0, alarmUnit, false);
        ServerFixture.Answer answer = new ServerFixture.Answer();
        fixture.http().addDevice(bikeId, qr, answer);
        assertTrue(answer.json, new ResultV2(ServerFixture.await(answer)).isSuccess(fixture.app));
        refreshBikes();
        return deviceId;
    }

    /**
     * A second user who asked to use the bike (the owner not yet answering unless granted); the
     * app is logged in as the owner again afterwards. Returns the friend's user id.
     */
    int addFriend(int bikeId, String phone, boolean granted) throws Exception {
        int friendId = fixture.server.addUser(phone, "friend");
        fixture.login(phone, PASSWORD);
        ServerFixture.Answer ask = new ServerFixture.Answer();
        fixture.http().addBike(bikeId, ask);
        assertEquals("34", new ResultV2(ServerFixture.await(ask)).getCode());
        fixture.login(PHONE, PASSWORD);
        if (granted) {
            ServerFixture.Answer grant = new ServerFixture.Answer();
            fixture.http().grantDevicePrivs(bikeId, friendId, "1", "aa", 0, grant);
            assertTrue(grant.json, new ResultV2(ServerFixture.await(grant)).isSuccess(fixture.app));
        }
        refreshBikes();
        return friendId;
    }

    void refreshBikes() throws Exception {
        ServerFixture.Answer answer = new ServerFixture.Answer();
        fixture.http().getBikeList(answer);
        assertTrue(answer.json, new ResultV2(ServerFixture.await(answer)).isSuccess(fixture.app));
    }

    /** The main screen as the app opens it for a logged-in user. */
    MainActivity openMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** My garage, from the main screen's menu. */
    MyGarageActivity openGarage(MainActivity main) throws Exception {
        main.findViewById(R.id.btnMyGarage).performClick();
        MyGarageActivity garage = next(main, MyGarageActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return garage;
    }

    /** The page of the bike's one tracker, as the garage's bike details open it. */
    GpsMgrActivity openTracker(MainActivity main) throws Exception {
        MyGarageActivity garage = openGarage(main);
        tap(((RecyclerView) garage.findViewById(R.id.rv_bike_list)).getChildAt(0));
        DeviceInfoActivity2 info = next(garage, DeviceInfoActivity2.class);
        final ListView devices = (ListView) info.findViewById(R.id.devList);
        waitFor("the devices", () -> devices.getCount() == 1);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        return next(info, GpsMgrActivity.class);
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Opens the screen the activity started last, as the system would, once the app's answer has started one (10 s at most). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(from).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + " instead of " + type.getName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result the activity set back to the one that started it. */
    static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap (down and up) in the middle of the view, delivered through its window's root. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
