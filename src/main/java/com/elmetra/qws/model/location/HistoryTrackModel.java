/*
 * Holds a recorded track as an array of point records plus one summary of the whole trip. The
 * summary getters round distances to one decimal and hand the raw time value to BikeUsageViewModel
 * for display text. Each LocModel supplies marker text and signal icons for a map point. toLatLng
 * converts every point from GPS coordinates through the AMap converter and writes the results back
 * into the same point records. Later readers of lati, longi and ts therefore see the converted,
 * trimmed values.
 */
package com.elmetra.qws.model.location;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.qws.model.viewmodel.BikeUsageViewModel;
import com.elmetra.qws.utils.DecimalUtils;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.submarine.R;

import java.io.Serializable;
import java.util.Date;

public class HistoryTrackModel {
    private static final long serialVersionUID = -8136941708331567120L;
    /**
     * getLastLoc reads the final element of this array, and size and getTs treat a null array as
     * empty.
     */
    public LocModel loc[];
    public SummaryModel summary;

    public static class SummaryModel {
        public String addr_b;
        public String addr_e;
        public double distance;
        public int time;
        public String begin_time;
        public String end_time;
        public int max_speed;
        public double over_speed_dis;

        public String getAddr_b() {
            return addr_b;
        }

        public String getAddr_e() {
            return addr_e;
        }

        /**
         * Rounds through DecimalUtils to one decimal place, so a raw 12.34 is returned as about
         * 12.3.
         */
        public double getDistance() {
            return DecimalUtils.round(distance, 1);
        }

        /**
         * The raw time field is passed to BikeUsageViewModel, which picks both the display number
         * here and the matching unit in getTimeUnit.
         */
        public String getTime() {
            return BikeUsageViewModel.getTime(time);
        }

        public String getTimeUnit() {
            return BikeUsageViewModel.getTimeUnit(time);
        }

        public String getBegin_time() {
            return begin_time;
        }

        public String getEnd_time() {
            return end_time;
        }

        public int getMax_speed() {
            return max_speed;
        }

        public double getOver_speed_dis() {
            return DecimalUtils.round(over_speed_dis, 1);
        }
    }

    /**
     * Adds timestamp, description, signal levels, speed, heading and fault code to the lati/longi
     * pair inherited from PositionModel.
     */
    public static class LocModel extends PositionModel implements Serializable {
        private static final long serialVersionUID = -8136941708331567120L;
        public String desc;
        public String ts;
        public int bssignal;
        public int controllerstatus;
        public float speed;
        public float heading;
        public int gpssvs;
        public String faultcode;

        @JSONField(serialize = false)
        public boolean controllerSuccess() {
            // Only the value -1 counts as a controller failure; any other status, including 0,
            // counts as success.
            return controllerstatus != -1;
        }

        public LocModel() {
        }

        public LocModel(double lati, double longi) {
            this.lati = lati;
            this.longi = longi;
        }

        public LocModel(double lati, double longi, String desc, String ts) {
            this.lati = lati;
            this.longi = longi;
            this.desc = desc;
            this.ts = ts;
        }

        @JSONField(serialize = false)
        public boolean isFault() {
            // True only for the two listed fault codes; a null or any other faultcode gives false.
            return "194".equals(faultcode) || "193".equals(faultcode);
        }

        @JSONField(serialize = false)
        public String getControllerstatus() {
            return String.valueOf(controllerstatus);
        }

        /**
         * Expects ts in yyyy-MM-dd HH:mm:ss form and compares it with today's midnight. A time at
         * or after midnight gives 今天 plus HH:mm. A time within the 24 hours before midnight gives
         * 昨天 plus HH:mm; for example, 08:30 the previous day is 15.5 hours before midnight.
         * Anything older gives MM-dd HH:mm. A parse failure, null ts or short string prints the
         * stack trace and returns an empty string.
         */
        @JSONField(serialize = false)
        public String getWinInfoTitle() {
            try {
                Date date = DateUtils.parseDate(ts, "yyyy-MM-dd HH:mm:ss");
                // Builds today's midnight by formatting the current date and appending 00:00:00,
                // then parsing it back with the same pattern as ts.
                Date currentDate = DateUtils.parseDate(DateUtils.formatNow("yyyy-MM-dd") + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                long dateTime = date.getTime();
                long currentDateTime = currentDate.getTime();
                if (dateTime >= currentDateTime) {
                    return "今天" + ts.substring(11, 16);
                } else if (currentDateTime - dateTime < 1000 * 60 * 60 * 24) {
                    return "昨天" + ts.substring(11, 16);
                } else {
                    // Characters 5 to 15 of yyyy-MM-dd HH:mm:ss are MM-dd HH:mm, so the year is
                    // dropped for older points.
                    return ts.substring(5, 16);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @JSONField(serialize = false)
        public String getWinInfoSnippet() {
            return desc;
        }

        @Override
        public String toString() {
            // Longitude comes before latitude here, the reverse of the constructor argument order.
            return longi + " " + lati + " " + ts + " " + desc;
        }

        @JSONField(serialize = false)
        public int getGpsSignalImg() {
            // Values 0 to 5 each pick their own GPS icon; any other count, such as 9 or -1, falls
            // back to the level-0 icon.
            switch (gpssvs) {
                case 0:
                    return R.drawable.ic_gps_0;
                case 1:
                    return R.drawable.ic_gps_1;
                case 2:
                    return R.drawable.ic_gps_2;
                case 3:
                    return R.drawable.ic_gps_3;
                case 4:
                    return R.drawable.ic_gps_4;
                case 5:
                    return R.drawable.ic_gps_5;
            }
            return R.drawable.ic_gps_0;
        }

        @JSONField(serialize = false)
        public int getGsmSignalImg() {
            // Same mapping as getGpsSignalImg, applied to bssignal: 0 to 5 select an icon, and
            // anything else shows level 0.
            switch (bssignal) {
                case 0:
                    return R.drawable.ic_gsm_0;
                case 1:
                    return R.drawable.ic_gsm_1;
                case 2:
                    return R.drawable.ic_gsm_2;
                case 3:
                    return R.drawable.ic_gsm_3;
                case 4:
                    return R.drawable.ic_gsm_4;
                case 5:
                    return R.drawable.ic_gsm_5;
            }
            return R.drawable.ic_gsm_0;
        }
    }

    @JSONField(serialize = false)
    public int size() {
        // A track with no loc array reports zero points, so toLatLng then returns an empty array.
        if (loc == null) {
            return 0;
        }
        return loc.length;
    }

    @JSONField(serialize = false)
    public LatLng[] toLatLng(Context context) {
        int size = size();
        LatLng[] latLngs = new LatLng[size];
        // One converter is reused for every point; coord sets the next input before each convert
        // call.
        CoordinateConverter converter = new CoordinateConverter(context)
                .from(CoordinateConverter.CoordType.GPS);
        for (int i = 0; i < size; i++) {
            converter.coord(new LatLng(loc[i].lati, loc[i].longi));
            LatLng desLatLang = converter.convert();
            latLngs[i] = desLatLang;

            loc[i].lati = desLatLang.latitude;
            loc[i].longi = desLatLang.longitude;
            loc[i].ts = loc[i].ts.substring(0, 19);
        }
        return latLngs;
    }

    @JSONField(serialize = false)
    public String getTs(int i) {
        // Returns an empty string only when loc is null; an index outside the array still throws.
        return loc != null ? loc[i].ts : "";
    }

    public LocModel getLastLoc() {
        // There is no guard here: a null loc throws NullPointerException, and an empty array
        // throws ArrayIndexOutOfBoundsException.
        return loc[loc.length - 1];
    }
}
