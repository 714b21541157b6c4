/*
 * Asks the system to turn on Bluetooth as soon as it is created, then broadcasts whether the user
 * agreed and closes.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动时即打开蓝牙对话框
 */
@Deprecated
public class StartupOpenBTActivity extends Activity {

	private static final int REQUEST_ENABLE_BT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// isOpened is true only when the system returns RESULT_OK. Other request codes go to
			// the base class.
			sendBroadcast(new Intent("com.tilink.qws.ble.ACTIOIN_OPEN_BT_REQUEST").putExtra("isOpened", resultCode == RESULT_OK));
			finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

}
