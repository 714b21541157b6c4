/*
 * Checks the garage screen against the main screen and the fixture server. In the first test the
 * adapter is told of a row move and the garage is finished. The new order must then reach both the
 * server's bike list for the phone and the main screen's pager titles. In the second, a user whose
 * only bike is lent by its owner unbinds it through the details and profile screens. The garage,
 * driven by hand through its ActivityController, must then stay open with only its footer row.
 */
package com.elmetra.qws.activity;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.elmetra.qws.view.list.SwipeDragCallback;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.tap;
import static com.elmetra.qws.activity.BikeScreens.text;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: my garage lists the bikes; dragging one changes their order everywhere. */
@RunWith(RobolectricTestRunner.class)
public class GarageTest {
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
    public void bikeDraggedDownIsSecondOnTheServerAndOnTheMainScreen() throws Exception {
        final int first = screens.addBike("Blue one");
        final int second = screens.addBike("Red one");
        final MainActivity main = screens.openMain();
        final ViewPager pages = (ViewPager) main.findViewById(R.id.pagerBikes);
        // Pager titles follow the bike order, so the first bike added comes first.
        assertEquals("Blue one", pages.getAdapter().getPageTitle(0));

        MyGarageActivity garage = screens.openGarage(main);
        RecyclerView list = (RecyclerView) garage.findViewById(R.id.rv_bike_list);
        assertEquals("Blue one", text(list.getChildAt(0), R.id.tv_bike_name));
        assertEquals("Red one", text(list.getChildAt(1), R.id.tv_bike_name));

        // what the drag reports to the list as the row passes the next one
        ((SwipeDragCallback.SwipeListener) list.getAdapter()).onItemMoved(0, 1);
        // leaving the garage (back): Robolectric's back press finishes the screen without its finish()
        garage.finish();

        // After the move from row 0 to row 1 and the finish, the order reaches the server as
        // [second, first]. It is polled rather than asserted at once.
        waitFor("the new order", () -> screens.fixture.server.bikesOf(BikeScreens.PHONE).equals(Arrays.asList(second, first)));
        waitFor("the main screen to follow", () -> "Red one".equals(pages.getAdapter().getPageTitle(0)));
        assertEquals("Blue one", pages.getAdapter().getPageTitle(1));
    }

    @Test
    public void garageStaysOpenAndEmptyAfterItsUserRemovedTheOnlyBikeTheyUse() throws Exception {
        // a rider whose only bike is one lent by its owner
        int bikeId = screens.addBike("Blue one");
        // The added user then logs in and refreshes, so this lent bike is the only one in their
        // garage.
        screens.addFriend(bikeId, "13900139000", true);
        screens.fixture.login("13900139000", BikeScreens.PASSWORD);
        screens.refreshBikes();
        MainActivity main = screens.openMain();
        main.findViewById(R.id.btnMyGarage).performClick();
        ActivityController<MyGarageActivity> garageScreen =
                Robolectric.buildActivity(MyGarageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        MyGarageActivity garage = garageScreen.get();
        RecyclerView list = (RecyclerView) garage.findViewById(R.id.rv_bike_list);
        assertEquals("Blue one", text(list.getChildAt(0), R.id.tv_bike_name));

        // the bike's details, its profile, and "unbind" confirmed
        tap(list.getChildAt(0));
        // Pausing and stopping the garage matches it going behind the details screen, so that
        // restart().resume() later runs its return path.
        garageScreen.pause().stop();
        final DeviceInfoActivity2 info = next(garage, DeviceInfoActivity2.class);
        waitFor("the details", () -> "Blue one".equals(text(info, R.id.tvDevName)));
        info.findViewById(R.id.btnDevFeature).performClick();
        final DevFeatureActivity feature = next(info, DevFeatureActivity.class);
        feature.findViewById(R.id.tv_unbind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // Unbinding finishes the profile screen. The details screen is closed by hand to get back
        // to the garage.
        waitFor("the bike removed", feature::isFinishing);
        info.finish();

        // back in the garage
        garageScreen.restart().resume();
        assertFalse(garage.isFinishing());
        assertEquals(1, list.getAdapter().getItemCount()); // its footer ("add a bike") alone
    }
}
