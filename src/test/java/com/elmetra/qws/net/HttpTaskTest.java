package com.elmetra.qws.net;

import android.content.Context;

import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.ui.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Requests through HttpTask against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    private static final String PHONE = "13800138000";
    private static final String PASSWORD = "secret12";

    private final ServerFixture fixture = new ServerFixture();

    @Before
    public void setUp() throws Exception {
        fixture.start();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void envelopeTellsSuccessServerFailureAndHttpFailureApart() throws Exception {
        fixture.server.addUser(PHONE, "rider");

        // user/checkpn: "00" for a free number, "02" for a registered one
        ServerFixture.Answer free = new ServerFixture.Answer();
        fixture.http().checkPhoneRegistered("13900139000", free);
        ResultV2 success = new ResultV2(ServerFixture.await(free));
        assertTrue(success.isSuccess(fixture.app));
        assertFalse(success.isHttpError());

        ServerFixture.Answer taken = new ServerFixture.Answer();
        fixture.http().checkPhoneRegistered(PHONE, taken);
        ResultV2 failure = new ResultV2(ServerFixture.await(taken));
        assertEquals("02", failure.getCode());
        assertFalse(failure.isHttpError());
        assertFalse(failure.checkSuccess(fixture.app));
        assertEquals(failure.getMessage(), ShadowToast.getTextOfLatestToast());

        fixture.server.stop();
        ServerFixture.Answer down = new ServerFixture.Answer();
        fixture.http().checkPhoneRegistered(PHONE, down);
        ResultV2 httpError = new ResultV2(ServerFixture.await(down));
        assertEquals("100001", httpError.getCode());
        assertTrue(httpError.isHttpError());
        assertFalse(httpError.isSuccess(fixture.app));
    }

    @Test
    public void expiredLoginLogsInAgainAndSendsTheQueuedRequestAgain() throws Exception {
        fixture.server.addUser(PHONE, "rider");
        String oldToken = fixture.login(PHONE, PASSWORD);
        fixture.server.expireToken(PHONE);

        ServerFixture.Answer answer = new ServerFixture.Answer();
        fixture.http().getBikeList(answer);
        ResultV2 result = new ResultV2(ServerFixture.await(answer));

        // the listener sees only the answer of the repeated request
        assertTrue(result.getCode(), result.isSuccess(fixture.app));
        assertEquals(1, answer.count);
        String newToken = fixture.http().getToken();
        assertNotEquals(oldToken, newToken);
        assertEquals(newToken, UserInfoStorage.getInstance().getToken());
    }

    @Test
    public void kickOutLogsOutAndShowsTheServersNotice() throws Exception {
        final String[] notice = new String[2];
        LoginManager.screens = new LoginManager.Screens() {
            public void startMain(Context context, String s) {
            }

            public void startWarn(Context context, Serializable warnInfo) {
            }

            public void startWarn(Context context, String title, String message) {
                notice[0] = title;
                notice[1] = message;
            }

            public void dismissWarnings() {
            }
        };
        fixture.server.addUser(PHONE, "rider");
        fixture.login(PHONE, PASSWORD);
        fixture.server.kick(PHONE, "Signed out", "Used on another phone");

        ServerFixture.Answer answer = new ServerFixture.Answer();
        fixture.http().getBikeList(answer);
        long end = System.currentTimeMillis() + 10000;
        while (notice[0] == null && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("Signed out", notice[0]);
        assertEquals("Used on another phone", notice[1]);
        assertNull(answer.json);
        assertNull(UserInfoStorage.getInstance().getUserInfo());
        assertFalse(fixture.http().isLoggedIn());
        assertTrue(HttpTask.forceLogout);
    }
}
