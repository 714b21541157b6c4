/*
 * Finds or deletes a device detail row by dev_id through LitePal, acting only on the first
 * matching row.
 */
package com.elmetra.qws.litepal.db;

import com.elmetra.qws.litepal.Model.DeviceDetailModel;

import java.util.List;

import org.litepal.crud.DataSupport;

public class DeviceDetailDao {


    public static DeviceDetailModel findDeviceDetail(int deviceId) {
        List<DeviceDetailModel> deviceDetailModels = DataSupport.where("dev_id = ?", String.valueOf(deviceId)).find(DeviceDetailModel.class);
        if (deviceDetailModels != null && deviceDetailModels.size() > 0)
            return deviceDetailModels.get(0);
        else return null;
    }

    /**
     * Runs the same query as findDeviceDetail and deletes just the first match; returns false when
     * nothing matched, and any other rows with that dev_id are kept.
     */
    public static boolean deleteDeviceDetail(int deviceId) {
        List<DeviceDetailModel> deviceDetailModels = DataSupport.where("dev_id = ?", String.valueOf(deviceId)).find(DeviceDetailModel.class);
        if (deviceDetailModels != null && deviceDetailModels.size() > 0){
            DeviceDetailModel deviceDetailModel = deviceDetailModels.get(0);
            deviceDetailModel.delete();
            return true;
        }
        else return false;
    }

}
