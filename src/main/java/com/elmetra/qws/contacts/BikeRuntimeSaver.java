/*
 * Writes a bike runtime snapshot to LitePal models: one bike row, found or created by bike id,
 * then one device row per entry in the runtime's device list. Values get the same formatting as
 * the in-memory cache (battery percent, range text, acc label, fix type), with raw fields such as
 * fault code and controller status stored beside them. The bike row is saved before the device
 * loop. Each device row also records its bike id, its place in the list, the bike's device count
 * and whether it is the bike's main device.
 */
package com.elmetra.qws.contacts;

import android.content.Context;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.litepal.Model.BikeDetailModel;
import com.elmetra.qws.litepal.Model.DeviceDetailModel;
import com.elmetra.qws.litepal.db.BikeDetailDao;
import com.elmetra.qws.litepal.db.DeviceDetailDao;
import com.elmetra.qws.model.location.CarLocalV2Model;

import java.util.List;

public class BikeRuntimeSaver {

    public static void saveBikeAndDevices(Context context, CarLocalV2Model.RuntimeBean biker,
                                          String[] devNickNames) {
        List<CarLocalV2Model.RuntimeBean.DeviceRuntimesBean> deviceList =
                biker.getDevice_runtimes();

        // Nicknames are matched to devices by index, so a count mismatch skips the whole save and
        // nothing is written.
        if (biker.getDevice_runtimes().size() != devNickNames.length) {
            return;
        }

        // An existing row is updated in place, so save() rewrites it rather than adding a second
        // row for the bike.
        BikeDetailModel bikeDetail = BikeDetailDao.findBikeDetail(biker.getBike_id());

        if (null == bikeDetail) {
            bikeDetail = new BikeDetailModel();
        }
        bikeDetail.setBike_id(biker.getBike_id());

        // Same scaling as the cache: 0.5 gives "50", 0 gives "0", negatives give "--".
        double battery = biker.getBatt_soc();
        if (battery > 0) {
            bikeDetail.setBattMsg(String.valueOf((int) (float) (battery * 100)));
        } else if (battery == 0) {
            bikeDetail.setBattMsg("0");
        } else {
            bikeDetail.setBattMsg("--");
        }

        bikeDetail.setCompute(biker.getCompute());

        String canDrive = "";
        float expectedDistance = biker.getExpectedDistance();
        // -1 gives "--", 3.5 gives "3.5", 12.7 gives "12".
        if (expectedDistance == -1) {
            canDrive = "--";
        } else if (expectedDistance == 0) {
            canDrive = "0";
        } else if (expectedDistance < 10) {
            canDrive = String.valueOf(expectedDistance);
        } else if (expectedDistance >= 10) {
            canDrive = String.valueOf((int) expectedDistance);
        }
        bikeDetail.setCanDrive(canDrive);

        // The raw distance is stored alongside the formatted canDrive text.
        bikeDetail.setExpected_distance(biker.getExpected_distance());

        bikeDetail.setAcc(biker.getAcc() == 0 ? "已关闭" : "已打开");

        // Set before the loop, which copies getDevNum into every device row.
        bikeDetail.setDevNum(deviceList.size());

        bikeDetail.setDetection_begin_date(biker.getDetection_begin_date());

        bikeDetail.setFault_code(biker.getFault_code());

        bikeDetail.setTheft_insurance(biker.getTheft_insurance());

        bikeDetail.setBatt_soc(biker.getBatt_soc());

        bikeDetail.setController_status(biker.getController_status());
        bikeDetail.save();


        CoordinateConverter converter = new CoordinateConverter(context).
                from(CoordinateConverter.CoordType.GPS);
        // Needs bike info for this id with a main device in UserInfoStorage, as the chain is read
        // without checks; every device id below is compared with it to set mainDev.
        int mainDevId = UserInfoStorage.getInstance().getBikeInfo(bikeDetail.getBike_id()).getMainDevice().device_id;
        for (int i = 0; i < deviceList.size(); i++) {
            CarLocalV2Model.RuntimeBean.DeviceRuntimesBean deviceBean = deviceList.get(i);

            // The lookup takes only the device id; bike_id is written again below on every save.
            DeviceDetailModel deviceDetailModel =
                    DeviceDetailDao.findDeviceDetail(deviceBean.getDevice_id());

            if (null == deviceDetailModel) {
                deviceDetailModel = new DeviceDetailModel();
            }

            LatLng devLatLng;
            int locType;
            // Same sorting as the cache: a (0,0) GPS reading falls back to the base station, both
            // at (0,0) gives locType 3, and only GPS coordinates are converted.
            if (deviceBean.getLati() == 0 && deviceBean.getLongi() == 0) {
                if (deviceBean.getBs_longi() == 0 && deviceBean.getBs_lati() == 0) {
                    locType = 3;
                    devLatLng = new LatLng(0, 0);
                    deviceDetailModel.setVisibility(false);
                } else {
                    locType = 2;
                    devLatLng = new LatLng(deviceBean.getBs_lati(),
                            deviceBean.getBs_longi());
                    deviceDetailModel.setVisibility(true);
                }
            } else {
                locType = 1;
                converter.coord(new LatLng(deviceBean.getLati(),
                        deviceBean.getLongi()));
                devLatLng = converter.convert();
                deviceDetailModel.setVisibility(true);
            }

            String winInfoSnippet;
            String winInfoTitle;
            switch (locType) {
                case 1:
                    winInfoSnippet = "位置：" + deviceBean.getWinInfoSnippet();
                    winInfoTitle = "定位时间：" + deviceBean.getWinInfoTitle();
                    break;
                case 2:
                    winInfoSnippet = "位置：" + deviceBean.getBs_loc_desc();
                    winInfoTitle = "定位时间：" + deviceBean.getBs_loc_time();
                    break;
                default:
                    winInfoSnippet = "";
                    winInfoTitle = "";
            }

            if (null != devNickNames) {
                deviceDetailModel.setName(devNickNames[i]);
            }
            // Visibility always follows the fix type here; nothing from an earlier row is kept for
            // it.
            if (locType == 3) deviceDetailModel.setVisibility(false);
            else deviceDetailModel.setVisibility(true);
            deviceDetailModel.setLocType(locType);
            // The LatLng is split into two columns; locType 3 rows hold (0,0).
            deviceDetailModel.setLongtitude(devLatLng.longitude);
            deviceDetailModel.setLatitude(devLatLng.latitude);
            deviceDetailModel.setWinInfoSnippet(winInfoSnippet);
            deviceDetailModel.setWinInfoTitle(winInfoTitle);
            deviceDetailModel.setDev_id(deviceBean.getDevice_id());
            deviceDetailModel.setBike_id(biker.getBike_id());
            deviceDetailModel.setLoc_desc(deviceBean.getLoc_desc());
            deviceDetailModel.setLoc_time(deviceBean.getLoc_time());
            deviceDetailModel.setGps_level(deviceBean.getGps_level());
            deviceDetailModel.setBs_level(deviceBean.getBs_level());
            // Records the device's index in this runtime, e.g. the third device gets 2.
            deviceDetailModel.setDev_order(i);
            deviceDetailModel.setBike_dev_num(bikeDetail.getDevNum());
            // Only a device whose id equals the stored main device id is flagged.
            deviceDetailModel.setMainDev(mainDevId == deviceBean.getDevice_id());
            deviceDetailModel.save();
        }
    }
}
