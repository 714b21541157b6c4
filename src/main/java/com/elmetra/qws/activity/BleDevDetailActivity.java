/*
 * Shows one stored Bluetooth device and runs a connect-then-authorize exchange with it through
 * BleHelper, whose results arrive on bleListener. onCreate starts the helper. A successful start
 * leads to connect, a successful toggle leads to enableNotify, and onValue either marks the link
 * connected or requests authority with the stored password. The unbind button becomes enabled once
 * onValue reports a ready state or onFlag succeeds. errorMsg, connected and bindSucceeded are the
 * state that onClick and onError read to pick a path.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.fragment.SetBleDevFragment;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BleDeviceCallback;
import com.elmetra.qws.utils.BleDeviceState;
import com.elmetra.qws.utils.BleHelper;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

@Deprecated
public class BleDevDetailActivity extends BaseFragmentActivity implements OnClickListener {
	private HeaderBar titleBar = new HeaderBar();

	private TextView devNameView;
	private TextView macView;
	private Button unbindButton;
	private SetBleDevFragment setBleFragment;
	private BleDevModel devModel;
	
	private BleHelper bleManager;
	/**
	 * Starts non-null, so onClick only repeats this message until onFlag succeeds and sets it to
	 * null, or onValue sets connected.
	 */
	private String errorMsg = "";
	/** 蓝牙是否已连接 */
	private boolean connected = false;
	/**
	 * Set only by a successful onSwitch. It lets onError treat a later disconnect as the expected
	 * end of the flow rather than as a failure.
	 */
	private boolean bindSucceeded = false;
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_dev_detail);
		titleBar.bindActivityHeader(this);
		titleBar.setTitle("");
		titleBar.setBackButton(this);
		
		devNameView = (TextView) findViewById(R.id.tvDevName);
		macView = (TextView) findViewById(R.id.tvDevMac);
		unbindButton = (Button) findViewById(R.id.btnUnbind);
		unbindButton.setOnClickListener(this);
		unbindButton.setEnabled(false);
		
		devModel = (BleDevModel) getIntent().getSerializableExtra("param");
		// Replaces the passed model with the stored record for the same MAC, so the name, MAC and
		// password used below come from storage, not from the intent.
		devModel = AppStorage.getInstance(context).getBleDevByMac(devModel.macAddress);
		devNameView.setText(devModel.name);
		macView.setText(devModel.macAddress);
		setBleFragment = (SetBleDevFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentSetBleDev);
		setBleFragment.setDevice(devModel);
		
		//与车辆进行蓝牙连接
		bleManager = new BleHelper(this);
		bleManager.setCallback(bleListener);
		bleManager.start();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with start() in onCreate.
		bleManager.stop();
	}
	
	@Override
	public void onClick(View v) {
		// A non-null errorMsg while not connected covers both the initial state and any failure
		// callback, so the click only shows that message.
		if (errorMsg != null && !connected) {
			AppUtil.makeGeneralToast(this, errorMsg);
			return;
		} 
		if (connected) {
			bleManager.broadcastRemoveAddress(devModel.macAddress);
			app.setUserKey(devModel.macAddress);
			AppUtil.makeGeneralToast(this, "");
			onBackPressed();
		} else {
			showLoading("");
			byte[] bs = { 0, 0, 0, 0, 0, 0, 0, 0};
			bleManager.sendKeys(devModel.macAddress, devModel.password, bs);
		}
	}
	
	/** 回调 */
	private BleDeviceCallback bleListener = new BleDeviceCallback() {
		
		@Override
		public void onConnected(boolean success) {
			if (success) {
				//在此处连接车辆
				boolean ret = bleManager.connect(devModel.macAddress, true);
				if (!ret) {
					errorMsg = "";
					AppUtil.makeGeneralToast(context, errorMsg);
				}
			} else {
				AppUtil.makeGeneralToast(context, "初始化蓝牙失败，请退出后重试！");
			}
		}
		
		@Override
		public void onFlag(String mac, boolean success) {
			if (success) {
				errorMsg = null;
				unbindButton.setEnabled(true);
			} else {
				errorMsg = "鉴权失败,请退出后重试！";
				AppUtil.makeGeneralToast(context, errorMsg);
			}
		}

		@Override
		public void onRange(String mac, int sub, int min) {
		}

		@Override
		public void onError(String msg) {
			hideLoading2();
			// After a successful bind, a dropped link ends the screen with a toast. Before that,
			// it is recorded as the error that later clicks will show.
			if (bindSucceeded) {
				if (!isFinishing()) {
					AppUtil.makeGeneralToast(context, "");
					onBackPressed();
				}
			} else {
				errorMsg = "车辆连接断开！";
				AppUtil.makeGeneralToast(context, errorMsg);
			}
		}

		@Override
		public void onToggle(String mac, boolean success) {
			if (success) {
				bleManager.enableNotify(mac);
			} else {
				errorMsg = "连接失败，当前不是骑卫士车辆！";
				AppUtil.makeGeneralToast(context, errorMsg);
			}
		}

		@Override
		public void onSwitch(final String addr, boolean success) {
			if (success) {
				bindSucceeded = true;
				bleManager.broadcastRemoveAddress(addr);
				app.setUserKey(addr);
				sendBroadcast(new Intent("com.tilink.qws.ble.ACTIOIN_REFRESH_DEV"));
				// Keeps the screen open for six seconds after the refresh broadcast. The
				// isFinishing check skips going back if the user has already left.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							AppUtil.makeGeneralToast(context, "");
							onBackPressed();
						}
					}
				}, 6000);
			} else {
				hideLoading2();
				AppUtil.makeGeneralToast(context, "");
			}
		}
		@Override
		public void onValue(String mac, int state) {
			// States 0 and 2 mark the link as ready and enable the button. State 1 asks for
			// authority with the stored password. Other states are ignored.
			switch (state) {
			case 0:
			case 2:
				errorMsg = "";
				connected = true;
				unbindButton.setEnabled(true);
				break;
			case 1:
				bleManager.requestAuthority(mac, devModel.password);
				break;
			default:
				break;
			}
		}

		@Override
		public void onFlags(String mac, boolean locked, boolean motionLocked) {
		}

		@Override
		public void onState(String mac, BleDeviceState state) {
		}

		@Override
		public void onRangeUpdate(String mac, int quantity, int range) {
		}
	};

}
