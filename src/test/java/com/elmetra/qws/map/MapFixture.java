package com.elmetra.qws.map;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.elmetra.qws.activity.MainActivity;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.contacts.OfflineMapTool;
import com.elmetra.qws.params.BikeInfoParams;
import com.elmetra.qws.service.BoltService;
import com.elmetra.submarine.R;

import org.json.JSONObject;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in rider with one bike whose tracker has the alarm unit and the power cut, on the
 * server stand-in; the poll service bound as Android binds it; the app's time run forward, standing
 * still while a request or another background task of the app is under way.
 */
public class MapFixture {
    public static final String PHONE = "13800138031";
    public final ServerFixture server = new ServerFixture();
    public int bikeId;
    public int deviceId;
    private ServiceController<BoltService> service;

    public void start() throws Exception {
        server.start();
        forgetService();
        Field offline = OfflineMapTool.class.getDeclaredField("instance");
        offline.setAccessible(true);
        offline.set(null, null);
        service = Robolectric.buildService(BoltService.class).create();
        shadowOf(server.app).setComponentNameAndServiceForBindService(
                new ComponentName(server.app, BoltService.class), service.get().onBind(null));
        server.server.addUser(PHONE, "rider");
        server.login(PHONE, "secret1");
        ServerFixture.Answer added = new ServerFixture.Answer();
        server.http().addBikeWithParams(new BikeInfoParams("Blue bike", 0), added);
        ResultV2 result = new ResultV2(ServerFixture.await(added));
        assertTrue(result.getMessage(), result.isSuccess(server.app));
        bikeId = new JSONObject(result.getData()).getJSONObject("bike_info").getInt("bike_id");
        deviceId = bind("QR-A", true);
    }

    /** Registers a tracker at the stand-in and binds it to the bike; the bike list is fetched again. */
    public int bind(String qr, boolean alarmUnit) throws Exception {
        int id = server.server.registerDevice("SN" + qr, qr, "G100", 0, alarmUnit, alarmUnit);
        ServerFixture.Answer bound = new ServerFixture.Answer();
        server.http().addDevice(bikeId, qr, bound);
        ResultV2 result = new ResultV2(ServerFixture.await(bound));
        assertTrue(result.getMessage(), result.isSuccess(server.app));
        refreshBikes();
        return id;
    }

    /** The bike list fetched again, as the app does after a change. */
    public void refreshBikes() throws Exception {
        ServerFixture.Answer list = new ServerFixture.Answer();
        server.http().getBikeList(list);
        ServerFixture.await(list);
    }

    public void stop() throws Exception {
        service.destroy();
        forgetService();
        server.app.cancelRefresh();
        server.stop();
        LitePal.getDatabase().close();
    }

    /** A new process: no bound poll service and no bind on its way (other tests may leave one). */
    private static void forgetService() throws Exception {
        for (String name : new String[]{"instance", "binding"}) {
            Field field = BoltService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("binding") ? (Object) false : null);
        }
        Field pending = BoltService.class.getDeclaredField("pending");
        pending.setAccessible(true);
        ((java.util.List<?>) pending.get(null)).clear();
    }

    /** The main screen with the rider's bike, as the app opens it with a stored login. */
    public Activity openMain() throws Exception {
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil("the bike's cards", 5000, () -> main.findViewById(R.id.mapView) != null);
        return main;
    }

    /** The screen the last started intent names, as Android would start it. */
    public Activity follow(Activity from) {
        Intent intent = from == null ? shadowOf(server.app).getNextStartedActivity()
                : shadowOf(from).getNextStartedActivity();
        assertTrue("no screen was started", intent != null);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            run(300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app's time forward in 100 ms steps, each once the app's requests are answered. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            ServerFixture.awaitAnswers();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ServerFixture.awaitAnswers();
    }

    /** Runs the app's time until the condition holds, for at most the given app time. */
    public static void runUntil(String what, long maxMillis, Callable<Boolean> condition) throws Exception {
        for (long t = 0; t <= maxMillis; t += 100) {
            ServerFixture.awaitAnswers();
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ServerFixture.awaitAnswers();
        if (!condition.call()) {
            fail("not within " + maxMillis + " ms: " + what);
        }
    }
}
