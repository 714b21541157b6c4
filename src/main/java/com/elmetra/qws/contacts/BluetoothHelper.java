/*
 * Wraps the device's Bluetooth LE adapter in a process-wide singleton that decides BLE support
 * once, when it is constructed, and then answers enable-state queries and opens the system
 * enable-Bluetooth screen. The adapter is fetched only when the package manager reports the BLE
 * feature and DeviceUtils.isBleSdkSupported() passes. supported is true only if that produced a
 * non-null adapter, and each method that touches the adapter checks support first.
 */
package com.elmetra.qws.contacts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DeviceUtils;

public class BluetoothHelper {
	private AppStorage settings;
	private Context context;
	private static BluetoothHelper instance;

	private BluetoothAdapter adapter = null;

	private boolean supported = false;

	private BluetoothHelper(Context context) {
		this.context = context;
		settings = AppStorage.getInstance(context);

		supported = checkBleSupport();

	}

	/**
	 * Stores the application context rather than the caller's context. The first call's context
	 * builds the instance, and contexts passed by later calls are ignored.
	 */
	public static BluetoothHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BluetoothHelper(context.getApplicationContext());
		}
		return instance;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean checkBleSupport() {
		// Returning early leaves adapter null, so supported ends up false.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			return false;

		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);

		if (DeviceUtils.isBleSdkSupported()) {
			adapter = bluetoothManager.getAdapter();
		}

		return adapter != null;

	}

	public boolean isSupported() {
		return supported;
	}

	public boolean isEnabled() {
		// The short-circuit keeps adapter.isEnabled() from running on a null adapter when BLE is
		// unsupported.
		return (isSupported() && adapter.isEnabled());
	}

	public BluetoothAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Meant as a guard before BLE work: it shows a toast and returns false when BLE is
	 * unsupported, and returns true otherwise.
	 */
	public boolean checkSupportedOrToast() {
		if (!isSupported()) {
			AppUtil.makeGeneralToast(context, "您的手机不支持蓝牙4.0，请确保手机系统版本高于android 4.3！");
			return false;
		}
		return true;
	}

	/**
	 * Does nothing when BLE is unsupported or already on. Otherwise the user's answer comes back
	 * in the activity's onActivityResult under REQUEST_CODE.
	 */
	public void requestEnable(Activity activity, final int REQUEST_CODE) {
		if (supported && !adapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBtIntent, REQUEST_CODE);
		}
	}

	public void requestEnable(Fragment fragment, final int REQUEST_CODE) {
		if (supported && !adapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			fragment.startActivityForResult(enableBtIntent, REQUEST_CODE);
		}
	}

	/**
	 * context is the application context, not an Activity, so the intent needs
	 * FLAG_ACTIVITY_NEW_TASK, and no result comes back to the caller.
	 */
	public void enableBluetooth() {
		if (supported && !adapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(enableBtIntent);
		}
	}
}
