/*
 * Holds a firmware-check response: the device's firmware info, its upgrade history array and a
 * timestamp. The version, state and progress queries pass through to firm and return false, 0 or
 * null when firm is null. getUpgradeHis searches the history for one upgrade id.
 */
package com.elmetra.qws.model.bike.upgrade;

import android.support.annotation.NonNull;

import com.elmetra.qws.utils.CollectionUtils;

/**
 * 检查设备固件版本返回
 * 
 */
public class CheckDeviceFirmModel {
    public DeviceFirmInfoModel firm;
    public DeviceFirmUpgradeHisModel[] upgrade_his;
    public long ts;

    public DeviceFirmUpgradeHisModel getUpgradeHis(final int upgradeid) {
        // With no history array, the lookup returns null without calling the search.
        if (upgrade_his == null) {
            return null;
        }
        return CollectionUtils.findMatch(upgrade_his, new Comparable<DeviceFirmUpgradeHisModel>() {
            @Override
            public int compareTo(
                    @NonNull DeviceFirmUpgradeHisModel other) {
                // Gives zero exactly when the entry's upgrade_id equals the requested id; a null
                // entry gives -1 rather than zero.
                return other == null ? -1 : other.upgrade_id - upgradeid;
            }
        });
    }

    /**
     * 是否有新固件
     * 
     * @return
     */
    public boolean hasNewVersion() {
        return firm != null && firm.hasNewVersion();
    }

    /**
     * 获取升级进度状态
     * 
     * @return
     */
    public int getUpgradeState() {
        return firm != null ? firm.state : 0;
    }
    /**
     * 获取设备升级进度
     * @return [min,max]
     */
    public int[] getUpgradeProgress(){
        return firm!=null?firm.getUpgradeProgress():null;
    }
}
