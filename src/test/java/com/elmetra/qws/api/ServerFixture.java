package com.elmetra.qws.api;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.params.user.LoginParams;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.stubserver.StubServer;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server stand-in on a free port, the app's host setting pointed at it, and waiting for
 * answers that come back on the main looper. Each test gets a new Application, so the app's
 * process-wide singletons that keep the first Context are dropped before it starts.
 */
public class ServerFixture {
    /** Background tasks of the app (its requests, the parsing of a track) whose results are not yet on the main looper. */
    private static final AtomicInteger unanswered = new AtomicInteger();
    public final StubServer server = new StubServer();
    public BoltApplication app;

    public void start() throws Exception {
        // the app's background tasks are counted (Robolectric drops the override after each test)
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            unanswered.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    unanswered.decrementAndGet();
                }
            });
        });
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

    /**
     * Lets the answers still on their way come in and closes the screens' windows, as when the app
     * ends: no answer then arrives in the next test, and the app's timers (they run on in real
     * time) lay out no screen while the next test starts.
     */
    public void stop() {
        awaitAnswers();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (View window : new ArrayList<>(windows.getWindowViews())) {
            windows.removeView(window, true);
        }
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

    /** Idles the main looper until no background task of the app waits for its result, for at most 10 s. */
    public static void awaitAnswers() {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (unanswered.get() > 0) {
            if (System.currentTimeMillis() > end) {
                fail("no answer within 10 s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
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
