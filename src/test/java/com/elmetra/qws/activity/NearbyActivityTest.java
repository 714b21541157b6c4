/*
 * Checks the nearby-places flow against a fixed test position and a seeded place list. setUp
 * clears the AppStorage singleton, pins the location client to one point and seeds four places
 * around it. The test opens NearbyActivity, follows the repair-station button to the list screen
 * and then a row to the detail screen. Each screen is built from the intent the previous one
 * started, and the main looper is idled after each build so that pending callbacks run before the
 * views are checked.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.poisearch.PoiSearch;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.elmetra.qws.activity.StoreListActivityTest.place;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Nearby places: the nearby screen keeps the phone's position, a type button lists the places of
 * that type within 5 km of it, nearest first and each once, and a row opens its details.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {
    /**
     * The test position; each seeded place is offset from it in latitude only.
     */
    private static final double LAT = 31.2000, LON = 121.5000;

    @Before
    public void setUp() throws Exception {
        // Setting the private static instance field to null by reflection means a test never sees
        // an AppStorage built by an earlier test.
        Field storage = AppStorage.class.getDeclaredField("instance");
        storage.setAccessible(true);
        storage.set(null, null);
        AMapLocationClient.setTestLocation(LAT, LON, "上海市", "上海市", "浦东新区", "Century Ave 1");
        PoiSearch.clearPlaces();
        // A degree of latitude is about 111 km, so 0.001 is about 111 m, 0.005 about 555 m, 0.03
        // about 3.3 km and 0.06 about 6.7 km; within 5 km only Near repair and Far repair are
        // repair stations, with Near repair first.
        place("Far repair", R.string.title_repair_station, LAT + 0.03, LON, "310115", "Pudong");
        place("Near repair", R.string.title_repair_station, LAT + 0.005, LON, "310115", "Pudong");
        place("Near parking", R.string.title_parking, LAT + 0.001, LON, "310115", "Pudong");
        place("Too far repair", R.string.title_repair_station, LAT + 0.06, LON, "310115", "Pudong");
    }

    @After
    public void tearDown() {
        // Seeded places and the test position are cleared so that later tests see neither.
        PoiSearch.clearPlaces();
        AMapLocationClient.setTestLocation(null);
    }

    @Test
    public void listsThePlacesOfATypeAroundThePhoneAndOpensOne() {
        NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        nearby.findViewById(R.id.btnRepairStation).performClick();
        Intent open = shadowOf(nearby).getNextStartedActivity();
        NearbyListActivity list = Robolectric.buildActivity(NearbyListActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView rows = (ListView) list.findViewById(R.id.list);
        // Two rows: Too far repair lies outside 5 km, and Near parking is another type even though
        // it is closest.
        assertEquals(2, rows.getAdapter().getCount());
        TextView first = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvName);
        assertEquals("Near repair", first.getText().toString());

        // The detail screen is built from the intent that the row click started, so the name and
        // address checked next come through that intent.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        NearbyDetailActivity detail = Robolectric.buildActivity(NearbyDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Near repair", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Pudong road 1", ((TextView) detail.findViewById(R.id.btnAddress)).getText().toString());
    }
}
