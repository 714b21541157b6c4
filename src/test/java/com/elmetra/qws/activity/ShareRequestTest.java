/*
 * Tests that the owner sees a pending request to use a bike and can accept it with a note. A bike
 * and a requesting friend are added on the server, and the test opens the bike's details from the
 * garage list. The second row of the user list must show the review state. Tapping that row opens
 * a dialog over a transparent activity, where the owner types a note and confirms. The server must
 * then list the friend as the bike's second user with that note, and the details row must change
 * to the plain user state.
 */
package com.elmetra.qws.activity;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.tap;
import static com.elmetra.qws.activity.BikeScreens.text;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * Jobs 13 and 15: the owner sees in the bike's details that another user asks to use the bike,
 * and accepts the request with a note.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRequestTest {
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
    public void requestAcceptedWithANoteMakesTheAskerAUserOfTheBike() throws Exception {
        int bikeId = screens.addBike("Blue one");
        // The last argument makes this friend a pending requester rather than a user, which is why
        // the details show a review state for them.
        int friendId = screens.addFriend(bikeId, "13900139000", false);

        MainActivity main = screens.openMain();
        MyGarageActivity garage = screens.openGarage(main);
        tap(((RecyclerView) garage.findViewById(R.id.rv_bike_list)).getChildAt(0));
        final DeviceInfoActivity2 info = next(garage, DeviceInfoActivity2.class);
        final ListView users = (ListView) info.findViewById(R.id.userList);
        // The count reaches two, the owner plus the requester, only once the details have loaded
        // from the server.
        waitFor("the users", () -> users.getCount() == 2);
        assertEquals("副用户审核", text(users.getChildAt(1), R.id.tvUserState));

        // Position 1 is the requester's row; the owner sits at position 0.
        users.performItemClick(users.getChildAt(1), 1, 1);
        TransActivity apply = next(info, TransActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content view is the root searched, so the phone is read from inside the
        // dialog itself.
        assertEquals("13900139000", text(dialog.findViewById(android.R.id.content), R.id.tvPhone));
        ((android.widget.EditText) dialog.findViewById(R.id.etName)).setText("Neighbour");
        dialog.findViewById(R.id.btnConfirm).performClick();

        // The bike's user list on the server grows to two only after the grant is stored, so this
        // wait marks the end of the request.
        waitFor("the grant", () -> screens.fixture.server.getBike(bikeId).getJSONArray("users").size() == 2);
        JSONArray bikeUsers = screens.fixture.server.getBike(bikeId).getJSONArray("users");
        JSONObject friend = bikeUsers.getJSONObject(1);
        assertEquals(friendId, friend.getIntValue("user_id"));
        assertEquals("Neighbour", friend.getString("comment"));
        // The details list must refresh by itself after the grant, with no reopening of the
        // screen.
        waitFor("the details to show a user", () -> "副用户".equals(text(users.getChildAt(1), R.id.tvUserState)));
    }
}
