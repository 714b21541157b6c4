/*
 * Holds a device's service-period data. DeviceInfoModel sorts left_days into normal, warning, due
 * and expired bands. When end_date is exactly 10 characters, it serves as the base for renewals.
 */
package com.elmetra.qws.model.bike;

import java.io.Serializable;

public class ServiceInfoModel implements Serializable{

    public String activated_date; //激活日期
    public String binded_date; //绑定时间
    public int binded_days; //绑定天数
    public String end_date; //总的服务期截至时间
    public int left_days; //剩余时间

    @Override
    public String toString() {
        return "ServiceInfoModel{" +
                "activated_date='" + activated_date + '\'' +
                ", binded_date='" + binded_date + '\'' +
                ", binded_days=" + binded_days +
                ", end_date='" + end_date + '\'' +
                ", left_days=" + left_days +
                '}';
    }
}
