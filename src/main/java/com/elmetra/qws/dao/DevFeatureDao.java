/*
 * Persists DevFeatureModel values per device id by converting them to DevFeatureDBModel records.
 * These records live in the shared DatabaseManager handle. The constructor swallows failures of
 * its setup call, while save, delete and find pass their exceptions on.
 */
package com.elmetra.qws.dao;

import android.content.Context;

import com.b.a.b_2;
import com.elmetra.qws.dao.db.DevFeatureDBModel;
import com.elmetra.qws.model.DevFeatureModel;

public class DevFeatureDao {

    private b_2 database;

    public DevFeatureDao(Context context) {
        database = DatabaseManager.getInstance(context).getDatabase();
        try {
            database.e(DevFeatureDBModel.class);
        } catch (com.b.a.d.b e) {
            e.printStackTrace();
        }
    }

    public void save(String devId, DevFeatureModel model) throws com.b.a.d.b {
        database.a(new DevFeatureDBModel(devId, model));
    }

    public void delete(String devId) throws com.b.a.d.b {
        database.a(DevFeatureDBModel.class, devId);
    }

    /**
     * Never returns null. A missing record yields a fresh, empty DevFeatureModel, and a found
     * record is converted through getModel, which always builds a new object.
     */
    public DevFeatureModel find(String devId) throws com.b.a.d.b {
        DevFeatureDBModel model = database.b(DevFeatureDBModel.class, devId);
        return model == null ? new DevFeatureModel() : model.getModel();
    }

}
