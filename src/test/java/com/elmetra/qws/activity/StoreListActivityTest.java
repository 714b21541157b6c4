/*
 * Checks the store list against places registered through PoiSearch's test helpers: the nearby
 * search covers the default city's centre, and a keyword search covers the whole city. Each test
 * opens the list the way a user does, from the discover page's store button, so the first-visit
 * city prompt is part of the path. `setUp` resets `AppStorage` and seeds four places, and `rows`
 * drains the main looper before it reads the list, because search results are posted there. The
 * filter test chains the type, radius and district popups, and each popup narrows the result of
 * the one before it.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;
import com.elmetra.qws.fragment.FindQwsFragment;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store search lists the places the map stand-in keeps: around the chosen city's centre for
 * the nearby search, anywhere in the city for a keyword.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreListActivityTest {
    // the city the store list falls back to on first use (ServiceCityModel.setDefalutCity)
    private static final double LAT = 30.23482, LON = 121.23421;

    @Before
    public void setUp() throws Exception {
        // Nulling the `AppStorage` singleton makes the next `getInstance` build it again with this
        // test's Application, so no city choice carries over from an earlier test.
        Field storage = AppStorage.class.getDeclaredField("instance");
        storage.setAccessible(true);
        storage.set(null, null);
        // Clearing first matters because `addPlace` only appends, and places left from an earlier
        // test would show up as extra rows.
        PoiSearch.clearPlaces();
        // 0.0027° of latitude is about 300 m north of the centre, inside the 1 km radius.
        place("Lu repair", R.string.title_repair_station, LAT + 0.0027, LON, "310115", "Pudong");
        // 0.0083° of longitude at latitude 30.23 is about 0.0083 × 111.2 km × cos 30.23° ≈ 797 m,
        // still inside 1 km but farther than the repair place.
        place("Charger East", R.string.title_charging_station, LAT, LON + 0.0083, "310115", "Pudong");
        // 0.04° north is about 4.4 km away: outside 1 km but inside 5 km, and in a second district
        // of the same city.
        place("Charger North", R.string.title_charging_station, LAT + 0.04, LON, "310112", "Minhang");
        // This place lies in another city, so neither the nearby search nor a keyword search
        // should return it.
        place("Charger Hangzhou", R.string.title_charging_station, 30.27, 120.15, "330106", "Xihu");
    }

    @After
    public void tearDown() {
        PoiSearch.clearPlaces();
    }

    static void place(String name, int type, double lat, double lon, String adcode, String district) {
        PoiItem item = new PoiItem(name, new LatLonPoint(lat, lon), name, district + " road 1");
        item.setTypeDes(RuntimeEnvironment.getApplication().getString(type));
        item.setAdCode(adcode);
        item.setAdName(district);
        PoiSearch.addPlace(item);
    }

    private static List<String> rows(StoreListActivity activity, int id) {
        // Search results reach the adapter through the main looper, so the looper must go idle
        // before the rows are read, or the list may still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view, so the text read comes from the
            // adapter's own binding and not from on-screen layout.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static EditText findEditText(View view) {
        // Depth-first search that returns the first `EditText` in child order; it returns null
        // when the tree holds none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The discover page's store button opens the list; the first visit asks for the city. */
    private static StoreListActivity openFromDiscoverPage() {
        // A bare `FragmentActivity` is enough to host the fragment, and its shadow records the
        // intent that the button starts.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FindQwsFragment find = new FindQwsFragment();
        // `commitNow` attaches the fragment at once, so `getView()` on the next line is not null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, find).commitNow();
        find.getView().findViewById(R.id.btnStore).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        StoreListActivity activity = Robolectric.buildActivity(StoreListActivity.class, open).setup().get();
        // With no city chosen yet, the list asks for one at start-up, and the search then falls
        // back to the centre in `LAT`/`LON`.
        Intent city = shadowOf(activity).getNextStartedActivity();
        assertEquals(CityActivity.class.getName(), city.getComponent().getClassName());
        return activity;
    }

    @Test
    public void listsThePlacesNearTheCityAndFindsKeywordsInIt() {
        StoreListActivity activity = openFromDiscoverPage();

        // within 1 km of the centre, nearest first
        assertEquals(Arrays.asList("Lu repair", "Charger East"), rows(activity, R.id.tvName));
        // The distances follow from the offsets in `setUp`: 0.0027° north is about 300 m, and
        // 0.0083° east is about 797 m at this latitude.
        assertEquals(Arrays.asList("300米", "797米"), rows(activity, R.id.tvDistance));

        // a keyword is looked for in the whole city, not in other cities
        activity.findViewById(R.id.etSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The editable field lives inside `layoutSearch` and has no id the test relies on, so it
        // is found by walking the view tree.
        EditText keyword = findEditText(activity.findViewById(R.id.layoutSearch));
        keyword.setText("Charger");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Charger North, about 4.4 km out, is now found because the keyword search spans the city,
        // while the Hangzhou charger in another city is still left out.
        assertEquals(Arrays.asList("Charger East", "Charger North"), rows(activity, R.id.tvName));
        // The search bar takes the keyword back after the search.
        assertEquals("Charger", ((TextView) activity.findViewById(R.id.etSearch)).getText().toString());
    }

    private static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window.getContentView();
    }

    private static void clickRow(View popup, int position) {
        ListView list = (ListView) popup.findViewById(R.id.areaListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void filtersByTypeRadiusAndTheDistrictsWherePlacesWereFound() {
        StoreListActivity activity = openFromDiscoverPage();

        // The type popup's boxes start checked; unchecking every type but charging stations leaves
        // only chargers.
        activity.findViewById(R.id.tvTypeFilter).performClick();
        ((CheckBox) popup().findViewById(R.id.cbRepairStation)).setChecked(false);
        ((CheckBox) popup().findViewById(R.id.cbParking)).setChecked(false);
        ((CheckBox) popup().findViewById(R.id.cbElectrocarStore)).setChecked(false);
        // Without Charger North, which lies beyond 1 km, Charger East is the single charger left.
        popup().findViewById(R.id.btnTypeSearch).performClick();
        assertEquals(Arrays.asList("Charger East"), rows(activity, R.id.tvName));

        // 5 km instead of 1 km
        activity.findViewById(R.id.tvAreaFilter).performClick();
        // Row 2 of the radius list widens the search to 5 km, so Charger North at about 4.4 km now
        // counts, and the type filter still holds.
        clickRow(popup(), 2);
        assertEquals(Arrays.asList("Charger East", "Charger North"), rows(activity, R.id.tvName));

        // the districts of the places found so far, then the places in one of them
        activity.findViewById(R.id.tvAreaFilter).performClick();
        // The district tab lists the districts of the places found so far, Pudong and Minhang
        // here, and not every district of the city.
        popup().findViewById(R.id.rtnArea).performClick();
        ListView districts = (ListView) popup().findViewById(R.id.areaListView);
        assertEquals(2, districts.getAdapter().getCount());
        // Row 1 is the district that holds only Charger North, so picking it narrows the list to
        // that place.
        clickRow(popup(), 1);
        assertEquals(Arrays.asList("Charger North"), rows(activity, R.id.tvName));
    }
}
