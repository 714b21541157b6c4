/*
 * Sends requests through HttpTask to a test server via ServerFixture, whose http() gives the
 * client and whose Answer is awaited for the reply. One test checks how ResultV2 tells a success,
 * a server-reported failure and a transport failure apart. The others check that an expired token
 * leads to a new login and a repeat of the request, and that a kick-out logs the rider out and
 * starts the server's notice screen.
 */
package com.elmetra.qws.net;

import android.content.Intent;

import com.elmetra.qws.activity.TransActivity;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.contacts.WarnTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        // A free number gets a success code and no HTTP error.
        fixture.http().checkPhoneRegistered("13900139000", free);
        ResultV2 success = new ResultV2(ServerFixture.await(free));
        assertTrue(success.isSuccess(fixture.app));
        assertFalse(success.isHttpError());

        ServerFixture.Answer taken = new ServerFixture.Answer();
        fixture.http().checkPhoneRegistered(PHONE, taken);
        ResultV2 failure = new ResultV2(ServerFixture.await(taken));
        // A taken number gets code "02"; checkSuccess then shows the server's message as a toast.
        assertEquals("02", failure.getCode());
        assertFalse(failure.isHttpError());
        assertFalse(failure.checkSuccess(fixture.app));
        assertEquals(failure.getMessage(), ShadowToast.getTextOfLatestToast());

        // With the server stopped the request fails in transport: the code is "100001" and
        // isHttpError is true.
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
        // login returns the token in use; the server then expires it.
        String oldToken = fixture.login(PHONE, PASSWORD);
        fixture.server.expireToken(PHONE);

        ServerFixture.Answer answer = new ServerFixture.Answer();
        fixture.http().getBikeList(answer);
        ResultV2 result = new ResultV2(ServerFixture.await(answer));

        // the listener sees only the answer of the repeated request
        assertTrue(result.getCode(), result.isSuccess(fixture.app));
        // The request is sent twice, but the listener is called once, with the repeated request's
        // answer.
        assertEquals(1, answer.count);
        String newToken = fixture.http().getToken();
        assertNotEquals(oldToken, newToken);
        // The new token is the one kept in UserInfoStorage.
        assertEquals(newToken, UserInfoStorage.getInstance().getToken());
    }

    @Test
    public void kickOutLogsOutAndShowsTheServersNotice() throws Exception {
        fixture.server.addUser(PHONE, "rider");
        fixture.login(PHONE, PASSWORD);
        // The server ends the session with a title and description that later show in the notice.
        fixture.server.kick(PHONE, "Signed out", "Used on another phone");

        ServerFixture.Answer answer = new ServerFixture.Answer();
        fixture.http().getBikeList(answer);
        Intent notice = null;
        long end = System.currentTimeMillis() + 10000;
        // The reply arrives off the main thread, so the loop idles the main looper and sleeps
        // until the notice intent appears, for at most 10 s real time.
        while (notice == null && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            notice = shadowOf(fixture.app).getNextStartedActivity();
            Thread.sleep(10);
        }

        assertEquals(TransActivity.class.getName(), notice.getComponent().getClassName());
        // The notice's WarnInfo travels in the intent's "param" extra.
        WarnTool.WarnInfo info = (WarnTool.WarnInfo) notice.getSerializableExtra("param");
        assertEquals("Signed out", info.getCustTitle());
        assertEquals("Used on another phone", info.getCustDesc());
        // The listener never receives JSON for the kicked request.
        assertNull(answer.json);
        // Logout clears the stored user, ends the client's login and sets the static forceLogout
        // flag.
        assertNull(UserInfoStorage.getInstance().getUserInfo());
        assertFalse(fixture.http().isLoggedIn());
        assertTrue(HttpTask.forceLogout);
    }
}
