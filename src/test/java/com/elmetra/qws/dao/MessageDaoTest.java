/*
 * Saves messages through `MessageDao`, resets the process-wide database state, and reads them
 * back, checking order, read flags and unread counts. A second test builds a version 4 table by
 * hand and checks that opening it through the DAO keeps the old row and accepts rows with the
 * newer columns. `newProcess` runs before `fixture.start` and after `fixture.stop`, so no open
 * handle crosses a test boundary.
 */
package com.elmetra.qws.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.b.a.b_2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.MessageModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Messages kept in the "qws" database are found again after the app's process starts anew. */
@RunWith(RobolectricTestRunner.class)
public class MessageDaoTest {
    /**
     * The table is named after the model class, so the hand-built version 4 table must use this
     * exact name for the DAO to find and upgrade it.
     */
    private static final String TABLE = "com_elmetra_qws_model_MessageModel";
    private final ServerFixture fixture = new ServerFixture();
    /**
     * Every saved message is tagged with the logged-in user's id, and the lookups then read under
     * that user.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        // This runs before `fixture.start`, so no database handle from an earlier test is still
        // cached when the login writes.
        newProcess();
        fixture.start();
        fixture.server.addUser("13800138041", "rider");
        fixture.login("13800138041", "secret1");
        userId = UserInfoStorage.getInstance().getUserInfo().getUser_info().getUser_id();
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
        newProcess();
    }

    /** Drops the open database and the DatabaseManager, as a new process would not have them. */
    @SuppressWarnings("unchecked")
    private static void newProcess() throws Exception {
        // `DatabaseManager`'s singleton is nulled, and `b_2`'s static `INSTANCES` map is emptied
        // in place, not replaced.
        Field manager = DatabaseManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        Field open = b_2.class.getDeclaredField("INSTANCES");
        open.setAccessible(true);
        ((Map<String, b_2>) open.get(null)).clear();
    }

    private MessageModel message(String msgid, int type, String title) {
        MessageModel m = new MessageModel(title, title + " text");
        m.msgid = msgid;
        m.msgtype = type;
        m.userid = userId;
        // `mcts` is parsed from `msgid`, so a larger id is a newer message; a non-numeric `msgid`
        // would throw `NumberFormatException`.
        m.mcts = Long.parseLong(msgid);
        return m;
    }

    @Test
    public void messagesAreFoundAgainByTypeNewestFirstWithTheirReadState() throws Exception {
        MessageDao dao = new MessageDao(fixture.app);
        dao.save(message("100", MessageModel.TYPE_PERSONAL, "old"));
        dao.save(message("200", MessageModel.TYPE_PERSONAL, "new"));
        dao.save(message("300", MessageModel.TYPE_SYSTEM, "system"));
        // Only message "100" is marked read; "200" and "300" stay unread.
        dao.markReadById("100");
        // Resetting after the writes makes the reads below go through a newly opened database and
        // not through cached state.
        newProcess();

        MessageDao again = new MessageDao(fixture.app);
        List<MessageModel> personal = again.findByType(fixture.app, MessageModel.TYPE_PERSONAL);
        // The system message "300" is left out of the personal list.
        assertEquals(2, personal.size());
        // Newest first: "new" has `mcts` 200 and sorts ahead of "old" with 100.
        assertEquals("new", personal.get(0).mctitle);
        assertFalse(personal.get(0).isread);
        assertTrue(personal.get(1).isread);
        // Of the two personal messages, only "200" is unread.
        assertEquals(1, again.countUnreadByType(fixture.app, MessageModel.TYPE_PERSONAL));
        // Across all types, "200" and "300" are unread, which makes 2.
        assertEquals(2, again.countUnread(fixture.app));
    }

    @Test
    public void messagesOfAVersion4DatabaseAreKeptInTheVersion5Table() throws Exception {
        // version 4 of the table has no device id and no detail link yet
        SQLiteDatabase old = fixture.app.openOrCreateDatabase("qws", Context.MODE_PRIVATE, null);
        // The schema has no `devid` or `mcurl` columns; saving a message that sets both therefore
        // needs the upgrade to have added them.
        old.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, msgid TEXT, userid INTEGER,"
                + " msgtype INTEGER, isread INTEGER, mctitle TEXT, mcdesc TEXT, mcts INTEGER)");
        ContentValues row = new ContentValues();
        row.put("msgid", "100");
        row.put("userid", userId);
        row.put("msgtype", MessageModel.TYPE_PERSONAL);
        row.put("isread", 0);
        row.put("mctitle", "kept");
        row.put("mcts", 100);
        old.insert(TABLE, null, row);
        // Version 4 tells the DAO's helper that an upgrade is due when it next opens the file.
        old.setVersion(4);
        old.close();

        MessageDao dao = new MessageDao(fixture.app);
        MessageModel added = message("200", MessageModel.TYPE_PERSONAL, "added");
        added.devid = "1002";
        added.mcurl = "http://example.invalid/m/200";
        dao.save(added);

        List<MessageModel> personal = dao.findByType(fixture.app, MessageModel.TYPE_PERSONAL);
        assertEquals(2, personal.size());
        // The added message has `mcts` 200, above the old row's 100, so it comes first and shows
        // its device id was stored.
        assertEquals("1002", personal.get(0).devid);
        // The hand-inserted row survived the upgrade.
        assertEquals("kept", personal.get(1).mctitle);
    }
}
