/*
 * Checks that `HttpMethods` answers the listener straight away with error JSON when a request
 * fails its own checks, and returns no `HttpTask`. A malformed phone number gives code 100007, and
 * a call that needs a login gives code 100008 when no one is logged in; `ServerFixture` supplies
 * the app and the server.
 */
package com.elmetra.qws.api;

import com.elmetra.qws.net.HttpTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** HttpMethods turns bad input and a missing login into error JSON without sending anything. */
@RunWith(RobolectricTestRunner.class)
public class HttpMethodsTest {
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
    public void badPhoneNumberIsRefusedWith100007BeforeSending() {
        ServerFixture.Answer answer = new ServerFixture.Answer();

        // "12345" has too few digits for a phone number, so it fails the client-side check.
        HttpTask task = fixture.http().checkPhoneRegistered("12345", answer);

        // answered at once, on this thread, and no task was made
        assertNull(task);
        // No `await` is needed here, because the listener was called on this thread before
        // `checkPhoneRegistered` returned.
        assertNotNull(answer.json);
        ResultV2 result = new ResultV2(answer.json);
        assertEquals("100007", result.getCode());
        assertFalse(result.isSuccess(fixture.app));
        assertFalse(result.isHttpError());
        assertNotNull(result.getMessage());
    }

    @Test
    public void callNeedingLoginIsRefusedWith100008WhenLoggedOut() {
        ServerFixture.Answer answer = new ServerFixture.Answer();

        HttpTask task = fixture.http().getBikeList(answer);

        assertNull(task);
        // The listener is called exactly once, so a refused call does not also answer later.
        assertEquals(1, answer.count);
        ResultV2 result = new ResultV2(answer.json);
        assertEquals("100008", result.getCode());
        // The message is the one `ResultV2` keeps for that code.
        assertEquals(ResultV2.getMessageFor("100008"), result.getMessage());
        assertFalse(fixture.http().isLoggedIn());
    }
}
