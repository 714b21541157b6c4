/*
 * Checks the usage report and trip playback. Three positions are reported at the server at set
 * speeds, a speed limit is saved, and the stored bike list is refreshed. Then the report is opened
 * from the main screen and its trip opened as a track. The assertions cover the ride count and the
 * trip's endpoints, then the track's two joined polylines in two colours.
 */
package com.elmetra.qws.map;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import com.amap.api.maps.model.Polyline;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The usage report (job 24) and a trip's track played back (job 25). */
@RunWith(RobolectricTestRunner.class)
public class UsageReportTest {
    /**
     * Each test gets its own fixture: a logged-in rider with one bike and tracker.
     */
    private final MapFixture fx = new MapFixture();

    @Before
    public void setUp() throws Exception {
        fx.start();
    }

    @After
    public void tearDown() throws Exception {
        fx.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void dayListsItsTripAndTheTripOpensItsTrackColouredBySpeed() throws Exception {
        // a ride this morning at 10, 30 and 12 km/h with the speed alert at 20
        Calendar morning = Calendar.getInstance();
        // Only hour and minute are set; seconds and milliseconds keep the current time's values.
        morning.set(Calendar.HOUR_OF_DAY, 8);
        morning.set(Calendar.MINUTE, 0);
        long t0 = morning.getTimeInMillis();
        // The three reports are two minutes (120000 ms) apart.
        fx.server.server.reportPosition(fx.deviceId, 31.20, 121.40, "Home", t0, 10);
        fx.server.server.reportPosition(fx.deviceId, 31.21, 121.41, "Park", t0 + 120000, 30);
        fx.server.server.reportPosition(fx.deviceId, 31.22, 121.42, "Work", t0 + 240000, 12);
        ServerFixture.Answer speed = new ServerFixture.Answer();
        // The limit is awaited and the bike list refreshed before the main screen opens, so the
        // report sees the saved limit.
        fx.server.http().setMaxSpeed(fx.bikeId, 20, speed);
        ServerFixture.await(speed);
        fx.refreshBikes();

        Activity main = fx.openMain();
        main.findViewById(R.id.ll_report).performClick();
        final Activity report = fx.follow(main);
        MapFixture.runUntil("the day's trip", 5000, () -> report.findViewById(R.id.layoutPath) != null);

        assertEquals("1次", text(report, R.id.tvRideCount));
        assertEquals("Home", text(report, R.id.tvPathStart));
        assertEquals("Work", text(report, R.id.tvPathEnd));

        report.findViewById(R.id.layoutPath).performClick();
        final Activity track = fx.follow(report);
        MapFixture.runUntil("the track", 5000, () -> !BikeMapTest.aMap(track).getPolylines().isEmpty());

        assertEquals("起点：Home", text(track, R.id.tv_path_start));
        assertEquals("终点：Work", text(track, R.id.tv_path_end));
        List<Polyline> lines = BikeMapTest.aMap(track).getPolylines();
        // The track is split into two polylines with different colours.
        assertEquals(2, lines.size());
        assertEquals(Color.parseColor("#FFA303"), lines.get(0).getColor());
        assertEquals(Color.parseColor("#1FBDA8"), lines.get(1).getColor());
        // The lines join at a shared point: the first line's second point is the second line's
        // first.
        assertEquals(lines.get(0).getPoints().get(1), lines.get(1).getPoints().get(0));
        // With two points per line and one shared, 2 + 2 - 1 = 3 points cover the three reports.
        assertEquals(3, lines.get(0).getPoints().size() + lines.get(1).getPoints().size() - 1);
    }
}
