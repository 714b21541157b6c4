/*
 * Tests a bike's profile reached from my garage: a rename is saved to the server and shown in the
 * details and main screens, deletion needs all four agreements, and a long frame number is
 * refused. setUp adds one bike with a 48 V battery through BikeScreens. openProfile walks from the
 * main screen through the garage and the details to the profile. It hands the details screen back
 * through a one-element array, since it already returns the profile. Most checks wait on the main
 * looper, because the answers arrive there.
 */
package com.elmetra.qws.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.bike.BikeFeatureModel;
import com.elmetra.qws.model.bike.BrandInfoModel;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.returnResult;
import static com.elmetra.qws.activity.BikeScreens.tap;
import static com.elmetra.qws.activity.BikeScreens.text;
import static com.elmetra.qws.activity.BikeScreens.type;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Jobs 15 and 16: a bike's details from my garage, its profile edited, the bike deleted. */
@RunWith(RobolectricTestRunner.class)
public class BikeProfileTest {
    private final BikeScreens screens = new BikeScreens();
    /**
     * Kept from openProfile, so that the deletion test can check the first main screen after a
     * second one opens.
     */
    private MainActivity main;
    private int bikeId;

    @Before
    public void setUp() throws Exception {
        screens.start();
        // a lithium battery of 48 V, as the app's add-bike call sends them in the bike's feature
        BikeFeatureModel feature = new BikeFeatureModel();
        // These battery fields are checked again on the details screen and in storage after the
        // rename.
        feature.batt_class_id = 2;
        feature.batt_vol = 48;
        bikeId = screens.addBike("Blue one", feature, new BrandInfoModel());
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** The bike's details, from its row in my garage, then its profile. */
    private DevFeatureActivity openProfile(DeviceInfoActivity2[] details) throws Exception {
        main = screens.openMain();
        MyGarageActivity garage = screens.openGarage(main);
        // The garage row is tapped with touch events sent through the window root, not with
        // performClick.
        tap(((RecyclerView) garage.findViewById(R.id.rv_bike_list)).getChildAt(0));
        final DeviceInfoActivity2 info = next(garage, DeviceInfoActivity2.class);
        waitFor("the details", () -> "Blue one".equals(text(info, R.id.tvDevName)));
        // The caller's array receives the details screen, the method's second result.
        details[0] = info;
        info.findViewById(R.id.btnDevFeature).performClick();
        return next(info, DevFeatureActivity.class);
    }

    @Test
    public void bikeRenamedInItsProfileShowsTheNewNameInItsDetailsAndKeepsItsBattery() throws Exception {
        DeviceInfoActivity2[] details = new DeviceInfoActivity2[1];
        DevFeatureActivity feature = openProfile(details);
        final DeviceInfoActivity2 info = details[0];
        // The battery type is waited for; the voltage is then read straight away.
        waitFor("the battery", () -> "锂电池".equals(text(info, R.id.tvBattType)));
        assertEquals("48V", text(info, R.id.tvBattVoltage));
        assertEquals("Blue one", text(feature, R.id.etDevName));

        // type only sets the field's text; the save button reads it from there.
        type(feature, R.id.etDevName, "Green one");
        feature.findViewById(R.id.btnRight).performClick();
        // The profile screen finishing marks the save as done; only then are the server and
        // storage read.
        waitFor("the profile to be saved", feature::isFinishing);
        assertEquals("Green one", screens.fixture.server.getBike(bikeId).getString("name"));
        // The rename must not drop the battery fields: 48 on the server and class 2 in local
        // storage.
        assertEquals(48, screens.fixture.server.getBike(bikeId).getJSONObject("feature").getIntValue("batt_vol"));
        assertEquals(2, UserInfoStorage.getInstance().getBikeInfo(bikeId).feature.batt_class_id);

        // The details screen only gets the new name once the profile's result is handed back.
        returnResult(feature, info);
        assertEquals("Green one", text(info, R.id.tvDevName));
        waitFor("the title", () -> "Green one".equals(text(info, R.id.tvTitle)));
        // the main screen below shows the new name in its header and page title
        assertEquals("Green one", text(main, R.id.tvTitle));
        // The pager's page title for the first bike must change as well as the header.
        assertEquals("Green one", ((ViewPager) main.findViewById(R.id.pagerBikes)).getAdapter().getPageTitle(0));
    }

    @Test
    public void bikeDeletedAfterTheFourAgreementsIsGoneFromServerAndMainScreen() throws Exception {
        DevFeatureActivity feature = openProfile(new DeviceInfoActivity2[1]);
        feature.findViewById(R.id.tv_unbind).performClick();
        UnbindAgreementActivity agreement = next(feature, UnbindAgreementActivity.class);

        // with one agreement missing nothing is asked nor sent
        agreement.findViewById(R.id.rbtnAgree1).performClick();
        agreement.findViewById(R.id.rbtnAgree2).performClick();
        agreement.findViewById(R.id.rbtnAgree3).performClick();
        // The dialog count taken before the tap; the same count after it shows that no dialog
        // opened with three of the four boxes ticked.
        int dialogs = ShadowDialog.getShownDialogs().size();
        agreement.findViewById(R.id.btnConfirm).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        agreement.findViewById(R.id.rbtnAgree4).performClick();
        agreement.findViewById(R.id.btnConfirm).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming the dialog is what sends the delete.
        confirm.findViewById(R.id.btnPositive).performClick();

        // bikesOf lists the user's bikes on the server; an empty list means the delete reached the
        // server.
        waitFor("the bike to go", () -> screens.fixture.server.bikesOf(BikeScreens.PHONE).isEmpty());
        // The agreement screen itself starts a new main screen.
        MainActivity back = next(agreement, MainActivity.class);
        assertNull(UserInfoStorage.getInstance().getBikeInfo(bikeId));
        assertEquals(back.getString(R.string.main_add_bike), text(back, R.id.tvTitle));
        // The main screen opened earlier also changes its title to the add-bike prompt.
        waitFor("the first main screen", () -> back.getString(R.string.main_add_bike).equals(text(main, R.id.tvTitle)));
    }

    @Test
    public void profileWithAFrameNumberOverTwentyCharactersIsNotSent() throws Exception {
        Intent intent = new Intent(screens.fixture.app, DevFeatureActivity.class);
        intent.putExtra("param", UserInfoStorage.getInstance().getBikeInfo(bikeId));
        // Built straight from an intent with the stored bike under "param", skipping the garage
        // path.
        DevFeatureActivity feature = Robolectric.buildActivity(DevFeatureActivity.class, intent).setup().get();
        type(feature, R.id.etDevPlateNumber, "A12345");
        // 21 characters (3 letters, 10 digits, 8 letters), one over the limit of 20, so the save
        // is refused.
        type(feature, R.id.etFrameNumber, "LZX1234567890ABCDEFGH");
        feature.findViewById(R.id.btnRight).performClick();

        assertEquals("车架号不能超过20个字符！", ShadowToast.getTextOfLatestToast());
        // The screen stays open and the server keeps the plate number it had, so nothing was sent,
        // not even the valid plate.
        assertFalse(feature.isFinishing());
        assertEquals("", screens.fixture.server.getBike(bikeId).getJSONObject("feature").getString("plate_number"));
    }
}
