/*
 * Records one past firmware upgrade of a device: the from and to versions, begin and end times,
 * and a numeric reason code. Success is judged from the reason code alone, and getUpgradeFailed
 * turns each code into a message for the user.
 */
package com.elmetra.qws.model.bike.upgrade;

/**
 * 升级历史
 * 
 * 
 */
public class DeviceFirmUpgradeHisModel {

	/**
	 * 设备id
	 */
	public int device_id;
	/**
	 * 升级id
	 */
	public int upgrade_id;
	/**
	 * 升级前的固件版本
	 */
	public String from_firm;
	/**
	 * 升级后的固件版本
	 */
	public String to_firm;
	/**
	 * 结果
	 */
	public int result;
	/**
	 * 原因码。0：未知，1成功；2：电瓶已拔出；3：骑行中无法升级；4：电池电压低无法升级；5：下载超时；6：
	 * 升级失败；7：升级超时
	 */
	public int reason;
	/**
	 * 开始时间
	 */
	public long begin_time;
	/**
	 * 结束时间
	 */
	public long end_time;

	/**
	 * 升级是否成功
	 * 
	 * @return
	 */
	public boolean isUpgradeSuccess() {
		return reason == 1;
	}

	/**
	 * 获取升级失败原因
	 * 
	 * @return
	 */
	public String getUpgradeFailed() {
		// Codes 1 through 7 each map to a message; any other code, including 0, returns null.
		if (reason == 1) {
			return "车辆网络信号差，你可以移动车辆至空旷区域后重新升级";
		} else if (reason == 2) {
			return "电瓶已拔出，无法进行升级，请插入电池后重新升级";
		} else if (reason == 3) {
			return "骑行中，无法继续升级，请停车后进行升级";
		} else if (reason == 4) {
			return "设备电池电压低";
		} else if (reason == 5) {
			return "下载超时";
		} else if (reason == 6) {
			return "升级失败，请重新升级";
		} else if (reason == 7) {
			return "升级超时，请重新升级";
		} else {
			return null;// 未知
		}
	}

}
