package com.elmetra.qws.shop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elmetra.qws.activity.InsuranceCallBack;
import com.elmetra.qws.activity.MainActivity;
import com.elmetra.qws.activity.MyOrderListActivity;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.submarine.R;

import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server stand-in with a logged-in rider who owns one bike with one bound tracker, and the
 * waiting and view-finding the shop tests share.
 */
public class ShopFixture extends ServerFixture {
    public static final String PHONE = "13800138000";
    public int bikeId;
    public int deviceId;

    /** Server, user, bike "My bike" with tracker "T1" bound through the app's API and stored as the app stores it. */
    public void startWithBike() throws Exception {
        start();
        server.addUser(PHONE, "rider");
        deviceId = server.registerDevice("SN1", "QR1", "T1");
        login(PHONE, "secret12");
        Answer bike = new Answer();
        http().addBike(0, bike);
        bikeId = JSON.parseObject(new ResultV2(await(bike)).getData()).getJSONObject("bike_info").getIntValue("bike_id");
        Answer bind = new Answer();
        http().addDevice(bikeId, "QR1", bind);
        assertTrue(await(bind), new ResultV2(bind.json).isSuccess(app));
        refreshBikes();
    }

    /** Also stops the runtime poll and closes the LitePal database the next test's application reopens. */
    @Override
    public void stop() {
        app.cancelRefresh();
        super.stop();
        LitePal.getDatabase().close();
    }

    public void refreshBikes() throws InterruptedException {
        Answer list = new Answer();
        http().getBikeList(list);
        await(list);
    }

    /** The user's orders as order/listorder answers, newest first. */
    public JSONArray orders() throws InterruptedException {
        Answer list = new Answer();
        http().listOrders(list);
        return JSON.parseObject(new ResultV2(await(list)).getData()).getJSONArray("orders");
    }

    public String storedServiceEnd() {
        return UserInfoStorage.getInstance().getBikeInfo(bikeId).getDeviceById(deviceId).service.end_date;
    }

    /** The screen an entry of the main screen's menu opens. */
    public static <T extends Activity> T fromMenu(int entry, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnLeft).performClick();
        main.findViewById(entry).performClick();
        return Robolectric.buildActivity(screen, started(main, screen).intent).setup().get();
    }

    /** The screen an app link (qwsapp://...) of the signed-in user opens through the main screen. */
    public <T extends Activity> T fromLink(String link, Class<T> screen) {
        Uri uri = Uri.parse(link + "&userid=" + UserInfoStorage.getInstance().getUserInfo().getUser_info().getUser_id());
        Activity callBack = Robolectric.buildActivity(InsuranceCallBack.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(callBack, MainActivity.class).intent).setup().get();
        return Robolectric.buildActivity(screen, started(main, screen).intent).setup().get();
    }

    /** My orders from the menu, once the rows are shown. */
    public static MyOrderListActivity openMyOrders() throws Exception {
        final MyOrderListActivity list = fromMenu(R.id.btnMyOrder, MyOrderListActivity.class);
        final ListView rows = list.findViewById(R.id.list);
        waitUntil("the orders", () -> rows.getChildCount() > 0);
        return list;
    }

    public static List<String> row(MyOrderListActivity list, int position) {
        return texts(((ListView) list.findViewById(R.id.list)).getChildAt(position));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("waited 10 s for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The last activity started (with or without result), checked to be of the class. */
    public static ShadowActivity.IntentForResult started(Activity from, Class<?> cls) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", started != null);
        assertTrue("started " + started.intent, cls.getName().equals(started.intent.getComponent().getClassName()));
        return started;
    }

    /** Texts of all shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
