/*
 * Drives the owner's user-management screens against the fixture server, from the bike's users
 * list to the user's page, a remark edit and a confirmed removal. The shared BikeScreens helper
 * holds the fixture; it is started before each test and stopped after it. At the end the test
 * checks the bike's users on the server and the users list that is still open.
 */
package com.elmetra.qws.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.returnResult;
import static com.elmetra.qws.activity.BikeScreens.text;
import static com.elmetra.qws.activity.BikeScreens.type;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;

/** Job 17: the owner manages who uses the bike: gives a user a remark, then removes the user. */
@RunWith(RobolectricTestRunner.class)
public class BikeUsersTest {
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
    public void userGivenARemarkThenRemovedNoLongerUsesTheBike() throws Exception {
        final int bikeId = screens.addBike("Blue one");
        // The list is expected to hold two rows. Picking position 1 opens the page for this
        // friend, as the phone number check then confirms.
        final int friendId = screens.addFriend(bikeId, "13900139000", true);

        // the map screen's "users and devices" entry hands over the bike
        Intent intent = new Intent(screens.fixture.app, DevBindUsersActivity.class);
        intent.putExtra("param", UserInfoStorage.getInstance().getBikeInfo(bikeId));
        DevBindUsersActivity users = Robolectric.buildActivity(DevBindUsersActivity.class, intent).setup().get();
        final ListView list = (ListView) users.findViewById(R.id.userList);
        waitFor("the users", () -> list.getCount() == 2);
        list.performItemClick(list.getChildAt(1), 1, 1);

        UserMangerActivity manager = next(users, UserMangerActivity.class);
        assertEquals("13900139000", text(manager, R.id.tvPhone));
        manager.findViewById(R.id.btnRemark).performClick();
        final EditRemarkActivity remark = next(manager, EditRemarkActivity.class);
        type(remark, R.id.et, "Brother");
        remark.findViewById(R.id.btnRight).performClick();
        waitFor("the remark to be saved", remark::isFinishing);
        // The finished editor's result is handed to the manager by returnResult, and the remark
        // text is read only after that.
        returnResult(remark, manager);
        assertEquals("Brother", text(manager, R.id.tvRemark));

        manager.findViewById(R.id.btnDelUser).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnPositive).performClick();
        waitFor("the user to be removed", manager::isFinishing);

        JSONArray left = screens.fixture.server.getBike(bikeId).getJSONArray("users");
        assertEquals(1, left.size());
        // This is the same list view captured before the manager opened. It has to drop to one row
        // on its own, so it is polled instead of asserted at once.
        waitFor("the list without the user", () -> list.getCount() == 1);
    }
}
