/*
 * Logs in against the fixture server, then makes `UserInfoStorage` read its data again and drops
 * the cached `HttpMethods`, as a new process would. The stored user must still carry the same
 * token, id and nickname, and an authenticated request must succeed without a fresh login.
 */
package com.elmetra.qws.api.account;

import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.model.login.UserInfoModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The login is kept in preferences, so a new process starts logged in. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoStorageTest {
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
    public void loginIsKeptAcrossARestart() throws Exception {
        // The server's id for the new user is what the stored user info must report afterwards.
        int userId = fixture.server.addUser("13800138000", "rider");
        String token = fixture.login("13800138000", "secret12");

        // what a new process does: storage read again from the preferences file, no cached token
        UserInfoStorage.init(fixture.app);
        // With the singleton gone, the next `http()` builds `HttpMethods` anew and can only learn
        // of the login from storage.
        fixture.forgetApi();

        UserInfoModel user = UserInfoStorage.getInstance().getUserInfo();
        assertNotNull(user);
        assertEquals(token, user.getToken());
        assertEquals(userId, user.getUser_info().getUser_id());
        assertEquals("rider", user.getUser_info().getNick_name());
        assertTrue(fixture.http().isLoggedIn());

        ServerFixture.Answer answer = new ServerFixture.Answer();
        // The request succeeds only if the token read back from storage is still accepted by the
        // server.
        fixture.http().getBikeList(answer);
        assertTrue(new ResultV2(ServerFixture.await(answer)).isSuccess(fixture.app));
    }
}
