/*
 * Carries the ids, owner phone, channel and model details of a bound bike and device, and flags
 * device type code 12 through isMotoBike.
 */
package com.elmetra.qws.model;

import java.io.Serializable;

public class BindebModel implements Serializable {
    private static final long serialVersionUID = -7478585435227067901L;


    public int bike_id;
    public int device_id;
    public int modelid;
    public String ownerphone;
    public String locatorname;
    public String channel;
    public String channeltheme;
    public String logo_small;
    public String model;
    public String pic_small;
    public String pic_big;
    public int locmodeltype; // 设备类型 12表示摩托车alarm

    public boolean isMotoBike(){
        return locmodeltype == 12;
    }
}
