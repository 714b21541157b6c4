/*
 * Holds one device's location snapshot for a map marker: time, address text, GPS and base-station
 * signal levels, marker number and device identity. It is built either from a runtime bean or from
 * raw values. It then supplies the info-window title and snippet, plus drawable ids for the two
 * signal icons. The display-only getters are marked JSONField(serialize = false), so fastjson does
 * not write them out as properties when the object is serialized.
 */
package com.elmetra.qws.model.location;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.submarine.R;

import java.util.Date;

/**
 * 设备详细信息
 * 
 * 
 */
public class AmapObjectModel {
    /**定位时间 */
    private String loc_time;
    /** 经纬度对应的地址描述  */
    private String loc_desc;
    /** GPS信号强度 0~5级  */
    private int gps_level;
    /**  基站信号强度 0~5级 */
    private int bs_level;
    /**  地图上图标显示序号 */
    private int num;
    /**
     * Set only by the bean constructor and setDev_id; the raw-value constructor leaves it at 0.
     */
    private int dev_id;
    /**  设备名称 */
    private String dev_name;
    /**  车上设备数量 */
    private int devices_num;

    public int getDevices_num() {
        return devices_num;
    }

    public void setDevices_num(int devices_num) {
        this.devices_num = devices_num;
    }

    /**
     * Copies location text, time, signal levels and device id from the bean; the name, marker
     * number and device count come from the caller.
     */
    public AmapObjectModel(CarLocalV2Model.RuntimeBean.DeviceRuntimesBean bean, String dev_name, int devices_num, int num) {
        this.loc_desc = bean.getLoc_desc();
        this.loc_time = bean.getLoc_time();
        this.gps_level = bean.getGps_level();
        this.bs_level = bean.getBs_level();
        this.dev_id = bean.getDevice_id();
        this.dev_name = dev_name;
        this.num = num;
        this.devices_num = devices_num;
    }

    /**
     * Used without a runtime bean: the marker number is fixed at 0, the device count at 1, and
     * dev_id keeps its default of 0.
     */
    public AmapObjectModel(String loc_desc, String loc_time, int gps_level, int bs_level, String dev_name) {
        this.loc_desc = loc_desc;
        this.loc_time = loc_time;
        this.gps_level = gps_level;
        this.bs_level = bs_level;
        this.num = 0;
        this.dev_name = dev_name;
        this.devices_num = 1;
    }

    public String getDev_name() {
        return dev_name;
    }
    public void setDev_name(String dev_name) {
        this.dev_name = dev_name;
    }
    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    /**
     * 获取点击后的窗体标题内容
     * @return
     */
    @JSONField(serialize = false)
    public String getWinInfoTitle(){
        // loc_time must be in yyyy-MM-dd HH:mm:ss form, because substring(11,16) takes HH:mm and
        // substring(5,16) takes MM-dd HH:mm.
        try {
            Date sendDate = DateUtils.parseDate(loc_time,"yyyy-MM-dd HH:mm:ss");
            // Midnight at the start of today, built by formatting today's date and appending
            // 00:00:00.
            Date nowDate = DateUtils.parseDate(DateUtils.formatNow("yyyy-MM-dd")+" 00:00:00","yyyy-MM-dd HH:mm:ss");
            long s = sendDate.getTime();
            long n = nowDate.getTime();
            // Times at or after today's midnight read as today, times within the 24 hours before
            // it read as yesterday, and older times show month, day and time. Example: yesterday
            // 08:30 is 15.5 hours before midnight, which is under 24 hours, so the title is
            // 昨天08:30.
            if (s>=n){
                return "今天"+loc_time.substring(11,16);
            }
            else if ((n-s)<1000*60*60*24){
                return "昨天"+loc_time.substring(11,16);
            }else {
                return loc_time.substring(5,16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取点击后的窗体内容
     * @return
     */
    @JSONField(serialize = false)
    public String getWinInfoSnippet(){
        return loc_desc;
    }

    /**
     * 获取 GSM 信号图
     * @param deviceBiketype
     * @return
     */
    @JSONField(serialize = false)
    public int getGsmSignalImg(int deviceBiketype) {
        // Levels 0–5 pick the matching icon, and any other level falls back to the level-0 icon.
        // Only deviceBiketype 2 gets the normal set; every other type gets the _unusable variant.
        switch (this.bs_level) {
            case 0:
                if (deviceBiketype == 2) {
                    return R.drawable.ic_gsm_0;
                } else {
                    return R.drawable.ic_gsm_0_unusable;
                }
            case 1:
                if (deviceBiketype == 2) {
                    return R.drawable.ic_gsm_1;
                } else {
                    return R.drawable.ic_gsm_1_unusable;
                }
            case 2:
                if (deviceBiketype == 2) {
                    return R.drawable.ic_gsm_2;
                } else {
                    return R.drawable.ic_gsm_2_unusable;
                }
            case 3:
                if (deviceBiketype == 2) {
                    return R.drawable.ic_gsm_3;
                } else {
                    return R.drawable.ic_gsm_3_unusable;
                }
            case 4:
                if (deviceBiketype == 2) {
                    return R.drawable.ic_gsm_4;
                } else {
                    return R.drawable.ic_gsm_4_unusable;
                }
            case 5:
                if (deviceBiketype == 2) {
                    return R.drawable.ic_gsm_5;
                } else {
                    return R.drawable.ic_gsm_5_unusable;
                }
            default:
                if (deviceBiketype == 2) {
                    return R.drawable.ic_gsm_0;
                } else {
                    return R.drawable.ic_gsm_0_unusable;
                }
        }
    }

    /**
     * 获取 GPS 信号图
     * @param deviceBiketype
     * @return
     */
    @JSONField(serialize = false)
    public int getGpsSignalImg(int deviceBiketype) {
        // Maps levels the same way as the GSM icons, but here deviceBiketype 1 is the type that
        // gets the normal icons, so the two methods use different type values.
        switch (this.gps_level) {
            case 0:
                if (deviceBiketype == 1) {
                    return R.drawable.ic_gps_0;
                } else {
                    return R.drawable.ic_gps_0_unusable;
                }
            case 1:
                if (deviceBiketype == 1) {
                    return R.drawable.ic_gps_1;
                } else {
                    return R.drawable.ic_gps_1_unusable;
                }
            case 2:
                if (deviceBiketype == 1) {
                    return R.drawable.ic_gps_2;
                } else {
                    return R.drawable.ic_gps_2_unusable;
                }
            case 3:
                if (deviceBiketype == 1) {
                    return R.drawable.ic_gps_3;
                } else {
                    return R.drawable.ic_gps_3_unusable;
                }
            case 4:
                if (deviceBiketype == 1) {
                    return R.drawable.ic_gps_4;
                } else {
                    return R.drawable.ic_gps_4_unusable;
                }
            case 5:
                if (deviceBiketype == 1) {
                    return R.drawable.ic_gps_5;
                } else {
                    return R.drawable.ic_gps_5_unusable;
                }
            default:
                if (deviceBiketype == 1) {
                    return R.drawable.ic_gps_0;
                } else {
                    return R.drawable.ic_gps_0_unusable;
                }
        }
    }

    public int getDev_id() {
        return dev_id;
    }

    public void setDev_id(int dev_id) {
        this.dev_id = dev_id;
    }

    
}
