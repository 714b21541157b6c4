/*
 * Lets the owner of a bike choose its maximum-speed setting and sends that choice to the server
 * when the screen closes. onCreate finds the bike from the "param" id and picks two preset limits
 * and their captions by bike type. initViews then restores the current max_speed into one of four
 * mutually exclusive options: none (0), the first preset, the second preset or the custom chooser.
 * The on/off switch is stored per bike in BaseInfoStorage and only changes visibility, while
 * finish() reads the selected option and sends it before actually closing. Non-owners see a hint
 * that collapses after three seconds, and onClick ignores all their taps.
 */
package com.elmetra.qws.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.ViewAnimations;
import com.elmetra.qws.view.SpeedChooseView;
import com.elmetra.qws.view.ksw.SwitchButton;
import com.elmetra.submarine.R;

public class SpeedActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private BikeInfoModel bikeInfo;
	private boolean isMotoBike;

	private HeaderBar titleBar = new HeaderBar();
	private CheckBox speed0Box, speed1Box, speed2Box, customSpeedBox;
	private TextView speed1Text, speed2Text, speed1TipText, speed2TipText;
	TextView switchDescText;
	private View perfectInfoView;

	View speedLayout;

	SwitchButton maxSpeedSwitch;

	TextView maxSpeedDescText;
	/**
	 * Speed in km/h. A value of 0 selects the first option, which is read back as 0.
	 */
	private int maxSpeed = 0;
	private SpeedChooseView speedChooser;

	Handler handler = new Handler();
	/**
	 * Collapses the hint view. scheduleTipHide posts it and onDestroy removes it.
	 */
	Runnable hideTipRunnable = new Runnable() {

		@Override
		public void run() {
			ViewAnimations.collapse(perfectInfoView);
		}
	};

	private int[] speedLimits;

	private String[] speedLimitTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed);
		int id = getIntent().getIntExtra("param", -1);
		bikeInfo = UserInfoStorage.getInstance().getBikeInfo(id);
		// finish() checks bikeInfo for null, so this early return skips the server submit.
		if (bikeInfo == null) {
			AppUtil.makeGeneralToastFromResource(context,
					R.string.error_bike_unbind);
			finish();
			return;
		}
		isMotoBike = bikeInfo.isMotoBike();
		maxSpeed = bikeInfo.max_speed;
		// Entries 0 and 1 feed the second and third options and their captions: 120 and 80 km/h
		// for a motorbike, otherwise 20 and 50.
		if (isMotoBike) {
			speedLimits = new int[] { 120, 80, 150 };
			speedLimitTips = new String[] { "高速公路限速", "一般道路限速" };
		} else {
			speedLimits = new int[] { 20, 50, 80 };
			speedLimitTips = new String[] { "国家规定电动自行车限速标准", "国家规定电动摩托车限速标准" };
		}
		initViews();
	}

	private void initViews() {
		titleBar.bindActivityHeader(this);
		titleBar.setTitle("最高时速");
		titleBar.setBackButton(this);
		findViewById(R.id.rl_speed0).setOnClickListener(this);
		findViewById(R.id.rl_speed1).setOnClickListener(this);
		findViewById(R.id.rl_speed2).setOnClickListener(this);
		speed0Box = (CheckBox) findViewById(R.id.cb_speed0);
		speed1Box = (CheckBox) findViewById(R.id.cb_speed1);
		speed2Box = (CheckBox) findViewById(R.id.cb_speed2);
		customSpeedBox = (CheckBox) findViewById(R.id.cb_speed_custom);
		findViewById(R.id.iv_help).setOnClickListener(this);
		speed1Text = (TextView) findViewById(R.id.tv_speed1);
		speed2Text = (TextView) findViewById(R.id.tv_speed2);
		speed1TipText = (TextView) findViewById(R.id.tv_speed1_tip);
		speed2TipText = (TextView) findViewById(R.id.tv_speed2_tip);
		perfectInfoView = findViewById(R.id.tvPerfectInfo);
		maxSpeedDescText = (TextView) findViewById(R.id.tv_max_speed_desc);
		maxSpeedSwitch = (SwitchButton) findViewById(R.id.sboxMaxSpeed);
		speedLayout = findViewById(R.id.layout_speed);
		maxSpeedSwitch.setOnClickListener(this);
		switchDescText = (TextView) findViewById(R.id.tv_switch_desc);
		speedChooser = (SpeedChooseView) findViewById(R.id.speed_choose);
		speed1Text.setText(speedLimits[0] + "Km/H");
		speed2Text.setText(speedLimits[1] + "Km/H");
		speed1TipText.setText(speedLimitTips[0]);
		speed2TipText.setText(speedLimitTips[1]);
		// Non-owners keep the hint visible for three seconds before it collapses; owners never see
		// it.
		if (!bikeInfo.isMaster()) {
			scheduleTipHide();
		} else {
			perfectInfoView.setVisibility(View.GONE);
		}
		if (isMotoBike) {
			findViewById(R.id.rl_speed_custom).setOnClickListener(this);
			if (!bikeInfo.isMaster()) {
				scheduleTipHide();
				speedChooser.setTouchble(false);
			} else {
				perfectInfoView.setVisibility(View.GONE);
			}
			// Example: a motorbike with max_speed 100 matches neither 0, 120 nor 80, so the custom
			// option is checked and the chooser is set to 100, which readSelectedSpeed later
			// returns.
			if (maxSpeed == 0) {
				selectSpeedOption(1);
			} else if (maxSpeed == speedLimits[0]) {
				selectSpeedOption(2);
			} else if (maxSpeed == speedLimits[1]) {
				selectSpeedOption(3);
			} else {
				selectSpeedOption(4);
				speedChooser.setSpeed(maxSpeed);
			}
		} else {
			findViewById(R.id.rl_speed_custom).setVisibility(View.GONE);
			// For other bikes a value matching none of 0, 20 or 50 checks no box and is set on
			// the chooser, so readSelectedSpeed falls through to the chooser's value.
			if (maxSpeed == 0) {
				selectSpeedOption(1);
			} else if (maxSpeed == speedLimits[0]) {
				selectSpeedOption(2);
			} else if (maxSpeed == speedLimits[1]) {
				selectSpeedOption(3);
			} else {
				speedChooser.setSpeed(maxSpeed);
			}
		}

		// The switch state comes from local storage keyed by bike id, not from bikeInfo.
		updateSwitchView(BaseInfoStorage.getInstance().isMaxSpeedOpen(
				bikeInfo.bike_id));
	}

	/**
	 * When on, the options are shown and the off description is hidden; when off, the reverse.
	 */
	private void updateSwitchView(boolean isOpen) {
		switchDescText.setText(isOpen ? "开" : "关");
		maxSpeedSwitch.setChecked(isOpen);
		speedLayout.setVisibility(isOpen ? View.VISIBLE : View.GONE);
		maxSpeedDescText.setVisibility(isOpen ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending collapse so it does not run against a destroyed screen.
		handler.removeCallbacks(hideTipRunnable);
	}

	private void scheduleTipHide() {
		handler.postDelayed(hideTipRunnable, 3000);
	}

	@Override
	public void onClick(View v) {
		// Only the bike's owner can change options, open help or flip the switch.
		if (!bikeInfo.isMaster())
			return;
		switch (v.getId()) {
		case R.id.iv_help:
			showDisclaimer();
			break;
		case R.id.rl_speed0:
			selectSpeedOption(1);
			break;
		case R.id.rl_speed1:
			selectSpeedOption(2);
			break;
		case R.id.rl_speed2:
			selectSpeedOption(3);
			break;
		case R.id.rl_speed_custom:
			selectSpeedOption(4);
			break;
		case R.id.sboxMaxSpeed:
			// Saves the switch's current checked state for this bike, shows the disclaimer when it
			// is on, then updates the views to match.
			BaseInfoStorage.getInstance().updateMaxSpeed(bikeInfo.bike_id,
					maxSpeedSwitch.isChecked());
			if (maxSpeedSwitch.isChecked()) {
				showDisclaimer();
			}
			updateSwitchView(maxSpeedSwitch.isChecked());
			break;
		default:
			break;
		}
	}

	private void showDisclaimer() {
		new CustomDialog.Builder(context)
				.setTitle("免责声明")
				.setMessage((CharSequence)
						"最高时速计算结果受网络信号、卫星信号、天气情况影响，计算结果与仪表盘有误差，仅供参考。")
				.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Checks exactly one of the four boxes: 1 for none, 2 for the first preset, 3 for the second
	 * preset and 4 for custom. Any other value changes nothing.
	 */
	private void selectSpeedOption(int index) {
		switch (index) {
		case 1:
			speed0Box.setChecked(true);
			speed1Box.setChecked(false);
			speed2Box.setChecked(false);
			customSpeedBox.setChecked(false);
			break;
		case 2:
			speed0Box.setChecked(false);
			speed1Box.setChecked(true);
			speed2Box.setChecked(false);
			customSpeedBox.setChecked(false);
			break;
		case 3:
			speed0Box.setChecked(false);
			speed1Box.setChecked(false);
			speed2Box.setChecked(true);
			customSpeedBox.setChecked(false);
			break;
		case 4:
			speed0Box.setChecked(false);
			speed1Box.setChecked(false);
			speed2Box.setChecked(false);
			customSpeedBox.setChecked(true);
			break;
		}
	}

	/**
	 * Maps the checked box back to km/h. When neither no-limit nor a preset is checked, the
	 * chooser's value is used.
	 */
	private int readSelectedSpeed() {
		if (speed0Box.isChecked()) {
			return 0;
		} else if (speed1Box.isChecked()) {
			return speedLimits[0];
		} else if (speed2Box.isChecked()) {
			return speedLimits[1];
		} else {
			return speedChooser.getCurrentSpeed();
		}
	}

	@Override
	public void finish() {
		// 未找到车辆时直接关闭，不提交时速
		if (bikeInfo == null) {
			super.finish();
			return;
		}
		// Each close with a found bike submits the selected speed, and the screen stays open until
		// the reply arrives.
		maxSpeed = readSelectedSpeed();
		HttpMethods.getInstance(this).setMaxSpeed(bikeInfo.bike_id,
				maxSpeed, new HttpListener() {

					@Override
					public void onResult(String s) {
						if (new ResultV2(s)
								.isSuccess(SpeedActivity.this)) {
							// On success the bike list is reloaded and the chosen speed is
							// returned under "speed". Closing goes through super.finish so this
							// override is not run again.
							HttpMethods
									.getInstance(SpeedActivity.this)
									.getBikeList(null);
							hideLoading2();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Intent data = new Intent();
									data.putExtra("speed",
											maxSpeed);
									setResult(RESULT_CANCELED, data);
									SpeedActivity.super.finish();
								}
							});
						} else {
							// On failure "speed" is -1. Both branches use RESULT_CANCELED, so
							// callers tell them apart by that extra.
							hideLoading2();
							Intent data = new Intent();
							data.putExtra("speed", -1);
							setResult(RESULT_CANCELED, data);
							SpeedActivity.super.finish();
						}
					}

					@Override
					public void onPrepare() {
						// Shows the loading indicator while the request is in flight.
						showLoading2();
					}
				});
	}

}
