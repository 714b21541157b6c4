package com.elmetra.qws.api;

import android.os.Looper;

import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.params.user.LoginParams;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.stubserver.StubServer;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server stand-in on a free port, the app's host setting pointed at it, and waiting for
 * answers that come back on the main looper. Each test gets a new Application, so the app's
 * process-wide singletons that keep the first Context are dropped before it starts.
 */
public class ServerFixture {
    public final StubServer server = new StubServer();
    public BoltApplication app;

    public void start() throws Exception {
        HttpMethods.instance = null;
        Field storage = AppStorage.class.getDeclaredField("instance");
        storage.setAccessible(true);
        storage.set(null, null);
        HttpTask.forceLogout = false;
        LoginManager.reset();
        app = BoltApplication.getInstance();
        server.start(0);
        AppConfig.getInstance().setHost(server.getHost());
    }

    public void stop() {
        server.stop();
        HttpTask.forceLogout = false;
        LoginManager.reset();
    }

    /** Drops the HttpMethods singleton and its cached token, as a new process would. */
    public void forgetApi() {
        HttpMethods.instance = null;
    }

    public HttpMethods http() {
        return HttpMethods.getInstance(app);
    }

    /** Idles the main looper until the listener got an answer, for at most 10 s. */
    public static String await(Answer answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (answer.json == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answer.json == null) {
                Thread.sleep(10);
            }
        }
        if (answer.json == null) {
            fail("no answer within 10 s");
        }
        return answer.json;
    }

    /** Logs in as the user with the phone and password, the way the login screen does. */
    public String login(String phone, String password) throws InterruptedException {
        AppStorage.getInstance(app).setUserName(phone);
        AppStorage.getInstance(app).setUserPp(password);
        LoginParams params = new LoginParams(phone, password, HttpMethods.getUserAgent(app),
                AppConfig.getInstance().getChannel(), "1.0", null, 0, null);
        Answer answer = new Answer();
        http().login(params, answer);
        String json = await(answer);
        assertTrue(json, new ResultV2(json).isSuccess(app));
        return http().getToken();
    }

    /** A listener that keeps what it got. */
    public static class Answer implements HttpListener {
        public volatile String json;
        public int count;

        @Override
        public void onPrepare() {
        }

        @Override
        public void onResult(String result) {
            count++;
            json = result;
        }
    }
}
