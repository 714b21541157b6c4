/*
 * Holds a device's function switches, which DeviceInfoModel queries. Each check returns false when
 * alertor is missing.
 */
package com.elmetra.qws.model.bike;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class DeviceFunctionModel implements Serializable{

    public String controller_key; //控制器秘钥
    public AlertorInfoModel alertor; //警报器功能
    public int remote_power; //遥控开关

    @JSONField(serialize = false)
    public boolean isRemotePower(){
        // Only the value 1 means on. Any other value reads as off.
        return remote_power == 1;
    }

    @JSONField(serialize = false)
    public boolean hasRemoteCtrl(){
        return alertor != null && alertor.hasRemoteCtrl();
    }

    @JSONField(serialize = false)
    public boolean isAlertor(){
        // The alarm counts as on only when the alertor's Switch is exactly 1.
        return alertor != null && alertor.Switch == 1;
    }

    @Override
    public String toString() {
        return "DeviceFunctionModel{" +
                "controller_key='" + controller_key + '\'' +
                ", alertor=" + alertor +
                ", remote_power=" + remote_power +
                '}';
    }
}
