/*
 * Models a bike's runtime records as a plain array, for history tracks and map markers. The
 * conversion methods turn each record's GPS coordinates into AMap coordinates with the AMap
 * CoordinateConverter. They write the converted values back into the records, so after one of them
 * the array holds map coordinates, not raw GPS. toLatLngTimes and toLatLng also cut each loc_time
 * to 19 characters. getTimeIndex and getTs then work on those times by plain string comparison.
 */
package com.elmetra.qws.model.location;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.elmetra.qws.model.AlertStatusModel;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.submarine.R;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class CarLocsModel implements Serializable {
    private static final long serialVersionUID = -8136941708331567120L;
    /**
     * Public so the JSON parser fills it directly; may be null, which size() and getTs treat as
     * empty.
     */
    public BikeRuntime[] runtime;

    /**
     * One runtime record. lati and longi are inherited from PositionModel and are overwritten in
     * place by the conversion methods.
     */
    public static class BikeRuntime extends PositionModel implements Serializable {
        private static final long serialVersionUID = -8136941708331567120L;
        public int bike_id;
        public String loc_desc;
        public String loc_time;
        public int gps_level;
        public int bs_level;
        public int acc;
        public float batt_vol;
        public float device_batt_vol;
        public float batt_soc;
        public float expected_distance;
        public int controller_status;
        public String fault_code;
        public int gps_conn_mode;
        public AlertStatusModel alertor_status;
        public DeviceRuntime[] device_runtimes;
        public String theft_insurance;
        public String detection_begin_date;

        public BikeRuntime() {
        }

        /**
         * Leaves every field other than the coordinates, or the coordinates and text, at its
         * default.
         */
        public BikeRuntime(double lati, double longi) {
            this.lati = lati;
            this.longi = longi;
        }

        public BikeRuntime(double lati, double longi, String desc, String time) {
            this.lati = lati;
            this.longi = longi;
            this.loc_desc = desc;
            this.loc_time = time;
        }
        public boolean isAccOpened() {
            return acc == 1;
        }

        public boolean isDetectionProcess() {
            return "3".equals(this.theft_insurance);
        }

        public boolean isClaimsProcess() {
            return "4".equals(this.theft_insurance);
        }

        public boolean isHavePay() {
            return "5".equals(this.theft_insurance);
        }

        /**
         * Only the value -1 counts as a failed controller read.
         */
        @JSONField(serialize = false)
        public boolean controllerSuccess() {
            return controller_status != -1;
        }

        @JSONField(serialize = false)
        public boolean isFault() {
            // Matches exactly one of the two literal fault codes; null or any other code gives
            // false.
            return "194".equals(this.fault_code) || "193".equals(this.fault_code);
        }

        @JSONField(serialize = false)
        public String getControllerstatus() {
            return String.valueOf(this.controller_status);
        }

        /**
         * loc_time must follow yyyy-MM-dd HH:mm:ss. It reads as today plus HH:mm, yesterday plus
         * HH:mm within 24 hours before today's midnight, or MM-dd HH:mm otherwise, and gives an
         * empty string on any exception.
         */
        @JSONField(serialize = false)
        public String getWinInfoTitle() {
            try {
                Date loc = DateUtils.parseDate(loc_time, "yyyy-MM-dd HH:mm:ss");
                Date today = DateUtils.parseDate(DateUtils.formatNow("yyyy-MM-dd") + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                long locTime = loc.getTime();
                long todayTime = today.getTime();

                if(locTime >= todayTime){
                    return "今天" + loc_time.substring(11, 16);
                }

                if(todayTime - locTime < 24*60*60*1000L){
                    return "昨天" + loc_time.substring(11, 16);
                }

                return loc_time.substring(5, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @JSONField(serialize = false)
        public String getWinInfoSnippet() {
            return loc_desc;
        }


        @Override
        public String toString() {
            return this.longi + " " + this.lati + " " + this.loc_time + " " + this.loc_desc;
        }

        @JSONField(serialize = false)
        public int getGpsSignalImg() {
            switch (gps_level) {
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
                default:
                    return R.drawable.ic_gps_0;
            }
        }

        @JSONField(serialize = false)
        public int getGsmSignalImg() {
            switch (bs_level) {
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
                default:
                    return R.drawable.ic_gsm_0;
            }
        }

    }

    private static class DeviceRuntime implements Serializable {
        public int device_id;
        public float longi;
        public float lati;
        public String loc_desc;
        public String loc_time;
        public int gps_level;
        public int bs_level;
        public int acc;
        public float batt_vol;
        public float device_batt_vol;
    }

    /**
     * Zero for a null array.
     */
    @JSONField(serialize = false)
    public int size() {
        if (runtime == null) {
            return 0;
        }
        return runtime.length;
    }

    /**
     * Returns a two-slot array: slot 0 holds the converted LatLng values and slot 1 holds the
     * parsed Date values, both in record order. An empty or null runtime gives two empty arrays.
     */
    @JSONField(serialize = false)
    public Object[][] toLatLngTimes(Context context) {
        Object[][] result = new Object[2][];
        int size = size();
        LatLng[] latLngs = new LatLng[size];
        Date[] times = new Date[size];
        // One converter is reused for every point; coord() sets its input before each convert().
        CoordinateConverter converter = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS);
        for (int i = 0; i < size; i++) {
            converter.coord(new LatLng(runtime[i].lati, runtime[i].longi));
            latLngs[i] = converter.convert();
            // Writing the result back means a second call would treat already converted values as
            // GPS input.
            runtime[i].lati = latLngs[i].latitude;
            runtime[i].longi = latLngs[i].longitude;
            // Keeps yyyy-MM-dd HH:mm:ss and drops anything after it. Every loc_time must be
            // non-null and at least 19 characters long, or this throws.
            runtime[i].loc_time = runtime[i].loc_time.substring(0, 19);
            try {
                times[i] = DateUtils.parseDate(runtime[i].loc_time, "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
            }
        }
        result[0] = latLngs;
        result[1] = times;
        return result;
    }

    /**
     * Same conversion and time trimming as toLatLngTimes, without parsing dates.
     */
    @JSONField(serialize = false)
    public LatLng[] toLatLng(Context context) {
        int size = size();
        LatLng[] latLngs = new LatLng[size];
        CoordinateConverter converter = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS);
        for (int i = 0; i < size; i++) {
            converter.coord(new LatLng(runtime[i].lati, runtime[i].longi));
            latLngs[i] = converter.convert();
            runtime[i].lati = latLngs[i].latitude;
            runtime[i].longi = latLngs[i].longitude;
            runtime[i].loc_time = runtime[i].loc_time.substring(0, 19);
        }
        return latLngs;
    }

    /**
     * Expects loc_time values sorted ascending in the fixed yyyy-MM-dd HH:mm:ss format, so string
     * order matches time order. For times 10:00, 10:05 and 10:10 with a checkTime of 10:07, index
     * 0 fails both tests, and index 1 is before checkTime while its successor is after, so it
     * returns 1. A checkTime at or before the first record gives 0, one after every record gives
     * the last index, and a null or empty array gives -1.
     */
    @JSONField(serialize = false)
    public int getTimeIndex(String checkTime) {
        if (runtime != null)
            for (int i = 0; i < runtime.length; i++) {
                int compareResult = runtime[i].loc_time.compareTo(checkTime);
                // The last-index test runs first, so the look-ahead below never reads past the
                // end.
                if (compareResult >= 0 || i == runtime.length - 1) {
                    return i;
                }
                if (i < runtime.length && compareResult < 0 && runtime[i + 1].loc_time.compareTo(checkTime) > 0) {
                    return i;
                }
            }
        return -1;
    }

    /**
     * Gives the stored loc_time at i, trimmed only if a conversion method ran first; i must be in
     * range.
     */
    @JSONField(serialize = false)
    public String getTs(int i) {
        if (runtime != null)
            return runtime[i].loc_time;
        return "";
    }

    /**
     * Converts every record's coordinates in place, like toLatLng, but leaves loc_time untouched
     * and returns nothing.
     */
    @JSONField(serialize = false)
    public void toAmapLocModel(Context context) {
        int size = size();
        CoordinateConverter converter = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS);
        for (int i = 0; i < size; i++) {
            converter.coord(new LatLng(runtime[i].lati, runtime[i].longi));
            LatLng latLng = converter.convert();
            runtime[i].lati = latLng.latitude;
            runtime[i].longi = latLng.longitude;
        }
    }

}
