/*
 * Stores DeviceScanModel records, keyed by device id, in the shared DatabaseManager handle. It
 * caps the score on the way in. The constructor swallows failures of its setup call, while the
 * other methods pass their exceptions on.
 */
package com.elmetra.qws.dao;

import android.content.Context;

import com.b.a.b_2;
import com.elmetra.qws.dao.db.DeviceScanModel;

public class DeviceScanDao {

    private b_2 database;

    public DeviceScanDao(Context context) {
        database = DatabaseManager.getInstance(context).getDatabase();
        try {
            database.e(DeviceScanModel.class);
        } catch (com.b.a.d.b e) {
            e.printStackTrace();
        }
    }

    public void save(DeviceScanModel model) throws com.b.a.d.b {
        // Mutates the caller's model so the score is at most 100. There is no lower bound. For
        // example, 130 becomes 100, while 87 and -5 are left unchanged.
        model.score = model.score <= 100 ? model.score : 100;
        database.a(model);
    }

    public void delete(String devId) throws com.b.a.d.b {
        database.a(DeviceScanModel.class, devId);
    }

    public DeviceScanModel find(String devId) throws com.b.a.d.b {
        return database.b(DeviceScanModel.class, devId);
    }

}
