/*
 * Tests the bike's security level screen, which opens through the alarm screens helper. Each test
 * first waits until the medium radio button is checked, because that is the level the bike starts
 * at. One test sends the high level (3) and checks that a reopened screen shows it after the
 * stored bike info reloads. One stops the server so the change fails, and checks that the screen
 * and the main screen's card both keep the old level. One picks an in-battery prompt on the custom
 * level screen and checks it is still picked on reopening.
 */
package com.elmetra.qws.activity;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.fragment.CarLocatCardFragment;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 27: the security level of the bike. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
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
    public void highLevelReachesTheBikeAndShowsAfterReload() throws Exception {
        OptionActivity screen = alarms.openSecurity();
        final RadioButton medium = (RadioButton) screen.findViewById(R.id.rbtnSecurityMedium);
        BikeScreens.waitFor("the bike's level", () -> medium.isChecked());
        ((RadioButton) screen.findViewById(R.id.rbtnSecurityHigh)).performClick();
        // The server holds 3 for high, matching the 2 the scan test uses for medium.
        BikeScreens.waitFor("the level on the server", () -> alarms.securityMode() == 3);
        screen.finish();

        OptionActivity again = alarms.openSecurity();
        // Waiting for the stored bike info to report 3 makes sure the reload has finished before
        // the radio button is read.
        BikeScreens.waitFor("the reloaded bike", () -> UserInfoStorage.getInstance().getBikeInfo(alarms.bikeId).getMainDevice().getSecurity() == 3);
        // the screen shows the level of its own reload, which may come after the first screen's answer
        final RadioButton high = (RadioButton) again.findViewById(R.id.rbtnSecurityHigh);
        BikeScreens.waitFor("the high level shown", high::isChecked);
    }

    @Test
    public void aLevelThatNeverReachedTheServerLeavesTheMainScreenAtTheOldLevel() throws Exception {
        OptionActivity screen = alarms.openSecurity();
        final RadioButton medium = (RadioButton) screen.findViewById(R.id.rbtnSecurityMedium);
        BikeScreens.waitFor("the bike's level", medium::isChecked);
        // Lets every answer already in flight arrive, so the card text read next is settled and is
        // not changed later by an early reply.
        ServerFixture.awaitAnswers();
        TextView level = (TextView) alarms.card(CarLocatCardFragment.class).getView().findViewById(R.id.tvSetType);
        String shown = level.getText().toString();

        // the phone has lost its connection: the change does not reach the server
        alarms.screens.fixture.server.stop();
        RadioButton high = (RadioButton) screen.findViewById(R.id.rbtnSecurityHigh);
        high.performClick();
        BikeScreens.waitFor("the screen back at the old level", medium::isChecked);
        assertFalse(high.isChecked());
        screen.finish();
        // The card on the main screen must still show the text it had before the failed change.
        assertEquals(shown, level.getText().toString());
    }

    @Test
    public void inBatteryPromptChosenInTheCustomLevelIsCheckedOnReopening() throws Exception {
        OptionActivity screen = alarms.openSecurity();
        final RadioButton medium = (RadioButton) screen.findViewById(R.id.rbtnSecurityMedium);
        BikeScreens.waitFor("the bike's level", medium::isChecked);
        screen.findViewById(R.id.rbtnSecurityCustom).performClick();
        OptionActivity custom = BikeScreens.next(screen, OptionActivity.class);
        custom.findViewById(R.id.rgroupInBatteryPrompt).findViewById(R.id.rbtn_prompt_3).performClick();
        // No save button is tapped before the custom screen closes, so the reopened screen can
        // only show prompt 3 if the tap itself kept the choice.
        custom.finish();

        screen.findViewById(R.id.rbtnSecurityCustom).performClick();
        // The same custom button opens a new custom screen, whose radio group is read as soon as
        // it is built.
        OptionActivity again = BikeScreens.next(screen, OptionActivity.class);
        assertEquals(R.id.rbtn_prompt_3,
                ((RadioGroup) again.findViewById(R.id.rgroupInBatteryPrompt)).getCheckedRadioButtonId());
    }
}
