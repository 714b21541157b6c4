package com.elmetra.qws.activity;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.returnResult;
import static com.elmetra.qws.activity.BikeScreens.type;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: a bike added by hand, its name, brand, plate and service phone typed in. */
@RunWith(RobolectricTestRunner.class)
public class AddBikeTest {
    private final BikeScreens screens = new BikeScreens();

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    @Test
    public void bikeAddedByHandIsStoredOnTheServerAndInTheBikeList() throws Exception {
        AddBikeActivity add = Robolectric.buildActivity(AddBikeActivity.class).setup().get();
        type(add, R.id.et, "Blue one");
        add.findViewById(R.id.btnNext).performClick();

        final AddBikeFeatureActivity feature = next(add, AddBikeFeatureActivity.class);
        assertEquals("Blue one", BikeScreens.text(feature, R.id.etDevName));
        type(feature, R.id.etDevBrand, "Fenix");
        type(feature, R.id.etDevPlateNumber, "A12345");

        feature.findViewById(R.id.layoutPhoneNum).performClick();
        EditPhoneActivity phone = next(feature, EditPhoneActivity.class);
        type(phone, R.id.et, "4008001234");
        phone.findViewById(R.id.btnRight).performClick();
        assertTrue(phone.isFinishing());
        returnResult(phone, feature);
        assertEquals("4008001234", BikeScreens.text(feature, R.id.tv_phoneNum));

        feature.findViewById(R.id.btnRight).performClick();
        waitFor("the bike to be saved", feature::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(feature).getResultCode());

        List<Integer> ids = screens.fixture.server.bikesOf(BikeScreens.PHONE);
        assertEquals(1, ids.size());
        JSONObject bike = screens.fixture.server.getBike(ids.get(0));
        assertEquals("Blue one", bike.getString("name"));
        assertEquals("Fenix", bike.getJSONObject("brand").getString("name"));
        assertEquals("4008001234", bike.getJSONObject("brand").getString("service_num"));
        assertEquals("A12345", bike.getJSONObject("feature").getString("plate_number"));

        BikeInfoModel stored = UserInfoStorage.getInstance().getBikeInfo(ids.get(0));
        assertEquals("Blue one", stored.name);

        returnResult(feature, add);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }
}
