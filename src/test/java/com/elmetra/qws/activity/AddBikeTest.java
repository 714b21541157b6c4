/*
 * Drives the add-a-bike flow under Robolectric, from the main screen through the garage, the add
 * screen, the feature screen and the phone editor. Each step's result is handed back to the screen
 * before it with returnResult. A BikeScreens fixture is started before each test and stopped after
 * it, and the fixture's server records are read to see what was saved. One test follows the flow
 * to the end and checks the saved bike and the screens it returns to. The other leaves the feature
 * screen by back and checks that nothing was saved.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.returnResult;
import static com.elmetra.qws.activity.BikeScreens.tap;
import static com.elmetra.qws.activity.BikeScreens.text;
import static com.elmetra.qws.activity.BikeScreens.type;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: a bike added by hand from my garage, with its name, brand, plate and service phone. */
@RunWith(RobolectricTestRunner.class)
public class AddBikeTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own helpers and
     * fixture.
     */
    private final BikeScreens screens = new BikeScreens();

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void bikeAddedByHandShowsInTheGarageAndOnTheMainScreen() throws Exception {
        MainActivity main = screens.openMain();
        MyGarageActivity garage = screens.openGarage(main);
        RecyclerView list = (RecyclerView) garage.findViewById(R.id.rv_bike_list);
        // With no bike yet, the garage holds a single row, and tapping that row leads to the add
        // screen.
        assertEquals(1, list.getAdapter().getItemCount());
        tap(list.getChildAt(0));

        AddBikeActivity add = next(garage, AddBikeActivity.class);
        // The name typed here is carried over to the feature screen, as the next assertion checks.
        type(add, R.id.et, "Blue one");
        add.findViewById(R.id.btnNext).performClick();

        AddBikeFeatureActivity feature = next(add, AddBikeFeatureActivity.class);
        assertEquals("Blue one", text(feature, R.id.etDevName));
        type(feature, R.id.etDevBrand, "Fenix");
        type(feature, R.id.etDevPlateNumber, "A12345");

        // The service phone is set on its own screen: its btnRight closes it, and returnResult
        // passes its result back so the feature screen can show the number.
        feature.findViewById(R.id.layoutPhoneNum).performClick();
        EditPhoneActivity phone = next(feature, EditPhoneActivity.class);
        type(phone, R.id.et, "4008001234");
        phone.findViewById(R.id.btnRight).performClick();
        assertTrue(phone.isFinishing());
        returnResult(phone, feature);
        assertEquals("4008001234", text(feature, R.id.tv_phoneNum));

        feature.findViewById(R.id.btnRight).performClick();
        // The server is read only after the feature screen is finishing, which waitFor polls for.
        waitFor("the bike to be saved", feature::isFinishing);

        // Exactly one bike belongs to the rider's phone number. Its brand holds both the brand
        // name and the service phone, and the plate sits under feature.
        List<Integer> ids = screens.fixture.server.bikesOf(BikeScreens.PHONE);
        assertEquals(1, ids.size());
        JSONObject bike = screens.fixture.server.getBike(ids.get(0));
        assertEquals("Blue one", bike.getString("name"));
        assertEquals("Fenix", bike.getJSONObject("brand").getString("name"));
        assertEquals("4008001234", bike.getJSONObject("brand").getString("service_num"));
        assertEquals("A12345", bike.getJSONObject("feature").getString("plate_number"));

        // each screen closes with OK, back to the main screen, which shows the new bike's page
        returnResult(feature, add);
        assertTrue(add.isFinishing());
        returnResult(add, garage);
        assertTrue(garage.isFinishing());
        // The garage closes with RESULT_OK, and the main screen's title now names the new bike.
        assertEquals(Activity.RESULT_OK, shadowOf(garage).getResultCode());
        assertEquals("Blue one", text(main, R.id.tvTitle));

        MyGarageActivity again = screens.openGarage(main);
        RecyclerView bikes = (RecyclerView) again.findViewById(R.id.rv_bike_list);
        // Reopened, the garage has one row more than before, and a row shows the new bike's name.
        assertEquals(2, bikes.getAdapter().getItemCount());
        assertEquals("Blue one", text(again, R.id.tv_bike_name));
    }

    @Test
    public void backFromTheFeatureScreenKeepsTheAddScreenOpen() throws Exception {
        MainActivity main = screens.openMain();
        MyGarageActivity garage = screens.openGarage(main);
        RecyclerView list = (RecyclerView) garage.findViewById(R.id.rv_bike_list);
        tap(list.getChildAt(0));

        AddBikeActivity add = next(garage, AddBikeActivity.class);
        type(add, R.id.et, "Blue one");
        add.findViewById(R.id.btnNext).performClick();
        AddBikeFeatureActivity feature = next(add, AddBikeFeatureActivity.class);

        // back at once, the name untouched: nothing was added, so the add screen stays with its name
        feature.findViewById(R.id.ibtnLeft).performClick();
        // Back sets no result on the feature screen, so the add screen receives RESULT_CANCELED,
        // the value an activity reports when none was set, and stays open.
        assertTrue(feature.isFinishing());
        returnResult(feature, add);
        assertFalse(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertEquals("Blue one", text(add, R.id.et));
        // No bike reached the server for the rider.
        assertTrue(screens.fixture.server.bikesOf(BikeScreens.PHONE).isEmpty());
    }
}
