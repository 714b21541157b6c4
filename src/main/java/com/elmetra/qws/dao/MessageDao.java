/*
 * Stores and queries MessageModel records in the shared DatabaseManager handle. Type lookups and
 * unread counts are scoped to the signed-in user's id from UserInfoStorage. When no user info is
 * stored, findByType returns null and both count methods return 0 without querying. The
 * constructor swallows failures of its setup call, while the other methods pass their exceptions
 * on.
 */
package com.elmetra.qws.dao;

import android.content.Context;

import com.b.a.b_2;
import com.b.a.c.c.f;
import com.b.a.c.c.i;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.MessageModel;
import com.elmetra.qws.model.login.UserInfoModel;

import java.util.List;

public class MessageDao {
    private b_2 database;

    public MessageDao(Context context) {

        database = DatabaseManager.getInstance(context).getDatabase();
        try {
            database.e(MessageModel.class);
        } catch (com.b.a.d.b e) {
            e.printStackTrace();
        }
    }

    public void save(MessageModel model) throws com.b.a.d.b {
        database.a(model);
    }

    public void update(MessageModel model) throws com.b.a.d.b {
        database.e(model);
    }

    public void updateAll(List<MessageModel> models) throws com.b.a.d.b {
        database.e(models);
    }

    public void deleteByType(int type) throws com.b.a.d.b {
        database.a(MessageModel.class, i.a("msgtype", "=", type));
    }

    public void deleteAll() throws com.b.a.d.b {
        database.a(MessageModel.class);
    }

    /**
     * Builds one query from three column names: msgtype with the given type, userid with the
     * current user's id, and mcts with true. Callers must handle the null return described below.
     */
    public List<MessageModel> findByType(Context context, int type) throws com.b.a.d.b {
        UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
        if (userInfoModel != null) {
            int userId = userInfoModel.getUser_info().getUser_id();
            return database.b(f.a(MessageModel.class)
                    .a("msgtype", "=", type)
                    .b("userid", "=", userId).a("mcts", true));
        }
        return null;
    }

    /**
     * Sets isread on the caller's own object before writing it, so the in-memory model reads true
     * even if the write then throws.
     */
    public void markRead(MessageModel model) throws com.b.a.d.b {
        model.isread = true;
        database.a(model, new String[0]);
    }

    /**
     * Looks the record up by its msgid column first. When nothing matches, the method returns
     * without writing.
     */
    public void markReadById(String msgId) throws com.b.a.d.b {
        MessageModel model = database.a(f.a(MessageModel.class).a("msgid", "=", msgId));
        if (model != null) {
            model.isread = true;
            database.a(model, new String[0]);
        }
    }

    public int countUnread(Context context) throws com.b.a.d.b {
        // Passes -1, which falls into the combined-type branch of countUnreadByType.
        return countUnreadByType(context, -1);
    }

    public int countUnreadByType(Context context, int type) throws com.b.a.d.b {
        UserInfoModel model = UserInfoStorage.getInstance().getUserInfo();
        if (model == null) return 0;
        int userId =model.getUser_info().getUser_id();
        // Only types 1 and 2 get a query for that single msgtype. Any other value takes the else
        // branch: for example, 2 counts through the first query, while 5 or -1 count through the
        // second. The (int) cast narrows the count the handle returns.
        if(type == 1 || type == 2){
            return (int) database.c(f.a(MessageModel.class)
                    .a("isread", "=", false)
                    .b("userid", "=", userId)
                    .b("msgtype", "=", type));
        }else{
            // any other type counts unread messages of both types 1 and 2
            return (int) database.c(f.a(MessageModel.class)
                    .a("isread", "=", false)
                    .b("userid", "=", userId)
                    .b(i.a("msgtype","=", 1)
                            .c("msgtype","=", 2)));
        }
    }
}
