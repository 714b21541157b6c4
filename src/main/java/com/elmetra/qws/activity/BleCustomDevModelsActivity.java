/*
 * Edits the battery type, battery voltage and maximum speed of a stored Bluetooth device found by
 * the MAC in the "param" extra. onCreate loads the model from AppStorage and preselects the
 * spinners and speed field from it. Confirm writes the new values into the same model, saves it,
 * and returns RESULT_OK; cancel just leaves.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

/**
 * 蓝牙设备数据配置界面
 */
public class BleCustomDevModelsActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private HeaderBar pageHelper = new HeaderBar();
	private String macAddress;
	private BleDevModel devModel;
	private Spinner batteryTypeSpinner;
	private Spinner batteryVoltageSpinner;
	private EditText maxSpeedEdit;

	/**
	 * Parallel to the voltage spinner's entries, indexed by the selected position.
	 */
	private int[] batteryVoltageValues;// 电压值

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_custom_dev_models);

		pageHelper.bindActivityHeader(this);
		pageHelper.setTitle("");
		pageHelper.setBackButton(this);
		batteryTypeSpinner = (Spinner) findViewById(R.id.spinnerBatteryType);
		batteryVoltageSpinner = (Spinner) findViewById(R.id.spinnerBatteryVoltage);
		maxSpeedEdit = (EditText) findViewById(R.id.etMaxSpeed);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);

		batteryVoltageValues = getResources().getIntArray(
				R.array.BatteryVoltageValue);

		macAddress = getIntent().getStringExtra("param");
		// The model must exist for this MAC, since the lines below dereference it.
		devModel = AppStorage.getInstance(context).getBleDevByMac(macAddress);

		batteryTypeSpinner.setSelection(devModel
				.getBatteryType(getResources()));
		batteryVoltageSpinner.setSelection(devModel
				.getBatteryVoltage(getResources()));
		maxSpeedEdit.setText(String.valueOf(devModel.maxSpeed));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConfirm:
			String maxSpeed = maxSpeedEdit.getText().toString();
			// Brand and model are both overwritten when the user sets values by hand.
			devModel.devBrand = "";// 设置品牌字段
			devModel.devModel = "";// 取消型号字段
			devModel.batteryType = batteryTypeSpinner.getSelectedItem()
					.toString();
			// The spinner position indexes the int array, so position 2 stores the third
			// configured voltage.
			devModel.batteryVoltage = batteryVoltageValues[batteryVoltageSpinner
					.getSelectedItemPosition()];
			// An empty field keeps the old speed; non-numeric text would make parseInt throw
			// NumberFormatException.
			devModel.maxSpeed = TextUtils.isEmpty(maxSpeed) ? devModel.maxSpeed
					: Integer.parseInt(maxSpeed);
			AppStorage.getInstance(context).saveBleDev(devModel);
			// The result is set before onBackPressed so the caller receives RESULT_OK.
			setResult(RESULT_OK);
			onBackPressed();
			break;
		case R.id.btnCancel:
			onBackPressed();
			break;
		}
	}
}
