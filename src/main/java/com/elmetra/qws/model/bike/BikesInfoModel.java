/*
 * Wraps the array of vehicles for an account and runs lookups over it. It can return a copy as a
 * list, the bound subset, the vehicle with a given bike_id, or whether a given id is bound. Each
 * method handles a null array without failing. The helper methods carry serialize=false, so
 * fastjson writes only bikes.
 */
package com.elmetra.qws.model.bike;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 车辆基本信息
 *
 */
public class BikesInfoModel {

    public BikeInfoModel[] bikes;  //多辆车辆

    @JSONField(serialize = false)
    public int size(){
        return bikes == null ? 0 : bikes.length;
    }

    @JSONField(serialize = false)
    public List<BikeInfoModel> toList(){
        // Always returns a new list, which is empty when bikes is null, so callers can change it
        // without touching the array.
        ArrayList<BikeInfoModel> list = new ArrayList<BikeInfoModel>();
        if (bikes != null) {
            Collections.addAll(list, bikes);
        }
        return list;
    }

    @JSONField(serialize = false)
    public List<BikeInfoModel> getBindedBikes(){
        // Returns null when there are no vehicles, but an empty list when vehicles exist and none
        // is bound. Callers must handle both.
        if(bikes == null || bikes.length == 0){
            return null;
        }

        List<BikeInfoModel> list = new ArrayList<BikeInfoModel>();
        for (BikeInfoModel bike : bikes) {
            if (bike.isBinded()) {
                list.add(bike);
            }
        }

        return list;
    }

    @JSONField(serialize = false)
    public BikeInfoModel getBikeInfo(int bikeId){
        if(bikes != null){
            for (BikeInfoModel bikeInfoModel : bikes) {
                // Returns the first element whose bike_id matches, or null when none does.
                if (bikeInfoModel.bike_id == bikeId) {
                    return bikeInfoModel;
                }
            }
        }

        return null;
    }

    @JSONField(serialize = false)
    public boolean hasBindBike(int bikeId){
        // size() covers the null array before the loop reads bikes.
        if(size() > 0){
            for (BikeInfoModel bike : bikes) {
                if(bike.bike_id == bikeId && bike.isBinded()){
                    return true;
                }
            }
        }

        return false;
    }
}
