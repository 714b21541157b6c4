/*
 * Holds the phone alert settings. DeviceInfoModel treats a Switch of 1 as on and reads callee_num.
 */
package com.elmetra.qws.model.bike;

import java.io.Serializable;

public class PhoneNotifyModel implements Serializable{

    public int Switch; //开关
    public String caller_name;
    public String caller_num; //发起电话的号
    public String callee_num; //接听电话的号
    public String label;
    public int used;
    public int month_limit;
}
