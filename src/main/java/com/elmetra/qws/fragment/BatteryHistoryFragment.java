/*
 * Shows the battery profile of the device the host activity was started with. onCreateView binds
 * the gauge views and text fields, then requests the battery info. When the response succeeds, the
 * whole response body, not a data field, is parsed as the battery model and handed to showBattery.
 * The callback skips its work once the activity is invalid, and the request is registered through
 * trackRequest. showBattery fills in health, remaining cycles, rated voltage, last charge and
 * advice, and it tolerates missing sub-objects.
 */
package com.elmetra.qws.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.battery.BatteryModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.view.BatteryCountView;
import com.elmetra.qws.view.BatteryElectricView;
import com.elmetra.submarine.R;

/**
 * 电池档案：健康度（有效容量占额定容量的百分比）、剩余循环次数、额定电压、上次充电和使用建议。
 * The battery is the device the host BatteryActivity was started with ("param_dev_detail").
 */
public class BatteryHistoryFragment extends BaseFragment {

	private BatteryElectricView healthView;
	private BatteryCountView cycleView;
	private TextView ratedVoltText;
	private TextView cycleText;
	private TextView lastChargingText;
	private TextView adviceText;

	public static Fragment newInstance() {
		return new BatteryHistoryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_battery_history, container, false);
		healthView = (BatteryElectricView) root.findViewById(R.id.viewHealth);
		cycleView = (BatteryCountView) root.findViewById(R.id.viewCycles);
		ratedVoltText = (TextView) root.findViewById(R.id.tvRatedVoltage);
		cycleText = (TextView) root.findViewById(R.id.tvCycles);
		lastChargingText = (TextView) root.findViewById(R.id.tvLastCharging);
		adviceText = (TextView) root.findViewById(R.id.tvAdvice);
		loadBattery();
		return root;
	}

	private void loadBattery() {
		DeviceInfoModel device = (DeviceInfoModel) activity.getIntent().getSerializableExtra("param_dev_detail");
		trackRequest(HttpMethods.getInstance(activity).getBatteryInfo(device.device_id, new HttpListener() {
			@Override
			public void onPrepare() {
			}

			@Override
			public void onResult(String result) {
				if (isActivityInvalid()) {
					return;
				}
				// As in BatteryChargingFragment, the whole response is the battery.
				if (new ResultV2(result).checkSuccess(activity)) {
					showBattery(JsonUtils.parseJsonObject(result, BatteryModel.class));
				}
			}
		}));
	}

	private void showBattery(BatteryModel model) {
		BatteryModel.Performance performance = model.performance;
		// 健康度：有效容量 / 额定容量
		int health = performance != null && performance.rated_c > 0 ? performance.valid_c * 100 / performance.rated_c : 0;
		healthView.animateTo(health, true);

		BatteryModel.UseCycle cycle = model.use_cycle;
		// Without a use_cycle block, the cycle gauge and its text keep whatever they showed
		// before.
		if (cycle != null) {
			// A rated count of 0 or less leaves the gauge's maximum unchanged, so the view is
			// never given a zero maximum.
			if (cycle.rated_num > 0) {
				cycleView.setMaxRemainBatteryCount(cycle.rated_num);
			}
			// Remaining cycles are rated minus used, floored at 0. With 500 rated and 120 used the
			// gauge shows 380; with 520 used it shows 0 instead of -20.
			cycleView.animateTo(Math.max(0, cycle.rated_num - cycle.use_num), true);
			cycleText.setText(getString(R.string.battery_cycles, cycle.use_num, cycle.rated_num));
		}
		ratedVoltText.setText(getString(R.string.battery_rated_voltage, model.rated_v));
		// A missing last_use block and an empty last_charging both fall back to "-" in the text
		// below.
		String last = model.last_use == null ? null : model.last_use.last_charging;
		lastChargingText.setText(getString(R.string.battery_last_charging, last == null || last.isEmpty() ? "-" : last));
		adviceText.setText(model.use_advice);
	}

	@Override
	public String getTitle() {
		return "BatteryHistoryFragment";
	}
}
