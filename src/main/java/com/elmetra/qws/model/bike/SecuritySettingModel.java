/*
 * Holds a device's security settings. DeviceInfoModel reads them for the arming state, theft,
 * ignition alerts, the wx and phone notify switches and the quiet period.
 */
package com.elmetra.qws.model.bike;

import java.io.Serializable;

public class SecuritySettingModel implements Serializable{

    public int mode; //0-表示撤防,1-表示设防,8- 车辆被盗
    public int acc_on_notify; //发动机点火通知 1是 0否
    public WxNotifyModel wx_notify;
    public PhoneNotifyModel phone_notify;
    /**
     * Matched against the WarnIgnoreValue resource array to pick a position, and shown in minutes,
     * with 0 shown as 无.
     */
    public int ignore_notify_time; //多少分钟内不重复通知

    @Override
    public String toString() {
        return "SecuritySettingModel{" +
                "mode=" + mode +
                ", acc_on_notify=" + acc_on_notify +
                ", wx_notify=" + wx_notify +
                ", phone_notify=" + phone_notify +
                ", ignore_notify_time=" + ignore_notify_time +
                '}';
    }
}
