/*
 * Keeps one in-memory BikeDetailModel per bike id in a static SparseArray that the whole process
 * shares, and rebuilds it from each runtime snapshot in updateBikeDetail. That method turns raw
 * battery, range and acc values into display text. It then sorts each device's position into a
 * converted GPS fix, a base-station fix or no fix, and fills the device models with coordinates
 * and info-window text. Existing bike and device models are looked up first and updated in place,
 * so flags set through setDeviceVisible and setDeviceVisibility stay on the same objects between
 * updates. getBounds and getCenter read the cached devices back to frame the located ones.
 */
package com.elmetra.qws.contacts;

import android.content.Context;
import android.util.SparseArray;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.location.BikeDetailModel;
import com.elmetra.qws.model.location.CarLocalV2Model;

import java.util.ArrayList;
import java.util.List;

public class BikeDetailCache {
    /**
     * Keyed by bike id; entries are added by updateBikeDetail and dropped by removeBike.
     */
    public static SparseArray<BikeDetailModel> bikeDetails = new SparseArray<>();

    public static void updateBikeDetail(Context context,
                                        CarLocalV2Model.RuntimeBean runtime,
                                        DeviceInfoModel[] devNickNames) {
        List<CarLocalV2Model.RuntimeBean.DeviceRuntimesBean> deviceList =
                runtime.getDevice_runtimes();

        // Reusing the cached model keeps device state from earlier updates; a newly created one is
        // only stored in the cache at the end of the method.
        BikeDetailModel bikeDetail = bikeDetails.get(runtime.getBike_id());
        if (null == bikeDetail) {
            bikeDetail = new BikeDetailModel();
        }

        // The value is multiplied by 100 and truncated, e.g. 0.856 gives 85.6 and then "85";
        // exactly 0 gives "0" and any negative value the placeholder "--".
        double battery = runtime.getBatt_soc();
        if (battery > 0) {
            bikeDetail.setBattMsg(String.valueOf((int) (float) (battery * 100)));
        } else if (battery == 0) {
            bikeDetail.setBattMsg("0");
        } else {
            bikeDetail.setBattMsg("--");
        }

        String canDrive = "";
        // -1 shows "--"; values below 10 keep their fraction, e.g. 3.5 gives "3.5", while 10 and
        // above are truncated, e.g. 12.7 gives "12".
        float expectedDistance = runtime.getExpectedDistance();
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

        // Zero acc gives the off label, any other value the on label.
        bikeDetail.setAcc(runtime.getAcc() == 0 ? "已关闭" : "已打开");

        bikeDetail.setDevNum(deviceList.size());

        // The converter maps raw GPS (WGS-84) coordinates into the map's coordinate system; one
        // instance serves every device, with coord() setting the input before each convert().
        CoordinateConverter converter = new CoordinateConverter(context).
                from(CoordinateConverter.CoordType.GPS);
        List<BikeDetailModel.DeviceDetailModel> deviceDetailModelList = new ArrayList<>();
        for (int i = 0; i < deviceList.size(); i++) {
            CarLocalV2Model.RuntimeBean.DeviceRuntimesBean deviceBean = deviceList.get(i);

            // Looking up by device id reuses the existing model so its visible flag carries over;
            // a missing one is created as an inner instance bound to this bikeDetail.
            BikeDetailModel.DeviceDetailModel deviceDetailModel =
                    bikeDetail.getDeviceDetailModel(deviceBean.getDevice_id());

            if (null == deviceDetailModel) {
                deviceDetailModel = bikeDetail.new DeviceDetailModel();
            }
            // True when the device had no fix on the previous update (locType 3); on leaving that
            // state both visibility and visible are switched back on.
            boolean bigChanged = deviceDetailModel.getLocType() ==
                    3;
            LatLng devLatLng;
            int locType;
            // A (0,0) GPS reading counts as no GPS fix and the base-station position is tried; if
            // that is (0,0) too the device gets locType 3 at (0,0). Base-station coordinates are
            // used as given, and only GPS ones go through the converter.
            if (deviceBean.getLati() == 0 && deviceBean.getLongi() == 0) {
                if (deviceBean.getBs_longi() == 0 && deviceBean.getBs_lati() == 0) {
                    locType = 3;
                    devLatLng = new LatLng(0, 0);
                    if (bigChanged)
                        deviceDetailModel.setVisibility(false);
                } else {
                    locType = 2;
                    devLatLng = new LatLng(deviceBean.getBs_lati(),
                            deviceBean.getBs_longi());
                    if (bigChanged) {
                        deviceDetailModel.setVisibility(true);
                        deviceDetailModel.setVisible(true);
                    }
                }
            } else {
                locType = 1;
                converter.coord(new LatLng(deviceBean.getLati(),
                        deviceBean.getLongi()));
                devLatLng = converter.convert();
                if (bigChanged) {
                    deviceDetailModel.setVisibility(true);
                    deviceDetailModel.setVisible(true);
                }
            }

            String winInfoSnippet;
            String winInfoTitle;
            // Info-window text comes from whichever source produced the position; locType 3 leaves
            // both strings empty.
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

            // Nicknames are matched to devices by index i, so the array is expected in deviceList
            // order and at least as long.
            if (null != devNickNames) {
                deviceDetailModel.setName(devNickNames[i].name);
            }
            // Visibility is recomputed from the fix type on every update, so a value set through
            // setDeviceVisibility holds only until the next call.
            if (locType == 3) deviceDetailModel.setVisibility(false);
            else deviceDetailModel.setVisibility(true);
            deviceDetailModel.setLocType(locType);
            deviceDetailModel.setDevLatLng(devLatLng);
            deviceDetailModel.setWinInfoSnippet(winInfoSnippet);
            deviceDetailModel.setWinInfoTitle(winInfoTitle);
            deviceDetailModel.setDevId(deviceBean.getDevice_id());
            // Skips a model the new list already holds, as judged by the model's equals.
            if (!deviceDetailModelList.contains(deviceDetailModel))
                deviceDetailModelList.add(deviceDetailModel);
        }
        // The list is rebuilt on each call, so it holds only the devices in this runtime, in
        // deviceList order.
        bikeDetail.setDeviceDetailModelList(deviceDetailModelList);

        // SparseArray.indexOfValue compares by reference, so only a model created in this call is
        // put into the cache.
        if (bikeDetails.indexOfValue(bikeDetail) == -1) {
            bikeDetails.put(runtime.getBike_id(), bikeDetail);
        }
    }

    private static void removeStaleDevices(
            List<CarLocalV2Model.RuntimeBean.DeviceRuntimesBean> deviceList,
            List<BikeDetailModel.DeviceDetailModel> deviceDetailModelList) {
        for (int i = 0; i < deviceDetailModelList.size(); i++) {
            BikeDetailModel.DeviceDetailModel deviceDetailModel =
                    deviceDetailModelList.get(i);
            boolean exists = false;
            for (int j = 0; j < deviceList.size(); j++) {
                CarLocalV2Model.RuntimeBean.DeviceRuntimesBean runtime =
                        deviceList.get(j);
                if (runtime.getDevice_id() == deviceDetailModel.getDevId()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                deviceDetailModelList.remove(deviceDetailModel);
            }
        }
    }

    /**
     * Drops the bike's cached detail; an unknown id changes nothing.
     */
    public static void removeBike(int bikeId) {
        if (bikeDetails.indexOfKey(bikeId) != -1) {
            bikeDetails.remove(bikeId);
        }
    }

    /**
     * Acts only when the bike is cached; the model itself removes the device.
     */
    public static void deleteDevice(int bikeId, int devId) {
        if (bikeDetails.indexOfKey(bikeId) >= 0) {
            bikeDetails.get(bikeId).deleteDevice(devId);
        }
    }

    /**
     * Expects the bike and device to be cached, since the lookups are chained directly.
     * updateBikeDetail changes visible only when a device leaves the no-fix state, so a value set
     * here otherwise lasts across updates.
     */
    public static void setDeviceVisible(int bikeId, int devId, boolean visible) {
        bikeDetails.get(bikeId).getDeviceDetailModel(devId)
                .setVisible(visible);
    }

    public static void setDeviceVisibility(int bikeId, int devId, boolean visibility) {
        bikeDetails.get(bikeId).getDeviceDetailModel(devId)
                .setVisibility(visibility);
    }

    /**
     * Returns the south-west and north-east corners around the devices whose locType is not 3, or
     * null when none has a position. The first located device seeds min and max and the loop
     * widens them, e.g. devices at (30.1, 120.2) and (30.3, 120.0) give (30.1, 120.0) and (30.3,
     * 120.2).
     */
    public LatLng[] getBounds(int bikeId) {
        List<BikeDetailModel.DeviceDetailModel> deviceDetailModelList =
                bikeDetails.get(bikeId).getDeviceDetailModelList();
        BikeDetailModel.DeviceDetailModel fristDev = null;
        for (int i = 0; i < deviceDetailModelList.size(); i++) {
            BikeDetailModel.DeviceDetailModel candidate =
                    deviceDetailModelList.get(i);
            if (candidate.getLocType() != 3) {
                fristDev = candidate;
                break;
            }
        }

        double minLongtitude;
        double maxLongtitude;
        double minLatitude;
        double maxLatitude;

        if (null != fristDev) {
            LatLng devLatLng = fristDev.getDevLatLng();
            minLongtitude = devLatLng.longitude;
            minLatitude = devLatLng.latitude;
            maxLongtitude = devLatLng.longitude;
            maxLatitude = devLatLng.latitude;

            // Starting at 1 passes over index 0, which is either the seed or an unlocated device;
            // meeting the seed again later cannot change the bounds.
            for (int i = 1; i < deviceDetailModelList.size(); i++) {
                BikeDetailModel.DeviceDetailModel deviceDetailModel =
                        deviceDetailModelList.get(i);
                if (deviceDetailModel.getLocType() == 3) {
                    continue;
                }
                devLatLng = deviceDetailModel.getDevLatLng();

                double tempLong = devLatLng.longitude;
                double tempLati = devLatLng.latitude;

                if (tempLong < minLongtitude)
                    minLongtitude = tempLong;
                if (tempLong > maxLongtitude)
                    maxLongtitude = tempLong;
                if (tempLati < minLatitude)
                    minLatitude = tempLati;
                if (tempLati > maxLatitude)
                    maxLatitude = tempLati;
            }
        } else {
            return null;
        }

        return new LatLng[]{new LatLng(minLatitude, minLongtitude),
                new LatLng(maxLatitude, maxLongtitude)};
    }

    /**
     * Midpoint of getBounds, e.g. the box above gives (30.2, 120.1); it expects at least one
     * located device because the bounds array is read directly.
     */
    public LatLng getCenter(int bikeId) {
        LatLng[] bounds = getBounds(bikeId);
        LatLng min = bounds[0];
        LatLng max = bounds[1];

        double centerLong = (max.longitude  + min.longitude) / 2;
        double centerLati = (max.latitude  + min.latitude) / 2;

        return new LatLng(centerLati, centerLong);
    }
}
