/*
 * Pairs a firmware info record with a long timestamp and has no behaviour.
 */
package com.elmetra.qws.model.bike.upgrade;

public class ConfirmDeviceUpgradeModel {
    public DeviceFirmInfoModel firm;
    public long ts;
}
