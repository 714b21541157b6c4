/*
 * Holds one process-wide database handle, named "qws" and configured with 5, that every DAO here
 * fetches through getInstance(context).getDatabase(). The handle is built once in the private
 * constructor together with an upgrade callback. For an old version of 4 or lower, that callback
 * reads the message records, recreates their table and writes them back.
 */
package com.elmetra.qws.dao;

import android.content.Context;

import com.b.a.b_2;
import com.elmetra.qws.model.MessageModel;

import java.util.List;

public class DatabaseManager {

    /**
     * volatile makes a fully built instance visible to threads that pass the unlocked null check.
     */
    private static volatile DatabaseManager instance;

    /**
     * Uses double-checked locking so only one DatabaseManager is ever created. Only the Context of
     * the very first call is used, and later contexts are ignored.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseManager.class){
                if (instance == null) {
                    instance = new DatabaseManager(context);
                }
            }
        }
        return instance;
    }

    private b_2 database;

    private DatabaseManager(Context context) {
        b_2.a daoConfig = new b_2.a(context);
        daoConfig.a("qws");
        daoConfig.a(5);

        daoConfig.a(new b_2.b() {

            @Override
            public void a(b_2 database, int oldVersion, int newVersion) {
                // The check is on oldVersion only, so a database at any version from 1 to 4 is
                // rebuilt in this single step, and newVersion is not consulted.
                if (oldVersion <= 4) {
                    // rebuild the message table for v5
                    try {
                        // keep existing messages
                        List<MessageModel> messageModels = database.c(MessageModel.class);
                        // delete the old table
                        database.g(MessageModel.class);
                        // create new table
                        database.e(MessageModel.class);
                        // save messages to new table
                        database.c(messageModels);
                    } catch (com.b.a.d.b e) {
                        // An exception here is printed and dropped, so the upgrade itself does not
                        // fail.
                        e.printStackTrace();
                    }
                }
            }

        });// 设置数据库版本更新监听

        database = b_2.a(daoConfig);
    }

    public b_2 getDatabase() {
        return database;
    }
}
