/*
 * Tracks one device's firmware upgrade on the server by querying its firmware state and turning
 * each reply into UpgradeListener callbacks. start and confirmUpgrade each clear stopped and
 * pendingModel and then send a request. Each successful reply goes through handleFirmState, which
 * records the upgrade id, reports estimated progress and queues another query 4.5 seconds later
 * only for upgrade states 2 to 4, so any other state ends the loop. The upgrade id saved in
 * UserInfoStorage under the device id and type links a later idle or finished reply back to the
 * upgrade that was started. stop sets stopped, so late replies skip handleFirmState, and it
 * removes the queued query.
 */
package com.elmetra.qws.contacts;

import android.content.Context;
import android.os.Handler;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.callback2.ResponseListener;
import com.elmetra.qws.model.bike.upgrade.CheckDeviceFirmModel;
import com.elmetra.qws.model.bike.upgrade.ConfirmDeviceUpgradeModel;
import com.elmetra.qws.model.bike.upgrade.DeviceFirmInfoModel;
import com.elmetra.qws.model.bike.upgrade.DeviceFirmUpgradeHisModel;
import com.elmetra.qws.utils.JsonUtils;

/**
 * 固件升级状态监控者
 */
public class DeviceUpgradeTracker {

	/**
	 * handleFirmState calls these without a null check, so setListener must run before start or
	 * confirmUpgrade.
	 */
	public interface UpgradeListener {
		void onUpgrading(CheckDeviceFirmModel deviceModel);

		void onProgress(DeviceFirmInfoModel firmInfo, int progress);

		void onFirmChecked(CheckDeviceFirmModel deviceModel);

		void onHistoryFailed(ResultV2 resultV2, DeviceFirmUpgradeHisModel upgradeHisModel);

		void onFinished();
	}

	private UpgradeListener listener;

	private Handler handler;

	/**
	 * 关闭升级状态监控，true-还未开始跟踪；false-开始跟踪
	 */
	private boolean stopped = true;

	private int deviceId;

	private int deviceType;

	private Context context;

	/**
	 * Holds the last reply used for progress. It is null before the first in-progress reply, and
	 * again after start, stop, confirmUpgrade or an idle or finished reply.
	 */
	private CheckDeviceFirmModel pendingModel;

	public DeviceUpgradeTracker(Context context, int deviceId, int deviceType) {
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.context = context;
		this.handler = BoltApplication.getInstance().getHandler();
	}

	public int getDeviceId() {
		return deviceId;
	}

	public int getDeviceType() {
		return deviceType;
	}

	/**
	 * Upgrade states 0 and 1 are terminal and clear pendingModel. States 2 to 4 keep polling. Any
	 * other value reports an error ResultV2 with code "01" and does not schedule another query.
	 */
	private void handleFirmState(CheckDeviceFirmModel deviceModel) {
		int upgradeState = deviceModel.getUpgradeState();
		if (upgradeState == 0) { // 0空闲
			int upgradeId = UserInfoStorage.getInstance().getUpgradeId(deviceId, deviceType);
			if (upgradeId > 0) { // 如果刚升级完，应该重置为空闲状态，升级成功
				UserInfoStorage.getInstance().removeUpgradeId(deviceId, deviceType);
				listener.onFinished();
			} else { // 空闲状态
				listener.onFirmChecked(deviceModel);
			}
			pendingModel = null;
		} else if (upgradeState == 1) { // 1 已完成
			int upgradeId = UserInfoStorage.getInstance().getUpgradeId(deviceId, deviceType);
			if (upgradeId > 0) {
				UserInfoStorage.getInstance().removeUpgradeId(deviceId, deviceType);

				// A missing history entry or a successful one both report onUpgrading. Only a
				// recorded failure gives a final onProgress and then onHistoryFailed.
				DeviceFirmUpgradeHisModel upgradeHisModel = deviceModel.getUpgradeHis(upgradeId);

				// 升级失败
				if (upgradeHisModel!=null && !upgradeHisModel.isUpgradeSuccess()) {
					// This has to run before pendingModel is cleared below, because it reads
					// pendingModel.firm.
					handleHistoryFailure(upgradeHisModel);
					listener.onHistoryFailed(null, upgradeHisModel);
				} else {
					listener.onUpgrading(deviceModel);
				}
			} else {
				listener.onUpgrading(deviceModel);
			}
			pendingModel = null;
		} else if (upgradeState == 2
				|| upgradeState == 3
				|| upgradeState == 4)
		{
			int upgradeId = UserInfoStorage.getInstance().getUpgradeId(deviceId, deviceType); // 用户需要这个升级的固件版本的id
			// Overwriting on a mismatch keeps the stored id equal to whatever upgrade the server
			// is currently reporting.
			if (upgradeId != deviceModel.firm.upgrade_id) {
				UserInfoStorage.getInstance().saveUpgradeId(deviceId, deviceType, deviceModel.firm.upgrade_id);
			}
			updateProgress(deviceModel);
			schedulePoll();
		} else {
			listener.onHistoryFailed(new ResultV2(ResultV2.toErrorJson("01", "升级状态未知")), null);
		}
	}

	/**
	 * Reports nothing unless a progress reply was recorded. Reason 4 or lower ends at 19, the top
	 * of the first band. A reason above 4 and up to 5 ends at 50, the start of the last band.
	 * Anything larger ends at 99.
	 */
	private void handleHistoryFailure(DeviceFirmUpgradeHisModel upgradeHisModel) {
		if (pendingModel == null || pendingModel.firm == null) {
			return;
		}
		// 按失败原因给出最后的进度
		if (upgradeHisModel.reason <= 4) {
			listener.onProgress(pendingModel.firm, 19);
		} else if (upgradeHisModel.reason <= 5) {
			listener.onProgress(pendingModel.firm, 50);
		} else {
			listener.onProgress(pendingModel.firm, 99);
		}
	}

	private void updateProgress(CheckDeviceFirmModel deviceModel) {
		// A reply whose firm state, upgrade_left_est and ts all match the previous one returns
		// before onProgress, so repeated replies do not re-notify.
		if (pendingModel == null || pendingModel.firm.state != deviceModel.firm.state 
				|| pendingModel.firm.upgrade_left_est != deviceModel.firm.upgrade_left_est
				|| deviceModel.ts != pendingModel.ts) {
			pendingModel = deviceModel;
		} else {
			return;
		}

		int progress = 0;
		// The bands are: state 2 maps to 0–19 over the first 20% of upgrade_total_est; state 3
		// maps to 20–49 over the next 30%, offset by 20%; state 4 maps to 50–99 over the last 50%,
		// offset by 50%.
		if (deviceModel.firm.state == 2) {
			progress = computeProgress(deviceModel, 0.2f, 0, 19, 0);
		} else if (deviceModel.firm.state == 3) {
			progress = computeProgress(deviceModel, 0.3f, 20, 49, (int)(deviceModel.firm.upgrade_total_est * 0.2));
		} else if (deviceModel.firm.state == 4) {
			progress = computeProgress(deviceModel, 0.5f, 50, 99, (int)(deviceModel.firm.upgrade_total_est * 0.5));
		}else{
			return;
		}
		listener.onProgress(deviceModel.firm, progress);
	}

	/**
	 * Elapsed time is ts minus upgrade_begin_time minus conf, floored at 0, and it is mapped
	 * linearly onto the band. Once elapsed reaches ratio × upgrade_total_est the band's end is
	 * returned, which also avoids dividing by a zero stage length. Example: state 3 with total
	 * 100, begin 0 and ts 35 gives conf 20, elapsed 15 and stage 30, so 20 + 29 × 15 / 30 = 34.5,
	 * which truncates to 34.
	 */
	private int computeProgress(CheckDeviceFirmModel model, float ratio, int startProgress, int endProgress, int conf) {
		if (model.firm.upgrade_begin_time == 0 
				|| model.ts == 0) return startProgress;
		long elapsedTime = Math.max(model.ts - model.firm.upgrade_begin_time - conf, 0);
		long stageDuration = (long)(model.firm.upgrade_total_est * ratio);
		if(elapsedTime >= stageDuration) {
			return endProgress;
		} else {
			return Math.max(startProgress, (int)(startProgress + (float)(endProgress - startProgress) * elapsedTime / stageDuration));
		}
	}

	/**
	 * The reply is handled inside queryFirmState, which schedules the next run while the upgrade
	 * is still in progress. The listener given here receives the raw reply and ignores it.
	 */
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if(stopped) return;
			queryFirmState(new ResponseListener() {
				public void onPrepare() {

				};

				@Override
				public void handleResponse(ResultV2 resultV2) {

				}
			});
		}
	};
	private void schedulePoll() {
		// Removing first keeps at most one query queued, even when replies arrive close together.
		handler.removeCallbacks(pollTask);
		handler.postDelayed(pollTask, 4500);
	}

	public void stop() {
		stopped = true;
		pendingModel = null;
		handler.removeCallbacks(pollTask);
	}

	public void start(HttpListener listener) {
		stopped = false;
		pendingModel = null;
		queryFirmState(listener);
	}

	/**
	 * The caller's listener gets every raw reply, even after stop. The stopped check only keeps a
	 * reply from reaching handleFirmState. A reply that fails isSuccess is not parsed, and polling
	 * stops.
	 */
	private void queryFirmState(final HttpListener listener) {
		HttpMethods.getInstance(context).checkDeviceFirmware(deviceId, deviceType, new HttpListener() {
			@Override
			public void onResult(String jsonString) {
				listener.onResult(jsonString);
				if(stopped) return;
				
				ResultV2 resultV2 = new ResultV2(jsonString);
				if (resultV2.isSuccess(context)) {
					CheckDeviceFirmModel deviceModel = JsonUtils.parseJsonObject(resultV2.getData(),
							CheckDeviceFirmModel.class);
					handleFirmState(deviceModel);
				}
			}

			@Override
			public void onPrepare() {
				listener.onPrepare();
			}
		});
	}

	/**
	 * On success it saves the returned upgrade id and passes the firmware to handleFirmState. A
	 * nonzero firm state is forced to 2, so tracking starts at the first progress band.
	 */
	public void confirmUpgrade(final ResponseListener listener) {
		stopped = false;
		pendingModel = null;
		HttpMethods.getInstance(context).confirmDeviceFirmwareUpgrade(deviceId, deviceType, new ResponseListener() {
			@Override
			public void handleResponse(ResultV2 resultV2) {
				listener.handleResponse(resultV2);
				if (resultV2.isSuccess(context)) {
					ConfirmDeviceUpgradeModel confirmDeviceUpgradeModel = JsonUtils.parseJsonObject(resultV2.getData(),ConfirmDeviceUpgradeModel.class);
					
					UserInfoStorage.getInstance().saveUpgradeId(deviceId, deviceType, confirmDeviceUpgradeModel.firm.upgrade_id);
					
					CheckDeviceFirmModel deviceModel = new CheckDeviceFirmModel();
					deviceModel.firm = confirmDeviceUpgradeModel.firm;
					if (deviceModel.firm.state != 0) {
						deviceModel.firm.state = 2;
					}
					handleFirmState(deviceModel);
				}
			}

			@Override
			public void onPrepare() {
				listener.onPrepare();
			}
		});
	}

	public void setListener(UpgradeListener listener) {
		this.listener = listener;
	}
}
