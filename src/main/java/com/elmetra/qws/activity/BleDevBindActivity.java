/*
 * Finds a nearby unbound BLE device, connects, writes a fresh random 8-digit password to it, saves
 * it and opens its info page. setScanning(true) starts an LE scan, collects RSSI per MAC for
 * PICK_DELAY_MS, then MSG_PICK_BEST connects the strongest; later matches connect directly while
 * nothing is pending. MSG_SCAN_TIMEOUT after SCAN_TIMEOUT_MS stops scanning and shows the rebind
 * view. BleHelper callbacks drive the steps after connecting: onValue branches send notify,
 * authority and key requests, onSwitch stores the device, and onFlag opens the info page. Scan
 * results and handler messages both run on the main thread, so pendingMac, connectedMac, password
 * and scanRssiMap are only touched there.
 */
package com.elmetra.qws.activity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.BleDeviceFilter;
import com.elmetra.qws.contacts.BluetoothHelper;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BleDeviceCallback;
import com.elmetra.qws.utils.BleDeviceState;
import com.elmetra.qws.utils.BleHelper;
import com.elmetra.qws.utils.BleScanUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 蓝牙设备绑定页面
 */
@Deprecated
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleDevBindActivity extends BaseFragmentActivity implements View.OnClickListener {
	private final static String TAG = "BleDevBindActivity";
	private static final int MSG_SCAN_TIMEOUT = 0x01;
	private static final int MSG_DELAYED_AUTH = 2;
	private static final int MSG_PICK_BEST = 3;

	/**
	 * Scan gives up after 10 s unless a connect attempt has removed the timeout.
	 */
	private static final long SCAN_TIMEOUT_MS = 10000;
	/**
	 * Length of the window in which scan results are only collected for the strongest pick.
	 */
	private static final long PICK_DELAY_MS = 2000;
	private static final int REQUEST_ENABLE_BT = 1;

	private HeaderBar pageHelper = new HeaderBar();
	private View searchLayout;
	private View bindSuccessLayout;
	private View reBindLayout;
	private View waitAffirmLayout;
	private boolean scanning;
	/**
	 * Null until the key step generates one, and reset on every scan start.
	 */
	private byte[] password;
	/**
	 * Non-null while a connect attempt is in progress; it blocks new connections from scan
	 * results.
	 */
	private String pendingMac;// 待连接设备地址
	private String connectedMac;
	private BleHelper bleConnector;
	private List<BleDevModel> boundDevices;

	private BluetoothHelper bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * MACs the user rejected or that failed authority; skipped by the scan until rebind clears
	 * them.
	 */
	private Set<String> ignoredMacs = new HashSet<String>();
	/**
	 * When true at finish, the link is left open instead of being disconnected.
	 */
	private boolean authorized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_bind);

		pageHelper.bindActivityHeader(this);
		pageHelper.setTitle("");
		pageHelper.setBackButton(this);

		searchLayout = findViewById(R.id.layoutSearch);
		bindSuccessLayout = findViewById(R.id.layoutBindSuccess);
		reBindLayout = findViewById(R.id.layoutReBind);
		waitAffirmLayout = findViewById(R.id.layoutWaitAffirm);

		findViewById(R.id.btnReBind).setOnClickListener(this);
		findViewById(R.id.btnNoThisCar).setOnClickListener(this);

		// Snapshot of already bound devices; the scan skips their MACs.
		boundDevices = app.getBleDevices();
		bluetoothManager = BluetoothHelper.getInstance(context);
		showSearchView();

		// Finishing here happens before bleConnector exists, which is why finish checks it for
		// null.
		if (!bluetoothManager.checkSupportedOrToast()) {
			finish();
			return;
		}
		bluetoothAdapter = bluetoothManager.getAdapter();

		// 连接器
		bleConnector = new BleHelper(this);
		bleConnector.setCallback(bleCallback);
		// Scanning starts only when the connector reports onConnected(true).
		bleConnector.start();
	}

	private void showSearchView() {
		waitAffirmLayout.setVisibility(View.GONE);
		searchLayout.setVisibility(View.VISIBLE);
		bindSuccessLayout.setVisibility(View.GONE);
		reBindLayout.setVisibility(View.GONE);
	}

	private void showReBindView() {
		waitAffirmLayout.setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
		bindSuccessLayout.setVisibility(View.GONE);
		reBindLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the model in memory with the new password and hands it to the info page, then leaves
	 * this page.
	 */
	private void openDeviceInfo(String address, byte[] password) {
		waitAffirmLayout.setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
		bindSuccessLayout.setVisibility(View.VISIBLE);
		reBindLayout.setVisibility(View.GONE);
		BleDevModel dev = new BleDevModel();
		dev.password = password;
		dev.macAddress = address;
		dev.initDev(getResources());

		Intent intent = new Intent(this, BleDevInfoActivity.class);
		intent.putExtra("param", dev);
		startActivity(intent);
		onBackPressed();
	}

	private void showWaitAffirm(String address) {
		// Guard so the command is sent only once while the wait view stays visible.
		if (waitAffirmLayout.getVisibility() != View.VISIBLE) {
			waitAffirmLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			bindSuccessLayout.setVisibility(View.GONE);
			reBindLayout.setVisibility(View.GONE);
			bleConnector.sendCommand9(address);
		}
	}

	/**
	 * 随机生成8位密码
	 */
	private byte[] generatePassword() {
		SecureRandom r = new SecureRandom();
		byte[] password = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
		boolean hasNotZero = false;
		for (int i = 0; i < password.length; i++) {
			password[i] = (byte) r.nextInt(10);
			if (password[i] != 0) {
				hasNotZero = true;
			}
		}
		// all zero, generate again
		if (!hasNotZero) {
			return generatePassword();
		}
		return password;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the scan and drops pending pick and timeout messages when leaving the foreground.
		setScanning(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
	}
	
	@Override
	public void finish() {
		super.finish();
		// 连接器尚未创建（蓝牙不支持时）
		if (bleConnector == null) {
			return;
		}
		// 结束连接
		if (!authorized) {
			if (connectedMac != null) {
				bleConnector.disconnect(connectedMac);
			}
			else if (pendingMac != null) {
				bleConnector.disconnect(pendingMac);
			}
		}
		bleConnector.stop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnReBind:
			// Rebind forgets ignored devices so they can be found again, then falls through to
			// restart scanning.
			pendingMac = null;
			clearIgnored();
			break;
		case R.id.btnNoThisCar:
			pendingMac = null;
			if (connectedMac == null) {
				Log.e(TAG, "error!!! Bind address should not be null");
			}
			else {
				bleConnector.disconnect(connectedMac);
				// The rejected device is ignored so the next scan does not connect it again.
				addIgnored(connectedMac);
				connectedMac = null;
			}
			break;
		}
		// No-op if a scan is already running.
		setScanning(true);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages arriving after finish has been called are dropped.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case MSG_SCAN_TIMEOUT:
				Log.e(TAG, "SCAN_TIMEOUT ");
				setScanning(false);
				showReBindView();//显示重新绑定
				break;
			case MSG_DELAYED_AUTH:
				if (connectedMac != null) {
					bleConnector.enableNotify(connectedMac);
				}
				break;
			case MSG_PICK_BEST:
				// 选出信号最强的设备，相同时取先遍历到的
				Map.Entry<String, Integer> entry = null;
				// Keeps the highest RSSI; for {A:-70, B:-55} B wins, and ties keep whichever
				// HashMap iteration reaches first.
				for (Map.Entry<String, Integer> e : scanRssiMap.entrySet()) {
					if (entry == null || e.getValue() > entry.getValue()) {
						entry = e;
					}
				}
				if (entry != null) {
					pendingMac = entry.getKey();
					if (bleConnector.connect(pendingMac, false)) {
						// A started connection cancels the timeout so the rebind view does not
						// replace it.
						handler.removeMessages(MSG_SCAN_TIMEOUT);
					}
					else {
						// 连接失败，重设连接目标
						pendingMac = null;
					}
				}
				break;
			}
		}
	};

	private BleDeviceCallback bleCallback = new BleDeviceCallback() {
		@Override
		public void onConnected(boolean ok) {
			if (ok) {
				setScanning(true);
				return;
			}
			AppUtil.makeGeneralToast(context, "初始化蓝牙失败，请退出后重试！");
		}

		@Override
		public void onValue(String address, int msg) {
			switch (msg) {
			case 0:
				Log.i(TAG, "" + address);
				connectedMac = address;
				// Notify is enabled 400 ms later only if connectedMac is still set then.
				handler.sendMessageDelayed(Message.obtain(handler, MSG_DELAYED_AUTH), 400L);
				showWaitAffirm(address);
				break;
			case 1:
				Log.i(TAG, "" + address + " " + connectedMac);
				// Authority is requested with the current password only while a device is
				// connected; otherwise that device is dropped, ignored and the scan restarts.
				if (connectedMac != null) {
					bleConnector.requestAuthority(address, password);
				}
				else {
					bleConnector.disconnect(address);
					addIgnored(address);
					setScanning(true);
				}
				break;
			case 2: {
				Log.i(TAG, "" + address);
				// The key change is sent with an all-zero old key and a newly generated one, which
				// becomes the stored password.
				byte[] oldPassword = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
				// 生成新密码
				password = generatePassword();
				bleConnector.sendKeys(address, oldPassword, password);
			}
				break;
			default:
				Log.i(TAG, "" + address + " " + msg);
				break;
			}
		}

		@Override
		public void onFlag(String address, boolean flag) {
			Log.e(TAG, "onGetAuthoried()" + address + " " + flag + " password:" + password);
			// Stored before branching so finish keeps the link only after a successful flag.
			authorized = flag;
			if (flag && password != null) {
				openDeviceInfo(address, password);
			}
			else {
				AppUtil.makeGeneralToast(context, "");
				bleConnector.disconnect(address);
			}
		}

		@Override
		public void onError(String address) {
			Log.e(TAG, "onDisconnected() " + address + " " + scanning);
			pendingMac = null;
			// An error on the connected device shows the rebind view; an error on any other
			// address restarts scanning.
			if (connectedMac != null && connectedMac.equals(address)) {
				connectedMac = null;
				showReBindView();
			}
			else {
				setScanning(true);
			}
		}

		@Override
		public void onToggle(String address, boolean flag) {
			Log.w(TAG, "onConnected()" + address + " " + flag);
			// Stops scanning and resets connection state before enabling notify or disconnecting.
			setScanning(false);
			connectedMac = null;
			authorized = false;
			if (flag) {
				bleConnector.enableNotify(address);
			}
			else {
				bleConnector.disconnect(address);
			}
		}

		@Override
		public void onSwitch(String address, boolean flag) {
			Log.e(TAG, "onWritePassword()" + address + " " + flag);
			if (flag) {
				bleConnector.enableNotify(address);

				// 完成绑定, 保存
				List<BleDevModel> bleDevs = AppStorage.getInstance(BleDevBindActivity.this.context).getBleDevs();
				BleDevModel model = new BleDevModel();
				// When devices are already stored, the name gets the next index as suffix; with 2
				// stored the new one gets 3.
				model.name = (bleDevs == null || bleDevs.size() == 0) ? "" : "" + (bleDevs.size() + 1);
				model.macAddress = address;
				model.password = password;
				model.initDev(getResources());
				AppStorage.getInstance(BleDevBindActivity.this.context).saveBleDev(model);
			}
			else {
				AppUtil.makeGeneralToast(BleDevBindActivity.this.context, "");
				bleConnector.disconnect(address);
			}
		}

		@Override
		public void onFlags(String address, boolean owned, boolean open) {}

		@Override
		public void onRange(String address, int type, int kilo) {}

		@Override
		public void onRangeUpdate(String address, int type, int kilo) {}

		@Override
		public void onState(String address, BleDeviceState state) {}

	};

	private void setScanning(boolean enable) {
		// Repeated calls with the same value return at once, so start and stop run only on a
		// change.
		if (scanning == enable) {
			return;
		}
		if (enable) {
			Log.i(TAG, "");
			scanning = true;
			connectedMac = null;
			password = null;
			showSearchView();
			// The map is cleared in the same main-thread step, so results posted by the new scan
			// land after the clear.
			bluetoothAdapter.startLeScan(leScanCallback);
			scanRssiMap.clear();
			handler.sendMessageDelayed(handler.obtainMessage(MSG_SCAN_TIMEOUT), SCAN_TIMEOUT_MS);
			// The pick fires before the timeout; if it connects, the timeout is removed.
			handler.sendMessageDelayed(handler.obtainMessage(MSG_PICK_BEST), PICK_DELAY_MS);
		}
		else {
			Log.i(TAG, "");
			scanning = false;
			bluetoothAdapter.stopLeScan(leScanCallback);
			handler.removeMessages(MSG_PICK_BEST);
			handler.removeMessages(MSG_SCAN_TIMEOUT);
		}
	}

	private void addIgnored(String mac) {
		ignoredMacs.add(mac);
	}

	private boolean isIgnored(String mac) {
		return ignoredMacs.contains(mac);
	}

	private void clearIgnored() {
		ignoredMacs.clear();
	}
	/**
	 * Latest RSSI per MAC seen during the pick window; cleared at each scan start.
	 */
	private HashMap<String, Integer> scanRssiMap = new HashMap<String, Integer>();

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback leScanCallback =
			new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi,
									 byte[] scanRecord) {
					// Parsing runs on the scan thread; everything else is posted to the main
					// thread where the fields live.
					final BleScanUtils.ScanInfo scanInfo = BleScanUtils.parseScanRecord(scanRecord);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Rechecked because runnables posted before a stop can still run after
							// it.
							if (device == null || !scanning) {
								return;
							}
							String address = device.getAddress();
							Log.e(TAG, address + " " + scanInfo.toString() + " rssi=" + rssi);

							// Only records whose service UUID, lowercased, equals
							// BleDeviceFilter.StringHasher are considered.
							if (scanInfo.uuid == null || !scanInfo.uuid.toLowerCase().equals(BleDeviceFilter.StringHasher)) {
								return;
							}
							if (isIgnored(address)) {
								return;
							}
							if (boundDevices != null) {
								for (BleDevModel dev : boundDevices) {
									if (dev.macAddress.equals(address)) {
										return;
									}
								}
							}
							if (pendingMac == null) {
								// While the pick message is pending results are only collected;
								// after it has fired, the first matching device is connected at
								// once.
								if (handler.hasMessages(MSG_PICK_BEST)) {
									scanRssiMap.put(address, rssi);
								}
								else {
									pendingMac = address;
									if (bleConnector.connect(pendingMac, false)) {
										handler.removeMessages(MSG_SCAN_TIMEOUT);
									}
									else {
										// 失败的话重设pendingMac
										pendingMac = null;
									}
								}
							}
						}
					});
				}
			};
}
