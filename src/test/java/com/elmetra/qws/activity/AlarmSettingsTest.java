/*
 * Tests that alarm choices made from the security settings screen are stored by the server fixture
 * and then shown on the screens that opened them. Each test starts from AlarmScreens, opens the
 * security screen, and follows each screen a tap starts with BikeScreens.next. It waits on the
 * main looper with BikeScreens.waitFor until the server's JSON holds the chosen value. A child
 * screen's result is handed to its parent with BikeScreens.returnResult before the parent's labels
 * are checked.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.bike.BikeFeatureModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.params.UpdateBikeProfileParamsV2;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 29: more alarm settings: the quiet time after an alarm, the maximum speed and the alarm unit's sounds. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own AlarmScreens.
     */
    private final AlarmScreens alarms = new AlarmScreens();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the screens opened below find the user, bike and device that
        // AlarmScreens sets up.
        alarms.start();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, pass or fail, so the next test does not inherit this one's setup.
        alarms.stop();
    }

    @Test
    public void quietTimeMaxSpeedAndAlarmSoundReachTheServer() throws Exception {
        // The true flag registers the tracker with an alarm unit, which carries the alarm sounds
        // set below; the returned id is where those sounds are read back.
        int unit = alarms.screens.addDevice(alarms.bikeId, "QR-U1", true);
        OptionActivity security = alarms.openSecurity();

        // the alarm unit's sound of each function, one picked for finding the bike
        assertEquals(View.VISIBLE, security.findViewById(R.id.layoutWarnVoice).getVisibility());
        // next waits up to 10 s for the started screen and fails if it is of another class.
        security.findViewById(R.id.btnWarnVoice).performClick();
        WarnSoundTypeActivity functions = BikeScreens.next(security, WarnSoundTypeActivity.class);
        ListView rows = (ListView) functions.findViewById(R.id.list);
        // Five function rows; row 2, the find-bike one, is the row changed in the rest of this
        // part.
        assertEquals(5, rows.getAdapter().getCount());
        View find = rows.getAdapter().getView(2, null, rows);
        assertEquals("Find bike", BikeScreens.text(find, R.id.text1));
        assertEquals("Standard tone", BikeScreens.text(find, R.id.text2));
        rows.performItemClick(find, 2, 2);
        final WarnSoundActivity sounds = BikeScreens.next(functions, WarnSoundActivity.class);
        ListView tones = (ListView) sounds.findViewById(R.id.list);
        // Picking tone row 0 makes the server keep 0 at index 2, which the function list then
        // labels Silent.
        tones.performItemClick(tones.getAdapter().getView(0, null, tones), 0, 0);
        // Waiting for RESULT_OK before reading the server keeps the server check from running
        // ahead of the save.
        BikeScreens.waitFor("the sound", () -> shadowOf(sounds).getResultCode() == Activity.RESULT_OK);
        // The sounds array is read from the alarm unit's device, not from alarms.deviceId, and its
        // index 2 matches function row 2.
        JSONArray kept = alarms.screens.fixture.server.getDevice(unit).getJSONObject("func").getJSONObject("alertor")
                .getJSONObject("alertor_sound").getJSONArray("sounds");
        assertEquals(0, kept.getJSONObject(2).getIntValue("sound"));
        // Without handing the result back, the function list would still show Standard tone.
        BikeScreens.returnResult(sounds, functions);
        assertEquals("Silent", BikeScreens.text(rows.getAdapter().getView(2, null, rows), R.id.text2));

        // The same view id opens the further settings here and the quiet-time choices on the next
        // screen.
        security.findViewById(R.id.layoutWarnIgnore).performClick();
        MoreSetActivity more = BikeScreens.next(security, MoreSetActivity.class);

        more.findViewById(R.id.layoutWarnIgnore).performClick();
        final WarnIgnoreActivity quiet = BikeScreens.next(more, WarnIgnoreActivity.class);
        ListView choices = (ListView) quiet.findViewById(R.id.list);
        // Choice 3 of the quiet-time list is stored as 30.
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
        BikeScreens.waitFor("the quiet time", () -> shadowOf(quiet).getResultCode() == Activity.RESULT_OK);
        // The quiet time is kept in the security object of the first device, not on the alarm unit
        // added above.
        assertEquals(30, alarms.screens.fixture.server.getDevice(alarms.deviceId).getJSONObject("security").getIntValue("ignore_notify_time"));
        BikeScreens.returnResult(quiet, more);
        assertEquals("30分钟内", BikeScreens.text(more, R.id.tvWarnIgnore));

        more.findViewById(R.id.ll_speedSet).performClick();
        final SpeedActivity speed = BikeScreens.next(more, SpeedActivity.class);
        // The checkbox turns the speed limit on; rl_speed2 is the row that the server then stores
        // as 50.
        speed.findViewById(R.id.sboxMaxSpeed).performClick();
        speed.findViewById(R.id.rl_speed2).performClick();
        // leaving the screen (back finishes it) sends the speed
        speed.finish();
        // max_speed sits on the bike's record, not on a device.
        BikeScreens.waitFor("the speed on the server", () -> alarms.screens.fixture.server.getBike(alarms.bikeId).getIntValue("max_speed") == 50);
        // the screen closes once the app has the server's answer
        BikeScreens.waitFor("the speed screen to close", speed::isFinishing);
    }

    @Test
    public void customSpeedKeptWithoutDraggingIsTheFortyShown() throws Exception {
        // the bike made a motorbike, whose speed screen has the custom choice
        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(alarms.bikeId);
        // Both the profile's bike_type and its feature type are set to motorcycle before the
        // update is sent.
        UpdateBikeProfileParamsV2 profile = new UpdateBikeProfileParamsV2(bike);
        profile.bike_type = BikeInfoModel.BIKE_TYPE_MOTORCYCLE;
        profile.feature.type = BikeFeatureModel.TYPE_MOTORCYCLE;
        ServerFixture.Answer answer = new ServerFixture.Answer();
        alarms.screens.fixture.http().updateBikeProfile(profile, answer);
        // await blocks until the HTTP answer arrives; the raw JSON becomes the failure message.
        assertTrue(answer.json, new ResultV2(ServerFixture.await(answer)).isSuccess(alarms.screens.fixture.app));
        // Reloads the bike list so that the bike the app has stored matches the server before any
        // screen opens.
        alarms.screens.refreshBikes();

        OptionActivity security = alarms.openSecurity();
        // Same path as the first test: further settings, then the speed screen.
        security.findViewById(R.id.layoutWarnIgnore).performClick();
        MoreSetActivity more = BikeScreens.next(security, MoreSetActivity.class);
        more.findViewById(R.id.ll_speedSet).performClick();
        final SpeedActivity speed = BikeScreens.next(more, SpeedActivity.class);
        speed.findViewById(R.id.sboxMaxSpeed).performClick();
        // the custom choice picked and left where it starts, at 40
        speed.findViewById(R.id.rl_speed_custom).performClick();
        speed.finish();
        // Here the test waits only for the screen to close before reading the server; 40 is the
        // value the custom choice starts with, sent without any drag.
        BikeScreens.waitFor("the speed screen to close", speed::isFinishing);
        assertEquals(40, alarms.screens.fixture.server.getBike(alarms.bikeId).getIntValue("max_speed"));
    }
}
