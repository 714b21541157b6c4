/*
 * Static helpers that compare the server's bike and device lists with the rows LitePal holds.
 * removeStaleDevices deletes stored device rows that the server no longer lists for a bike, then
 * calls BikeDetailDao.resetDevOrder for that bike. allDevicesPresent compares an online count with
 * the length of a device array.
 */
package com.elmetra.qws.litepal;

import com.elmetra.qws.litepal.Model.BikeDetailModel;
import com.elmetra.qws.litepal.Model.DeviceDetailModel;
import com.elmetra.qws.litepal.db.BikeDetailDao;
import com.elmetra.qws.litepal.db.DeviceDetailDao;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikesInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;

import java.util.List;

/**
 * BikeDetailModel辅助类 抽象封装一些需要设计到的操作
 */
public class BikeDetailHelper {

    /**
     * Returns true only on exact equality, so 2 online out of 3 devices gives false. devices must
     * not be null.
     */
    public static boolean allDevicesPresent(int devicesOnline, DeviceInfoModel[] devices) {
        if (devicesOnline == devices.length) {
            return true;
        }
        return false;
    }

    public static void removeStaleDevices(BikesInfoModel bikesInfo) {
        for (int i = 0; i < bikesInfo.bikes.length; i++) {
            BikeInfoModel mBike = bikesInfo.bikes[i];
            // Bikes with no stored detail row are skipped. Only stored devices are checked against
            // the server list, never the reverse. Example: stored 5, 7 and 9 with 5 and 9 listed
            // deletes 7 and resets the order once. The cached device list keeps its size while
            // rows are deleted.
            BikeDetailModel mBikeDetailModel = BikeDetailDao.findBikeDetail(mBike.bike_id);
            if (mBikeDetailModel == null)
                continue;
            List<DeviceDetailModel> models = mBikeDetailModel.getDeviceDetailModels();
            for (int j = 0; j < models.size(); j++) {
                int dev_id = models.get(j).getDev_id();
                boolean disconnect = true;
                DeviceInfoModel[] devs = mBike.devices;
                for (int k = 0; k < devs.length; k++) {
                    if (devs[k].device_id == dev_id) {
                        disconnect = false;
                        break;
                    }
                }
                if (disconnect) {
                    DeviceDetailDao.deleteDeviceDetail(dev_id);
                    BikeDetailDao.resetDevOrder(mBike.bike_id);
                }

            }
        }
    }
}
