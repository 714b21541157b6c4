/*
 * Checks the security scan that opens from the main screen's score area. The bike's level is first
 * set to 1 on the server, and the scan must finish and list its rows. The security-setting row
 * must report the low level. Tapping that row's first fix button must raise the server's level to
 * 2, and the adapter must then mark the row fixed. The shared alarm screens helper starts the
 * server and the app before each test and stops them after it.
 */
package com.elmetra.qws.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.adapter.ScanListAdapter;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.fragment.CardCarFragment;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Job 32: the security scan lists the server's score items and its fix buttons act. */
@RunWith(RobolectricTestRunner.class)
public class SecurityScanTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets a fresh helper
     * and no state carries over.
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
    public void scanListsTheScoreItemsAndFixesTheSecurityLevel() throws Exception {
        ServerFixture.Answer low = new ServerFixture.Answer();
        alarms.screens.fixture.http().setSecurityMode(alarms.bikeId, alarms.deviceId, 1, low);
        // Waits for the server's answer so that the scan opened below reads level 1, not whatever
        // level the bike had before.
        ServerFixture.await(low);

        MainActivity main = alarms.openMainScreen();
        alarms.card(CardCarFragment.class).getView().findViewById(R.id.layoutScore).performClick();
        OptionActivity screen = BikeScreens.next(main, OptionActivity.class);
        final Button done = (Button) screen.findViewById(R.id.btnOption);
        // The scan counts as ended only when the option button's text turns to this string; until
        // then the list may still be filling.
        BikeScreens.waitFor("the end of the scan", () -> "完成".equals(done.getText().toString()));

        // the stand-in's six items under the "to optimize" and "done" headings
        ListView list = (ListView) screen.findViewById(R.id.list);
        ScanListAdapter adapter = (ScanListAdapter) list.getAdapter();
        assertEquals(8, adapter.getCount());
        int row = -1;
        // Scans every row and keeps the last one whose score item is the security setting; row
        // stays -1 only if no row matches.
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("securitysetting".equals(adapter.getItemAt(i).securityScore.item)) {
                row = i;
            }
        }
        View item = adapter.getView(row, null, list);
        assertEquals("The security level is low", ((TextView) item.findViewById(R.id.tvScanResult)).getText().toString());

        item.findViewById(R.id.btnSet1).performClick();
        BikeScreens.waitFor("the medium level on the server", () -> alarms.securityMode() == 2);
        // the row is marked fixed when the app gets the server's answer
        final int fixed = row;
        // The row index is copied into a final local because the lambda can only capture
        // effectively final variables.
        BikeScreens.waitFor("the row marked fixed", () -> adapter.getItemAt(fixed).isResolvedOptimize());
    }
}
