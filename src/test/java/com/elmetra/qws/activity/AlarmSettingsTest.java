package com.elmetra.qws.activity;

import android.app.Activity;
import android.widget.ListView;

import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 29: more alarm settings: the quiet time after an alarm and the maximum speed. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {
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
    public void quietTimeAndMaxSpeedReachTheServer() throws Exception {
        OptionActivity security = alarms.openSecurity();
        security.findViewById(R.id.layoutWarnIgnore).performClick();
        MoreSetActivity more = BikeScreens.next(security, MoreSetActivity.class);

        more.findViewById(R.id.layoutWarnIgnore).performClick();
        final WarnIgnoreActivity quiet = BikeScreens.next(more, WarnIgnoreActivity.class);
        ListView choices = (ListView) quiet.findViewById(R.id.list);
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
        BikeScreens.waitFor("the quiet time", () -> shadowOf(quiet).getResultCode() == Activity.RESULT_OK);
        assertEquals(30, alarms.screens.fixture.server.getDevice(alarms.deviceId).getJSONObject("security").getIntValue("ignore_notify_time"));
        BikeScreens.returnResult(quiet, more);
        assertEquals("30分钟内", BikeScreens.text(more, R.id.tvWarnIgnore));

        more.findViewById(R.id.ll_speedSet).performClick();
        final SpeedActivity speed = BikeScreens.next(more, SpeedActivity.class);
        speed.findViewById(R.id.sboxMaxSpeed).performClick();
        speed.findViewById(R.id.rl_speed2).performClick();
        // leaving the screen (back finishes it) sends the speed
        speed.finish();
        BikeScreens.waitFor("the speed on the server", () -> alarms.screens.fixture.server.getBike(alarms.bikeId).getIntValue("max_speed") == 50);
        // the screen closes once the app has the server's answer
        BikeScreens.waitFor("the speed screen to close", speed::isFinishing);
    }
}
