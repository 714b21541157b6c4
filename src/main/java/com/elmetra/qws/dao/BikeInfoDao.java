/*
 * Wraps the shared database handle from DatabaseManager for BikeInfoModel records. The constructor
 * makes one setup call with BikeInfoModel.class and prints and swallows any com.b.a.d.b failure,
 * so building the DAO does not fail for that reason. Every other method lets that exception reach
 * the caller.
 */
package com.elmetra.qws.dao;

import android.content.Context;

import com.b.a.b_2;
import com.b.a.c.c.i;
import com.elmetra.qws.model.bike.BikeInfoModel;

import java.util.List;

public class BikeInfoDao {

    private b_2 database;

    public BikeInfoDao(Context context) {
        database = DatabaseManager.getInstance(context).getDatabase();
        try {
            database.e(BikeInfoModel.class);
        } catch (com.b.a.d.b e) {
            e.printStackTrace();
        }
    }

    public void save(BikeInfoModel model) throws com.b.a.d.b {
        database.a(model);
    }

    public void saveAll(List<BikeInfoModel> models) throws com.b.a.d.b {
        // The cast to Object makes Java choose the overload whose parameter accepts Object.
        // replaceAll passes the same List without the cast, so the two methods can reach different
        // handle methods.
        database.a((Object) models);
    }

    public void replaceAll(List<BikeInfoModel> models) throws com.b.a.d.b {
        // clearAll runs first. If the write on the next line throws, nothing undoes what clearAll
        // did.
        clearAll();
        database.a(models);
    }

    public BikeInfoModel findById(int bikeId) throws com.b.a.d.b {
        return database.b(BikeInfoModel.class, bikeId);
    }

    public List<BikeInfoModel> findAll() throws com.b.a.d.b {
        return database.c(BikeInfoModel.class);
    }
    /**
     * Makes exactly the same call as findAll, so the two methods are interchangeable.
     */
    public List<BikeInfoModel>listAll()throws com.b.a.d.b{
        return database.c(BikeInfoModel.class);
    }

    public void clearAll() throws com.b.a.d.b {
        database.a(BikeInfoModel.class, i.a());
    }

}
