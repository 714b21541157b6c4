package com.elmetra.qws.data;

import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;

/**
 * Security modes of the stored bikes, read from UserInfoStorage: 1-3 levels, 8 lost car, 9 off,
 * -1 custom.
 */
public class ModeStore {

    /**
     * Mode of the main device of the bike whose id is given as text; 0 when the bike or its main
     * device is not stored.
     */
    public int getMode(String devid) {
        if (!BikeInfoModel.isBikeid(devid) || UserInfoStorage.getInstance() == null) {
            return 0;
        }
        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(Integer.parseInt(devid));
        DeviceInfoModel device = bike == null ? null : bike.getMainDevice();
        return device == null ? 0 : device.getSecurity();
    }
}
