/*
 * Checks the message centre with one shared alarm fixture that is started before and stopped after
 * each test. Each test reports alarms to the fixture's server, delivers the resulting pushes and
 * opens the message screen before acting on its list. The first test checks that opening a row
 * lowers the unread counter, and that deleting in edit mode removes only the selected row, both on
 * screen and in the MessageDao records. The second test feeds a certificate error straight into
 * the opened page's WebViewClient and checks that the notice's positive button cancels the page.
 */
package com.elmetra.qws.activity;

import android.app.Dialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.adapter.MessageListAdapter;
import com.elmetra.qws.dao.MessageDao;
import com.elmetra.qws.model.MessageModel;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 31: the message centre marks what was opened as read and deletes the selected messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {
    /**
     * Each test gets a new fixture; its screens.fixture.server and deviceId are what the tests
     * report alarms against.
     */
    private final AlarmScreens alarms = new AlarmScreens();

    @Before
    public void setUp() throws Exception {
        alarms.start();
    }

    @After
    public void tearDown() throws Exception {
        alarms.stop();
    }

    @Test
    public void openingMarksReadAndDeleteRemovesTheSelected() throws Exception {
        // Each reportAlarm is followed by deliverLastPush before the next report, and the two
        // codes give the list two distinct messages to tell apart.
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "11", "Alarm removed");
        alarms.deliverLastPush();
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "12", "Key turned");
        alarms.deliverLastPush();

        MessageActivity screen = alarms.openMessages();
        final ListView list = (ListView) screen.findViewById(R.id.list);
        // Two rows and a personal counter of (2) mean both pushes became unread personal messages.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("(2)", BikeScreens.text(screen, R.id.tvPersonal));

        // The description of row 0 is saved before the click because that row is expected to
        // survive the delete; comparing text does not depend on row order afterwards.
        String opened = ((MessageListAdapter) list.getAdapter()).getMessage(0).mcdesc;
        // Clicking row 0 starts an OptionActivity, and next waits for it; the counter then drops
        // from (2) to (1), so only the opened message became read.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        BikeScreens.next(screen, OptionActivity.class);
        assertEquals("(1)", BikeScreens.text(screen, R.id.tvPersonal));

        // edit: select the other message and delete it
        screen.findViewById(R.id.btnRight).performClick();
        // Row 1 is the message that was never opened, so after the delete the one remaining record
        // must be the read one.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        screen.findViewById(R.id.btnDelete).performClick();
        // The count changes only once the delete completes, so the test waits for one row instead
        // of asserting at once.
        BikeScreens.waitFor("the delete", () -> list.getAdapter().getCount() == 1);

        // A fresh MessageDao reads the stored records, not the adapter: exactly one personal
        // record must remain, with the opened description and isread set.
        List<MessageModel> kept = new MessageDao(screen).findByType(screen, MessageModel.TYPE_PERSONAL);
        assertEquals(1, kept.size());
        assertEquals(opened, kept.get(0).mcdesc);
        assertTrue(kept.get(0).isread);
        // After the delete the edit panel must no longer be shown.
        assertFalse(screen.findViewById(R.id.layoutEdit).isShown());
    }

    @Test
    public void aPageWhoseCertificateFailsIsCancelledByTheNoticesPositiveButton() throws Exception {
        alarms.screens.fixture.server.reportAlarm(alarms.deviceId, "11", "Alarm removed");
        alarms.deliverLastPush();
        MessageActivity screen = alarms.openMessages();
        ListView list = (ListView) screen.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        OptionActivity page = BikeScreens.next(screen, OptionActivity.class);

        // the page's certificate fails as the WebView reports it
        WebView web = (WebView) page.findViewById(R.id.webView);
        // One-element arrays let the anonymous handler record which callback ran, since captured
        // locals must be effectively final.
        final boolean[] cancelled = {false};
        final boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        // Subject and issuer are the same name; together with SSL_UNTRUSTED below, this reports an
        // untrusted certificate.
        SslCertificate certificate = new SslCertificate("CN=bad.example", "CN=bad.example", "20200101000000Z", "20300101000000Z");
        // The Robolectric shadow returns the client the page set on its WebView, which is called
        // directly, as a WebView would call it on a failed handshake.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, certificate, "https://bad.example/"));
        // The error must open a dialog whose message view holds exactly the string compared here.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("您的连接不是私密连接", ((TextView) notice.findViewById(R.id.tvMsg)).getText().toString());

        // The positive button must call cancel on the handler and never proceed.
        notice.findViewById(R.id.btnPositive).performClick();
        assertTrue("the page is cancelled", cancelled[0]);
        assertFalse("the page went on past the failed certificate", proceeded[0]);
    }
}
