/*
 * Models the JSON runtime status of bikes and their devices, and turns raw status values into text
 * and drawable ids for map info windows and battery and signal widgets. CarLocalV2Model only wraps
 * the list of RuntimeBean entries. Each RuntimeBean holds one bike's position, battery and alarm
 * fields, plus a list of DeviceRuntimesBean entries with each device's own satellite and
 * base-station fixes. The getters marked with JSONField(serialize = false) derive display values
 * from the stored fields on every call, so nothing is cached. Fastjson leaves those getters out
 * when it writes JSON.
 */
package com.elmetra.qws.model.location;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;
import com.amap.api.maps.model.LatLng;
import com.elmetra.qws.model.AlertStatusModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.CoordinateUtils;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.submarine.R;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class CarLocalV2Model {

    /**
     * Runtime entries as received; may be null when the payload has no runtime list.
     */
    private List<RuntimeBean> runtime;

    public List<RuntimeBean> getRuntime() {
        return runtime;
    }

    public void setRuntime(List<RuntimeBean> runtime) {
        this.runtime = runtime;
    }

    /**
     * Reports zero for a null list, so callers can loop without a null check.
     */
    public int size(){
        return runtime == null ? 0 : runtime.size();
    }

    @Override
    public String toString() {
        return "CarLocalV2Model{" +
                "runtime=" + runtime +
                '}';
    }

    /**
     * One bike's runtime snapshot. Raw fields keep the snake_case keys of the payload, and derived
     * display getters are kept out of serialization.
     */
    public static class RuntimeBean {

        private int bike_id;
        private double longi;
        private double lati;
        private String loc_desc;
        private String loc_time;
        private int gps_level;
        private int bs_level;
        /**
         * Compared only against 1 in isAccOpened; any other value reads as closed.
         */
        private int acc;
        private double batt_vol;
        private double device_batt_vol;
        /**
         * Read as a fraction in getSocIcon (0.1 steps up to 1); -1 and -2 are sentinel values
         * handled by getSocErrorInfo and isBatteryNotCompute.
         */
        private float batt_soc;
        /**
         * Raw value; getExpectedDistance gives the display form, with negatives collapsed to -1.
         */
        private float expected_distance;
        private int compute;
        private int controller_status;
        private String fault_code;
        private int gps_conn_mode;
        private AlertStatusModel alertor_status;
        /**
         * String status code compared against the literals "3", "4" and "5" by the is… checks
         * below; null matches none of them.
         */
        private String theft_insurance;
        private String detection_begin_date;
        private List<DeviceRuntimesBean> device_runtimes;

        public RuntimeBean() {
        }

        /**
         * Sets only the battery and distance fields, so every other field keeps its Java default
         * (0 or null).
         */
        public RuntimeBean(float batt_soc, float expected_distance) {
            this.batt_soc = batt_soc;
            this.expected_distance = expected_distance;
        }

        /**
         * Same as the two-argument constructor, but also sets compute.
         */
        public RuntimeBean(float batt_soc, float expected_distance, int compute) {
            this.batt_soc = batt_soc;
            this.expected_distance = expected_distance;
            this.compute = compute;
        }

        public int getBike_id() {
            return bike_id;
        }

        public void setBike_id(int bike_id) {
            this.bike_id = bike_id;
        }

        public double getLongi() {
            return longi;
        }

        public void setLongi(double longi) {
            this.longi = longi;
        }

        public double getLati() {
            return lati;
        }

        public void setLati(double lati) {
            this.lati = lati;
        }

        public String getLoc_desc() {
            return loc_desc;
        }

        public void setLoc_desc(String loc_desc) {
            this.loc_desc = loc_desc;
        }

        public String getLoc_time() {
            return loc_time;
        }

        public void setLoc_time(String loc_time) {
            this.loc_time = loc_time;
        }

        public int getGps_level() {
            return gps_level;
        }

        public void setGps_level(int gps_level) {
            this.gps_level = gps_level;
        }

        public int getBs_level() {
            return bs_level;
        }

        public void setBs_level(int bs_level) {
            this.bs_level = bs_level;
        }

        public int getAcc() {
            return acc;
        }

        public void setAcc(int acc) {
            this.acc = acc;
        }

        public double getBatt_vol() {
            return batt_vol;
        }

        public void setBatt_vol(double batt_vol) {
            this.batt_vol = batt_vol;
        }

        public double getDevice_batt_vol() {
            return device_batt_vol;
        }

        public void setDevice_batt_vol(double device_batt_vol) {
            this.device_batt_vol = device_batt_vol;
        }

        public float getBatt_soc() {
            return batt_soc;
        }

        public void setBatt_soc(float batt_soc) {
            this.batt_soc = batt_soc;
        }

        public float getExpected_distance() {
            return expected_distance;
        }

        public void setExpected_distance(float expected_distance) {
            this.expected_distance = expected_distance;
        }

        public int getController_status() {
            return controller_status;
        }

        public void setController_status(int controller_status) {
            this.controller_status = controller_status;
        }

        public String getFault_code() {
            return fault_code;
        }

        public void setFault_code(String fault_code) {
            this.fault_code = fault_code;
        }

        public int getGps_conn_mode() {
            return gps_conn_mode;
        }

        public void setGps_conn_mode(int gps_conn_mode) {
            this.gps_conn_mode = gps_conn_mode;
        }

        public AlertStatusModel getAlertor_status() {
            return alertor_status;
        }

        public void setAlertor_status(AlertStatusModel alertor_status) {
            this.alertor_status = alertor_status;
        }

        public String getTheft_insurance() {
            return theft_insurance;
        }

        public void setTheft_insurance(String theft_insurance) {
            this.theft_insurance = theft_insurance;
        }

        public String getDetection_begin_date() {
            return detection_begin_date;
        }

        public void setDetection_begin_date(String detection_begin_date) {
            this.detection_begin_date = detection_begin_date;
        }

        public List<DeviceRuntimesBean> getDevice_runtimes() {
            return device_runtimes;
        }

        public void setDevice_runtimes(List<DeviceRuntimesBean> device_runtimes) {
            this.device_runtimes = device_runtimes;
        }

        public int getCompute() {
            return compute;
        }

        public void setCompute(int compute) {
            this.compute = compute;
        }

        /**
         * Marked serialize = false so this derived flag is not written back as a JSON property.
         */
        @JSONField(serialize = false)
        public boolean isDetectionProcess() {
            // Calling equals on the literal keeps a null theft_insurance from throwing; null gives
            // false.
            return "3".equals(this.theft_insurance);
        }

        @JSONField(serialize = false)
        public boolean isClaimsProcess() {
            return "4".equals(this.theft_insurance);
        }

        @JSONField(serialize = false)
        public boolean isHavePay() {
            return "5".equals(this.theft_insurance);
        }

        @JSONField(serialize = false)
        public boolean isAccOpened() {
            return acc == 1;
        }

        /**
         * Builds a relative time label from loc_time, which must follow yyyy-MM-dd HH:mm:ss. A
         * time at or after today's midnight gives 今天 (today) plus HH:mm. A time less than 24 hours
         * before that midnight gives 昨天 (yesterday) plus HH:mm. Anything older gives MM-dd HH:mm.
         */
        @JSONField(serialize = false)
        public String getWinInfoTitle() {
            try {
                Date loc = DateUtils.parseDate(loc_time, "yyyy-MM-dd HH:mm:ss");
                // Today's midnight comes from formatting now as a date and appending 00:00:00,
                // then parsing it back, so the cut-off uses the device's current day.
                Date today = DateUtils.parseDate(DateUtils.formatNow("yyyy-MM-dd") + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                long locTime = loc.getTime();
                long todayTime = today.getTime();

                // A timestamp later than now also lands here and is labelled as today.
                if (locTime >= todayTime) {
                    // Characters 11 to 16 of yyyy-MM-dd HH:mm:ss are the HH:mm part.
                    return "今天" + loc_time.substring(11, 16);
                }

                if (todayTime - locTime < 24 * 60 * 60 * 1000L) {
                    return "昨天" + loc_time.substring(11, 16);
                }

                // Characters 5 to 16 drop the year and seconds, leaving MM-dd HH:mm.
                return loc_time.substring(5, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any exception while parsing or slicing, for example a null or too
            // short loc_time, so the caller gets an empty title instead of a crash.
            return "";
        }

        /**
         * Display range: negative values become -1 and zero stays 0. Values under 10 are cut, not
         * rounded, to one decimal, and 10 or more lose their fraction, so 12.9 gives 12.
         */
        @JSONField(serialize = false)
        public float getExpectedDistance() {
            if (this.expected_distance < 0) {
                return -1;
            } else if (this.expected_distance == 0) {
                return 0;
            } else if (this.expected_distance < 10) {
                // Building the BigDecimal from the float's decimal text keeps short values exact.
                // 2.3f is held in binary as about 2.29999995, which would cut to 2.2, but its text
                // "2.3" cuts to 2.3. A value such as 7.86 cuts to 7.8.
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(this.expected_distance));
                bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_DOWN);
                return bigDecimal.floatValue();
            } else {
                return (int) this.expected_distance;
            }
        }

        @JSONField(serialize = false)
        public String getWinInfoSnippet() {
            return loc_desc;
        }

        /**
         * Finds the device runtime whose device_id equals the bike's main device id, taking the
         * first match in list order. Returns null when there is no runtime list, no main device or
         * no match. bikeInfoModel itself must not be null.
         */
        @JSONField(serialize = false)
        public DeviceRuntimesBean getMainDeviceRuntimesBean(BikeInfoModel bikeInfoModel) {
            if (device_runtimes == null) {
                return null;
            }
            DeviceInfoModel device = bikeInfoModel.getMainDevice();
            if (device == null) {
                return null;
            }
            int mainDeviceId = device.device_id;
            for (DeviceRuntimesBean deviceRuntimesBean : device_runtimes) {
                if (deviceRuntimesBean.device_id == mainDeviceId) {
                    return deviceRuntimesBean;
                }
            }
            return null;
        }

        /**
         * Maps gps_level 0 to 5 to the matching icon; any level outside that range shows the
         * empty-signal icon.
         */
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

        /**
         * Same mapping as the GPS icon, driven by bs_level.
         */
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

        /**
         * Gives a message only for the two sentinel charge values, -1 (未检测到电池, no battery
         * detected) and -2 (电量无法计算, charge cannot be computed). Any other value gives null, which
         * callers can read as "show the normal charge".
         */
        @JSONField(serialize = false)
        public String getSocErrorInfo() {
            if (batt_soc == -1) {
                return "未检测到电池";
            } else if (batt_soc == -2) {
                return "电量无法计算";
            } else {
                return null;
            }
        }

        @JSONField(serialize = false)
        public boolean isBatteryNotCompute() {
            return batt_soc == -2;
        }

        /**
         * Picks one of eleven battery icons by stepping through 0.1 bands, so 0.35 passes the 0.3
         * check and returns ic_battery_4. The sentinels -1 and -2 are not equal to 0 but are below
         * 0.1, so they show ic_battery_1.
         */
        @JSONField(serialize = false)
        public int getSocIcon() {
            // Only an exact 0 gets the empty icon; any small positive charge up to 0.1 gets
            // ic_battery_1.
            if (batt_soc == 0) {
                return R.drawable.ic_battery_0;
            } else if (batt_soc <= 0.1f) {
                return R.drawable.ic_battery_1;
            } else if (batt_soc <= 0.2f) {
                return R.drawable.ic_battery_2;
            } else if (batt_soc <= 0.3f) {
                return R.drawable.ic_battery_3;
            } else if (batt_soc <= 0.4f) {
                return R.drawable.ic_battery_4;
            } else if (batt_soc <= 0.5) {
                return R.drawable.ic_battery_5;
            } else if (batt_soc <= 0.6f) {
                return R.drawable.ic_battery_6;
            } else if (batt_soc <= 0.7) {
                return R.drawable.ic_battery_7;
            } else if (batt_soc <= 0.8f) {
                return R.drawable.ic_battery_8;
            } else if (batt_soc <= 0.9) {
                return R.drawable.ic_battery_9;
            } else {
                return R.drawable.ic_battery_10;
            }
        }

        /**
         * Uses the highlighted card background for a charge from 0 to 0.1 inclusive. The negative
         * sentinels fail the >= 0 test and get the normal background.
         */
        @JSONField(serialize = false)
        public int getSocBgIcon() {
            if (batt_soc <= 0.1f && batt_soc >= 0) {
                return R.drawable.icon_card_heigh;
            } else {
                return R.drawable.icon_card_normal;
            }
        }

        @Override
        public String toString() {
            return "RuntimeBean{" +
                    "bike_id=" + bike_id +
                    ", longi=" + longi +
                    ", lati=" + lati +
                    ", loc_desc='" + loc_desc + '\'' +
                    ", loc_time='" + loc_time + '\'' +
                    ", gps_level=" + gps_level +
                    ", bs_level=" + bs_level +
                    ", acc=" + acc +
                    ", batt_vol=" + batt_vol +
                    ", device_batt_vol=" + device_batt_vol +
                    ", batt_soc=" + batt_soc +
                    ", expected_distance=" + expected_distance +
                    ", controller_status=" + controller_status +
                    ", fault_code='" + fault_code + '\'' +
                    ", gps_conn_mode=" + gps_conn_mode +
                    ", alertor_status=" + alertor_status +
                    ", theft_insurance='" + theft_insurance + '\'' +
                    ", detection_begin_date='" + detection_begin_date + '\'' +
                    ", device_runtimes=" + device_runtimes +
                    '}';
        }

        /**
         * One device's runtime under a bike. It carries a satellite fix (lati, longi, loc_time,
         * loc_desc) and a separate base-station fix (bs_ fields), and the display getters choose
         * between them.
         */
        public static class DeviceRuntimesBean {

            private int device_id;
            private double longi;
            private double lati;
            private String loc_desc;
            private String loc_time;
            private int gps_level;
            private int bs_level;
            private int acc;
            private double batt_vol;
            private double device_batt_vol;
            /**
             * The base-station fix used whenever isGpsSignal is false.
             */
            private double bs_longi;
            private double bs_lati;
            private String bs_loc_desc;
            private String bs_loc_time;

            public void setBs_loc_time(String bs_loc_time) {
                this.bs_loc_time = bs_loc_time;
            }

            public double getBs_longi() {
                return bs_longi;
            }

            public void setBs_longi(double bs_longi) {
                this.bs_longi = bs_longi;
            }

            public double getBs_lati() {
                return bs_lati;
            }

            public void setBs_lati(double bs_lati) {
                this.bs_lati = bs_lati;
            }

            public String getBs_loc_desc() {
                return bs_loc_desc;
            }

            public void setBs_loc_desc(String bs_loc_desc) {
                this.bs_loc_desc = bs_loc_desc;
            }

            public int getDevice_id() {
                return device_id;
            }

            public void setDevice_id(int device_id) {
                this.device_id = device_id;
            }

            public double getLongi() {
                return longi;
            }

            public void setLongi(double longi) {
                this.longi = longi;
            }

            public double getLati() {
                return lati;
            }

            public void setLati(double lati) {
                this.lati = lati;
            }

            public String getLoc_desc() {
                return loc_desc;
            }

            public void setLoc_desc(String loc_desc) {
                this.loc_desc = loc_desc;
            }

            public String getLoc_time() {
                return loc_time;
            }

            public void setLoc_time(String loc_time) {
                this.loc_time = loc_time;
            }

            public int getGps_level() {
                return gps_level;
            }

            public void setGps_level(int gps_level) {
                this.gps_level = gps_level;
            }

            public int getBs_level() {
                return bs_level;
            }

            public void setBs_level(int bs_level) {
                this.bs_level = bs_level;
            }

            public int getAcc() {
                return acc;
            }

            public void setAcc(int acc) {
                this.acc = acc;
            }

            /**
             * True when either fix has both coordinates positive. It is stricter per pair than
             * isGpsSignal, which needs only one positive satellite coordinate.
             */
            @JSONField(serialize = false)
            public boolean isLocation() {
                return (this.lati > 0 && this.longi > 0) || (this.bs_lati > 0 && bs_longi > 0);
            }

            /**
             * A single positive satellite coordinate is enough; for example, lati 0 and longi 120
             * still counts. This decides which fix the title, snippet and position getters use.
             */
            @JSONField(serialize = false)
            public boolean isGpsSignal() {
                return this.lati > 0 || this.longi > 0;
            }

            /**
             * Satellite path gives the 来自卫星定位 (from satellite positioning) title and base-station
             * path gives the 来自基站定位 (from base-station positioning) title, both from the
             * formatters below.
             */
            @JSONField(serialize = false)
            public String getWindowTitle() {
                if (isGpsSignal()) {
                    return getWinInfoTitle();
                } else {
                    return getBs_loc_time();
                }
            }

            @JSONField(serialize = false)
            public String getWindowSnippet() {
                if (isGpsSignal()) {
                    return loc_desc;
                } else {
                    return bs_loc_desc;
                }
            }

            /**
             * Only the satellite fix goes through CoordinateUtils.convertGpsToAmap; the
             * base-station coordinates are wrapped in a LatLng as stored.
             */
            @JSONField(serialize = false)
            public LatLng getPosition(Context context) {
                if (isGpsSignal()) {
                    return CoordinateUtils.convertGpsToAmap(context, this.lati, this.longi);
                } else {
                    return new LatLng(bs_lati, bs_longi);
                }
            }

            /**
             * Despite the getter name, this returns the formatted label, not the stored
             * bs_loc_time. It uses the same today/yesterday/MM-dd rules as getWinInfoTitle, with
             * the base-station source text appended, and gives an empty string on any exception.
             */
            @JSONField(serialize = false)
            public String getBs_loc_time() {
                try {
                    Date loc = DateUtils.parseDate(bs_loc_time, "yyyy-MM-dd HH:mm:ss");
                    Date today = DateUtils.parseDate(DateUtils.formatNow("yyyy-MM-dd") + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                    long locTime = loc.getTime();
                    long todayTime = today.getTime();

                    if (locTime >= todayTime) {
                        return "今天" + bs_loc_time.substring(11, 16) + "  来自基站定位";
                    }

                    if (todayTime - locTime < 24 * 60 * 60 * 1000L) {
                        return "昨天" + bs_loc_time.substring(11, 16) + "  来自基站定位";
                    }

                    return bs_loc_time.substring(5, 16) + "  来自基站定位";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "";
            }

            /**
             * Same relative-time rules as the bike-level title, with the satellite source text
             * appended to every non-empty result.
             */
            @JSONField(serialize = false)
            public String getWinInfoTitle() {
                try {
                    Date loc = DateUtils.parseDate(loc_time, "yyyy-MM-dd HH:mm:ss");
                    Date today = DateUtils.parseDate(DateUtils.formatNow("yyyy-MM-dd") + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                    long locTime = loc.getTime();
                    long todayTime = today.getTime();

                    if (locTime >= todayTime) {
                        return "今天" + loc_time.substring(11, 16) + "  来自卫星定位";
                    }

                    if (todayTime - locTime < 24 * 60 * 60 * 1000L) {
                        return "昨天" + loc_time.substring(11, 16) + "  来自卫星定位";
                    }

                    return loc_time.substring(5, 16) + "  来自卫星定位";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "";
            }

            @JSONField(serialize = false)
            public String getWinInfoSnippet() {
                return loc_desc;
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
        }
    }


}
