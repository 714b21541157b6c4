/*
 * Describes one device's firmware: versions, upgrade timing estimates and a numeric stage taken
 * from the STATE_ constants. The stage drives hasNewVersion and maps to a percentage band for a
 * progress display. The two time methods share one formatter that turns a second count into
 * Chinese hour/minute/second text.
 */
package com.elmetra.qws.model.bike.upgrade;

/**
 * 固件相关信息 name:DeviceFirmInfoModel
 * 
 */
public class DeviceFirmInfoModel {

	public static final int STATE_NONE = -1;
	public static final int STATE_NO_UPGRADE = 0;
	public static final int STATE_NEW_UPGRADE = 1;
	public static final int STATE_CONFIRMED = 2;
	public static final int STATE_DOWNLOADDING = 3;
	public static final int STATE_UPGRADING = 4;

	/**
	 * 设备id
	 */
	public int device_id;
	/**
	 * 当前固件版本
	 */
	public String current;
	/**
	 * 最新固件版本
	 */
	public String latest;
	/**
	 * 最新版本添加时间
	 */
	public long latest_time;
	/**
	 * 最新版本描述
	 */
	public String latest_desc;
	/**
	 * 升级提示
	 */
	public String upgrade_prompt;
	/**
	 * 升级id
	 */
	public int upgrade_id;
	/**
	 * 升级开始时间
	 */
	public long upgrade_begin_time;
	/**
	 * 升级剩余时间
	 */
	public long upgrade_left_est;
	/**
	 * 升级完成全部预估时间，单位：秒
	 */
	public long upgrade_total_est;
	/**
	 * 升级阶段id，0：无升级，1：有升级（新版本），2：升级确认，3：下载中，4：升级中
	 */
	public int state;

	/**
	 * 升级剩余时间
	 * @return
	 */
	public String upgradeRemainTime() {
		return fromatTime(this.upgrade_left_est);
	}

	/**
	 * 升级所需总时间
	 * @return
	 */
	public String upgradeTotalTime() {
		return fromatTime(this.upgrade_total_est);
	}

	/**
	 * Example: 3725 gives 3725/3600 = 1 hour, (3725/60)%60 = 62%60 = 2 minutes and 3725%60 = 5
	 * seconds, so "1时2分钟5秒"; 125 gives "2分钟5秒". Negative values take the first branch.
	 */
	private String fromatTime(long time) {
		if (time < 60) {
			return time + "秒";
		} else if (time < 60 * 60) {
			long min = time / 60;
			long sec = time % 60;
			return min + "分钟" + sec + "秒";
		} else {
			long hour = time / (60 * 60);
			long min = (time / 60) % 60;
			long sec = time % 60;
			return hour + "时" + min + "分钟" + sec + "秒";
		}
	}

	/**
	 * 是否有新固件
	 * 
	 * @return
	 */
	public boolean hasNewVersion() {
		// Any state other than 0 counts as new, including STATE_NONE (-1).
		return state != STATE_NO_UPGRADE;
	}

	/**
	 * 获取设备升级进度
	 * 
	 * @return [min,max]
	 */
	public int[] getUpgradeProgress() {
		// The bands rise with the stage: confirmed 0–19, downloading 20–49, upgrading 50–99. Every
		// other state gives null, so callers must check for it.
		if (state == STATE_UPGRADING) {
			return new int[] { 50, 99 };
		} else if (state == STATE_DOWNLOADDING) {
			return new int[] { 20, 49 };
		} else if (state == STATE_CONFIRMED) {
			return new int[] { 0, 19 };
		} else {
			return null;
		}
	}

}
