/*
 * Reads a bike's stored detail row through LitePal to answer insurance, acc and battery questions,
 * and computes map bounds and centres from either the bike's devices or a list of map markers. The
 * bounds methods return a two-element array with the southwest corner first and the northeast
 * corner second, and the centre methods average those two corners. Every bike-based method except
 * findBikeDetail uses that method's result directly, so callers must make sure a row exists for
 * the bike id.
 */
package com.elmetra.qws.litepal.db;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.elmetra.qws.litepal.Model.BikeDetailModel;
import com.elmetra.qws.litepal.Model.DeviceDetailModel;

import java.util.List;

import org.litepal.crud.DataSupport;

public class BikeDetailDao {


    /**
     * Returns the first row with a matching bike_id, or null if none exists.
     */
    public static BikeDetailModel findBikeDetail(int bikeId) {
        List<BikeDetailModel> bikeDetailModels = DataSupport.where("bike_id = ?", String.valueOf(bikeId)).find(BikeDetailModel.class);
        if (bikeDetailModels != null && bikeDetailModels.size() > 0)
            return bikeDetailModels.get(0);
        else return null;
    }


    /**
     * theft_insurance is stored as text, so the code is compared as a string; a null value gives
     * false.
     */
    public static boolean isTheftInsurance3(int bikeId) {
        String theftInsurance = findBikeDetail(bikeId).getTheft_insurance();
        return "3".equals(theftInsurance);
    }

    public static boolean isTheftInsurance4(int bikeId) {
        String theftInsurance = findBikeDetail(bikeId).getTheft_insurance();
        return "4".equals(theftInsurance);
    }

    public static boolean isTheftInsurance5(int bikeId) {
        String theftInsurance = findBikeDetail(bikeId).getTheft_insurance();
        return "5".equals(theftInsurance);
    }

    public static boolean isAccOn(int bikeId) {
        // acc is stored as text and parsed here, so a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(findBikeDetail(bikeId).getAcc()) == 1;
    }

    public static String getBatterySocError(int bikeId) {
        BikeDetailModel bikeDetailModel = findBikeDetail(bikeId);
        double batt_soc = bikeDetailModel.getBatt_soc();
        // -1 and -2 are sentinel values with their own messages; any other reading, including 0,
        // returns null.
        if (batt_soc == -1) {
            return "未检测到电瓶";
        } else if (batt_soc == -2) {
            return "电量无法计算";
        } else {
            return null;
        }
    }

    public static boolean isBatteryCalcFailed(int bikeId) {
        BikeDetailModel bikeDetailModel = findBikeDetail(bikeId);
        float batt_soc = bikeDetailModel.getBatt_soc();
        if (batt_soc == -2) {
            return true;
        } else {
            return false;
        }
    }

    public static LatLng[] getDeviceBounds(int bikeId) {
        List<DeviceDetailModel> deviceDetailModels = findBikeDetail(bikeId).getDeviceDetailModels();
        DeviceDetailModel deviceDetailModel = null;
        // Seeds the bounds with the first device whose locType is not 3; devices with locType 3
        // are left out of the bounds entirely, and null is returned when no device qualifies,
        // including for an empty list.
        for (int i = 0; i < deviceDetailModels.size(); i++) {
            DeviceDetailModel d = deviceDetailModels.get(i);
            if (d.getLocType() != 3) {
                deviceDetailModel = d;
                break;
            }

        }
        if (deviceDetailModel != null) {
            double minF = deviceDetailModel.getLongtitude();
            double maxF = deviceDetailModel.getLongtitude();
            double minx = deviceDetailModel.getLatitude();
            double maxx = deviceDetailModel.getLatitude();

            // Starting at index 1 is enough because index 0 is either the seed or excluded; the
            // seed itself may be visited again, which leaves the minima and maxima unchanged.
            for (int i = 1; i < deviceDetailModels.size(); i++) {
                DeviceDetailModel d = deviceDetailModels.get(i);
                if (d.getLocType() != 3) {
                    double lg = d.getLongtitude();
                    double lt = d.getLatitude();
                    if (lg < minF) {
                        minF = lg;
                    }
                    if (lg > maxF) {
                        maxF = lg;
                    }
                    if (lt < minx) {
                        minx = lt;
                    }
                    if (lt > maxx) {
                        maxx = lt;
                    }
                }

            }
            // Example: devices at latitude/longitude (30.1, 120.2) and (30.3, 120.0) give
            // southwest (30.1, 120.0) and northeast (30.3, 120.2).
            return new LatLng[]{
                    new LatLng(minx, minF),
                    new LatLng(maxx, maxF)
            };
        } else return null;
    }

    public static LatLng getDeviceCenter(int bikeId) {
        LatLng[] latLngBounds = getDeviceBounds(bikeId);
        if (latLngBounds == null)
            return null;
        LatLng sw = latLngBounds[0], ne = latLngBounds[1];
        // Continuing the example, the centre is (30.2, 120.1), the plain average of the two
        // corners.
        return new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
    }

    /**
     * Uses the same bounding logic as getDeviceBounds, but only visible markers count; returns
     * null when no marker is visible or the list is empty.
     */
    public static LatLng[] getMarkerBounds(List<Marker> markerList) {
        Marker marker = null;
        for (Marker m : markerList) {
            if (m.isVisible()) {
                marker = m;
                break;
            }

        }
        if (marker != null) {
            LatLng preLat = marker.getPosition();
            double minF = preLat.longitude;
            double maxF = preLat.longitude;
            double minx = preLat.latitude;
            double maxx = preLat.latitude;

            for (int i = 1; i < markerList.size(); i++) {
                Marker m = markerList.get(i);
                if (m.isVisible()) {
                    LatLng latLng = m.getPosition();
                    double lg = latLng.longitude;
                    double lt = latLng.latitude;
                    if (lg < minF) {
                        minF = lg;
                    }
                    if (lg > maxF) {
                        maxF = lg;
                    }
                    if (lt < minx) {
                        minx = lt;
                    }
                    if (lt > maxx) {
                        maxx = lt;
                    }
                }

            }
            return new LatLng[]{
                    new LatLng(minx, minF),
                    new LatLng(maxx, maxF)
            };
        } else return null;
    }

    public static LatLng getMarkerCenter(List<Marker> markerList) {
        LatLng[] latLngBounds = getMarkerBounds(markerList);
        if (latLngBounds == null)
            return null;
        LatLng sw = latLngBounds[0], ne = latLngBounds[1];
        return new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
    }

    /**
     * Rewrites dev_order as each device's position in the list, 0 to n-1, saving each row
     * separately.
     */
    public static void resetDevOrder(int bikeId) {
        List<DeviceDetailModel> deviceDetailModels = findBikeDetail(bikeId).getDeviceDetailModels();
        for (int i = 0; i < deviceDetailModels.size(); i++) {
            DeviceDetailModel d = deviceDetailModels.get(i);
            d.setDev_order(i);
            d.save();
        }
    }

}
