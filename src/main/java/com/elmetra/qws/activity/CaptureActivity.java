/*
 * Drives a camera QR scanner that binds a tracking device or bike to the user's account, with
 * manual code entry and picking a photo as other inputs. A static launcher picks the mode, and
 * each launcher first checks that adding bikes is enabled. onResume and onPause open and close the
 * camera through the ZXing CameraManager and CaptureActivityHandler. Decoded text goes through
 * handleScanResult into bindDevice or loadBikeAndAdd, which call the server through HttpMethods
 * and pick follow-up dialogs from the returned code. A successful bind is confirmed by a
 * ResultPoller whose answer reaches bindCallback, which refreshes the bike list, broadcasts events
 * and finishes.
 */
package com.elmetra.qws.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.contacts.ResultPoller;
import com.elmetra.qws.event.BikeUnbindEvent;
import com.elmetra.qws.event.UnbindDeviceEvent;
import com.elmetra.qws.event.ValueEvent;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.BindebModel;
import com.elmetra.qws.model.bike.AddBikeModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.params.BikeInfoParams;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.QrCodeDecoder;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.CameraView;
import com.elmetra.qws.view.WheelView;
import com.elmetra.submarine.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.CaptureAbstractActivity;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.IntentSource;
import com.google.zxing.client.android.camera.CameraManager;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans a device or bike QR code and binds it.
 */
public final class CaptureActivity extends CaptureAbstractActivity implements SurfaceHolder.Callback, View.OnClickListener {
	private static final String TAG = "CaptureActivity";
	
	/**
	 * 换设备
	 */
	public static final int MODE_CHANGE_DEVICE = 0x01;

	/**
	 *绑定设备
	 */
	public static final int MODE_BIND_DEVICE = 0x03;

	/**
	 *绑定车辆
	 */
	public static final int MODE_BIND_BIKE = 0x04;
	/**
	 *扫一扫
	 */
	public static final int MODE_SCAN = 0x05;
	/**
	 *添加车辆
	 */
	public static final int MODE_ADD_BIKE = 0x06;

	/**
	 * Request code for BindStateActivity; a RESULT_OK reply to it finishes this screen in
	 * onActivityResult.
	 */
	private static final int REQUEST_FINISH = 3;
	private static final int CODE_CHOOSE_PIC = 10002;
	/**
	 * Any LocalBroadcast with this action closes the scanner through closeReceiver.
	 */
	private static final String ACTION_CLOSE_CAPTURE = "action_close_capture";
	private TextView bindInfoText;
	private ImageView vendorLogo;
	private TextView modelText;
	private ImageView modelLogo;
	/**
	 * Bike being bound or changed, taken from the launch intent; it stays 0 in scan and add-bike
	 * modes, and bindDevice passes it on as is.
	 */
	private int bikeId;
	/**
	 * Device currently on the bike in change-device mode; changeLocator always sends this field,
	 * not bindDevice's deviceId argument.
	 */
	private int deviceId;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to open the camera at
	 * once instead of waiting for the callback.
	 */
	private boolean hasSurface;
	private IntentSource intentSource;
	private InactivityTimer inactivityTimer;
	/**
	 * Rebuilt for each camera session: onResume clears it and initCamera creates it, and onPause
	 * quits it. While it is null, restartPreviewDelayed does nothing.
	 */
	private CaptureActivityHandler captureHandler;
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;
	private AmbientLightManager ambientLightManager;

	private TextView lightButton;
	private CameraView cameraView;
	private CameraManager cameraManager;
	private View layoutQrCode;
	private EditText qrCodeEdit;
	private ProgressDialog progressDialog;
	private HeaderBar titleBar = new HeaderBar();
	@Override
	public Handler getHandler() {
		return captureHandler;
	}

	@Override
	public CameraManager getCameraManager() {
		return cameraManager;
	}

	/**
	 * Launchers store the mode under "type" and any ids under "param_bike_id" or "param_dev_id",
	 * which onCreate reads back. Each does nothing but show a toast when canAddBike refuses.
	 */
	public static void startScan(Context context) {
		if (canAddBike(context)) {
			Intent intent = new Intent(context, CaptureActivity.class);
			intent.putExtra("type", MODE_SCAN);
			context.startActivity(intent);
		}
	}

	public static void startAddBike(Context context) {
		if (canAddBike(context)) {
			Intent intent = new Intent(context, CaptureActivity.class);
			intent.putExtra("type", MODE_ADD_BIKE);
			context.startActivity(intent);
		}
	}

	public static void startBindDevice(Context context, int deviceId) {
		if (canAddBike(context)) {
			Intent intent = new Intent(context, CaptureActivity.class);
			intent.putExtra("type", MODE_BIND_DEVICE);
			intent.putExtra("param_dev_id", deviceId);
			context.startActivity(intent);
		}
	}

	public static void startBindBike(Context context, int bikeId) {
		if (canAddBike(context)) {
			Intent intent = new Intent(context, CaptureActivity.class);
			intent.putExtra("type", MODE_BIND_BIKE);
			intent.putExtra("param_bike_id", bikeId);
			context.startActivity(intent);
		}
	}

	/**
	 * Only this launcher uses startActivityForResult, because change-device mode returns the bike
	 * id and scanned code to the caller on success.
	 */
	public static void startChangeDevice(Activity context, int bikeId, int currentDeviceId, int requestCode) {
		if (canAddBike(context)) {
			Intent intent = new Intent(context, CaptureActivity.class);
			intent.putExtra("type", MODE_CHANGE_DEVICE);
			intent.putExtra("param_bike_id", bikeId);
			intent.putExtra("param_dev_id", currentDeviceId);
			context.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Asks the application for a disabled message for the "mybikes_add" function; a non-null
	 * message means the feature is off, so it is shown and the launch is refused.
	 */
	private static boolean canAddBike(Context context) {
		BoltApplication bolt = (BoltApplication) context.getApplicationContext();
		String errorMessage = bolt.getFuncDisabledMessage("mybikes_add");
		if (errorMessage != null) {
			AppUtil.makeGeneralToast(context, errorMessage);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Does nothing before onResume has built a CameraManager, so torchOn and the button label stay
	 * as they were when the camera is not ready.
	 */
	private void setTorch(boolean on) {
		if (cameraManager != null) {
			cameraManager.setTorch(on);
			torchOn = on;
			if (on) {
				lightButton.setText(R.string.btn_close_flashlight);
				ViewUtils.setTopDrawable(context, R.drawable.ic_light_on, lightButton);
			} else {
				lightButton.setText(R.string.btn_open_flashlight);
				ViewUtils.setTopDrawable(context, R.drawable.ic_light_off, lightButton);
			}
		}
	}

	private View progressLayout;
	private View suitLayout;
	private HttpTask request;
	private EditText nickNameEdit;
	private BindebModel bindModel;
	private Context context;
	private BoltApplication app;
	private Handler handler;
	/**
	 * One of the MODE_ constants; an intent without "type" falls back to MODE_SCAN.
	 */
	private int scanType;
	/**
	 * True while the manual-entry panel is shown; handleDecode then drops camera results, and
	 * refreshScanState restores the panel from it.
	 */
	private boolean manualMode = false;
	private boolean torchOn = false;
	/**
	 * Set in onCreate when the camera permission is already held, or in
	 * onRequestPermissionsResult; onResume and onPause touch the camera only when it is true.
	 */
	private boolean permissionGranted = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();

		// Keeps the screen awake while scanning.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_capture);
		context = this;
		app = (BoltApplication) getApplication();
		handler = new Handler();
		titleBar.bindActivityHeader(this);
		titleBar.setTitleRes(R.string.title_device_bind);
		titleBar.setBackButton(this);
		scanType = getIntent().getIntExtra("type", MODE_SCAN);

		// Bind-bike and bind-device modes act at once from the intent ids without waiting for a
		// scan. A bike id of 0 or less is rejected with a toast and the screen closes.
		if (scanType == MODE_BIND_BIKE) {
			bikeId = getIntent().getIntExtra("param_bike_id", 0);
			if (bikeId > 0) {
				loadBikeAndAdd(bikeId);
			} else {
				AppUtil.makeGeneralToast(context, "车辆id错误！");
				finish();
			}
		} else if (scanType == MODE_BIND_DEVICE) {
			// A null QR code makes bindDevice use scanningBind with the given device id.
			bindDevice(0, getIntent().getIntExtra("param_dev_id", 0), null);
		} else if (scanType == MODE_CHANGE_DEVICE) {
			bikeId = getIntent().getIntExtra("param_bike_id", 0);
			deviceId = getIntent().getIntExtra("param_dev_id", 0);
		} else if (scanType == MODE_SCAN) {
			titleBar.setTitle("扫一扫");
			((TextView) findViewById(R.id.tvDesc)).setText("您可以扫描设备二维码或者车辆二维码进行绑定");

			findViewById(R.id.layoutManual).setVisibility(View.GONE);
		}

		findViewById(R.id.btnManual).setOnClickListener(this);

		cameraView = (CameraView) findViewById(R.id.cameraView);
		layoutQrCode = findViewById(R.id.layoutQrCode);
		qrCodeEdit = (EditText) findViewById(R.id.etQrCode);
		findViewById(R.id.btnBackScan).setOnClickListener(this);
		findViewById(R.id.btnBind).setOnClickListener(this);
		findViewById(R.id.btnFromPhoto).setOnClickListener(this);
		lightButton = (TextView) findViewById(R.id.btnLight);
		lightButton.setOnClickListener(this);
		bindHelper = new ResultPoller();
		progressLayout = findViewById(R.id.layoutProgress);
		suitLayout = findViewById(R.id.layout360Suit);
		vendorLogo = (ImageView) findViewById(R.id.ivDevVendor);
		modelText = (TextView) findViewById(R.id.tvDevModel);
		modelLogo = (ImageView) findViewById(R.id.ivDevModel);
		bindInfoText = (TextView) findViewById(R.id.tvBindDevinfo);
		
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		ambientLightManager = new AmbientLightManager(this);

		final View scanView = findViewById(R.id.viewScan);
		
		// CameraView reports its framing rectangle, and the scan overlay is resized to match it.
		// The layout change is posted to the UI thread because views may only be changed there.
		cameraView.setOnFramingRect(new CameraView.FramingRectListener() {
			@Override
			public void onFramingRect(Rect rect) {
				final Rect newRect = rect;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ViewGroup.LayoutParams layoutParams = scanView.getLayoutParams();
						layoutParams.width = newRect.width();
						layoutParams.height = newRect.height();
						scanView.setLayoutParams(layoutParams);
					}
				});
			}
		});

        //监听关闭扫码的事件
        LocalBroadcast.getInstance().register(closeReceiver);

		// Without camera permission the preview surface is hidden and the permission is requested.
		// The grant lands in onRequestPermissionsResult, and the onResume that follows the
		// permission dialog then starts the camera.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			((SurfaceView) findViewById(R.id.preview_view)).setVisibility(View.GONE);

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERM_REQ_CODE);
		} else {
			permissionGranted = true;
		}
	}

	/**
	 * Equals 32767.
	 */
	private static final int CAMERA_PERM_REQ_CODE = Short.MAX_VALUE;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first entry is read, because only the camera permission is requested.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			permissionGranted = true;
		}
	}

	/**
	 * Adds an existing bike by id, for a bike QR code or bind-bike mode. If that works, the bike
	 * list is reloaded, a BikeUnbindEvent with the new bike id is broadcast on
	 * "action_bike_un_bind", and the screen finishes whether or not the reload worked. If the add
	 * fails, only the progress dialog is hidden.
	 */
	private void loadBikeAndAdd(int bikeId) {
		HttpMethods.getInstance(context).addBike(bikeId, new HttpListener() {
			@Override
			public void onPrepare() {
				showProgress();
			}
			@Override
			public void onResult(String t) {
				ResultV2 result = new ResultV2(t);
				if (result.checkSuccess(context)) {
					final AddBikeModel model = JsonUtils.parseJsonObject(result.getData(), AddBikeModel.class);
					HttpMethods.getInstance(context).getBikeList(new HttpListener() {
						@Override
						public void onPrepare() {
						}
						@Override
						public void onResult(String t) {
							hideProgress();
							ResultV2 result = new ResultV2(t);
							if (result.isSuccess(context)) {
								AppUtil.makeGeneralToast(context, "添加车辆成功");
								// Flag 1 and the bike id go to listeners of "action_bike_un_bind"
								// so they can refresh.
								LocalBroadcast.getInstance().sendWithParam("action_bike_un_bind", new BikeUnbindEvent(1, model.bike_info.bike_id));
							} else {
								AppUtil.makeGeneralToast(context, "添加车辆成功，刷新车辆数据失败，请重新打开骑卫士！");
							}
							finish();
						}
					});
				} else {
					hideProgress();
				}
			}
		});
	}

	/**
	 * The panel slides over the camera view; camera decoding keeps running, but handleDecode
	 * discards its results while manualMode is true.
	 */
	private void showManualInput() {
		manualMode = true;
		titleBar.setTitle("手动绑定");
		titleBar.hideRightText();
		layoutQrCode.setVisibility(View.VISIBLE);
		layoutQrCode.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_open_enter));
	}
	
	private void hideManualInput() {
		AppUtil.hideKeyboard(this);
		manualMode = false;
		titleBar.setTitleRes(R.string.title_device_bind);
		titleBar.showRightText();
		layoutQrCode.setVisibility(View.GONE);
		layoutQrCode.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_close_exit));
	}
	
	/**
	 * Hides the device info panel; it is shown again only when a bind response carries a non-empty
	 * locatorname.
	 */
	private void showBindingProgress() {
		titleBar.setTitle("绑定中");
		progressLayout.setVisibility(View.VISIBLE);
		suitLayout.setVisibility(View.GONE);
		titleBar.hideRightText();
	}
	
	/**
	 * Restores the title and panels for the current manual or camera mode after a server reply,
	 * and always hides the binding progress.
	 */
	private void refreshScanState() {
		if (manualMode) {
			titleBar.setTitle("手动绑定");
			titleBar.hideRightText();
			layoutQrCode.setVisibility(View.VISIBLE);
		} else {
			titleBar.setTitleRes(R.string.title_device_bind);
			titleBar.showRightText();
			layoutQrCode.setVisibility(View.GONE);
		}
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without the permission only the overlay is redrawn and the camera stays closed.
		if (permissionGranted) {
			// A fresh CameraManager is built on every resume. captureHandler is cleared so
			// initCamera builds a new handler bound to this manager instead of reusing one tied
			// to the closed camera.
			cameraManager = new CameraManager(getApplication());
			captureHandler = null;
			cameraView.setCameraManager(cameraManager);
			cameraView.postInvalidate();

			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			surfaceView.setVisibility(View.VISIBLE);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			// initCamera runs either here or from surfaceCreated, never both for one session,
			// because surfaceCreated only acts when hasSurface was false.
			if (hasSurface) {
				// The activity was paused but not stopped, so the surface still exists.
				// Therefore
				// surfaceCreated() won't be called, so init the camera here.
				initCamera(surfaceHolder);
			} else {
				// Install the callback and wait for surfaceCreated() to init the camera.
				surfaceHolder.addCallback(this);
				// Needed on old platform versions for camera preview on a SurfaceView.
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			ambientLightManager.start(cameraManager);
			inactivityTimer.onResume();
			
			// Resets the decoder settings so initCamera builds a handler with default formats and
			// charset.
			intentSource = IntentSource.NONE;
			decodeFormats = null;
			characterSet = null;
			
		} else {
			cameraView.postInvalidate();
		}
		
	}

	@Override
	protected void onPause() {
		// Order matters: the handler is stopped before the driver is closed so no decode uses a
		// closed camera. The callback is removed only when no surface exists, since an existing
		// surface is reused by the next onResume.
		if (permissionGranted) {
			if (captureHandler != null) {
				captureHandler.quitSynchronously();
				captureHandler = null;
			}
			inactivityTimer.onPause();
			ambientLightManager.stop();
			cameraManager.closeDriver();
			if (!hasSurface) {
				SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
				SurfaceHolder surfaceHolder = surfaceView.getHolder();
				surfaceHolder.removeCallback(this);
			}
		}
		super.onPause();
	}

	@Override
	public void finish() {
		// Cancels the last stored HTTP task so its reply does not reach a closing screen.
		HttpTask.cancel(request);
		super.finish();
	}
	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		// Clears a reference held by the application, then drops the broadcast receiver registered
		// in onCreate.
		app.addBikeActivity = null;
		LocalBroadcast.getInstance().unregister(closeReceiver);
		super.onDestroy();
	}

    /**
	 * 处理物理按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CAMERA:
				// Handle these events so they don't launch the Camera app
				return true;
				// Use volume up/down to turn on light
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				setTorch(false);
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				setTorch(true);
				return true;
			case KeyEvent.KEYCODE_BACK:
				// Only a scan started from another app's intent returns RESULT_CANCELED here;
				// other back presses fall to the normal handling and onBackPressed.
				if (intentSource == IntentSource.NATIVE_APP_INTENT) {
					setResult(RESULT_CANCELED);
					finish();
					return true;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	/**
	 * A valid barcode has been found, so handle its text.
	 * 
	 * @param rawResult The contents of the barcode.
	 * @param scaleFactor amount by which thumbnail was scaled
	 * @param barcode A greyscale bitmap of the camera data which was decoded.
	 */
	@Override
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		// The torch is turned off after every decode. In manual mode the result is dropped and a
		// preview restart is queued so scanning goes on behind the panel.
		setTorch(false);
		if (manualMode) {
			restartPreview();
		} else {
			inactivityTimer.onActivity();
			handleScanResult(rawResult.getText());
		}
	}
	private String scanResult;
	/**
	 * Keeps the text in scanResult for the change-device reply, then routes it by mode. Add-bike
	 * mode always sends the raw text to bindDevice. Bind-bike mode accepts only bike codes and
	 * shows any other text in a message page. All other modes add a bike for a bike code, bind by
	 * the parsed id for a device code, and otherwise send the raw text as a QR code.
	 */
	private void handleScanResult(String scanResult) {
		this.scanResult = scanResult;
		if (MODE_ADD_BIKE == scanType) {
			bindDevice(bikeId, 0, scanResult);
		} else if (MODE_BIND_BIKE == scanType) {
			if (InsuranceCallBack.isBindBike(scanResult)) {
				int bikeId = InsuranceCallBack.parseLastSegmentId(scanResult);
				loadBikeAndAdd(bikeId);
			} else {
				OptionActivity.startWebWithMessageText(context, "扫描结果", scanResult);
			}
		} else {
			if (InsuranceCallBack.isBindBike(scanResult)) {
				int bikeId = InsuranceCallBack.parseLastSegmentId(scanResult);
				loadBikeAndAdd(bikeId);
			} else if (InsuranceCallBack.isBindDevice(scanResult)) {
				int deviceId = InsuranceCallBack.parseTrailingId(scanResult);
				// Change-device mode passes the scanned text to changeLocator; in other modes a
				// null code makes bindDevice call scanningBind with the parsed id.
				bindDevice(bikeId, deviceId, MODE_CHANGE_DEVICE == scanType ? scanResult : null);
			} else {
				bindDevice(bikeId, 0, scanResult);
			}
		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// A second open attempt, such as a late surface callback after onResume already opened the
		// camera, is logged and ignored.
		if (cameraManager.isOpen()) {
			BoltLogger.warn(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			// The handler is created once per session, as onResume sets it to null.
			if (captureHandler == null) {
				captureHandler = new CaptureActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
			}
		} catch (IOException ioe) {
			BoltLogger.warn(TAG, ioe);
			showCameraError();
		} catch (RuntimeException e) {
			BoltLogger.warn(TAG, "Unexpected error initializing camera", e);
			showCameraError();
		}
	}

	/**
	 * Display a pop-up message showing a camera error.
	 */
	private void showCameraError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(org.litepal.R.string.app_name));
		builder.setMessage(getString(R.string.msg_camera_framework_bug));
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Asks the handler to resume decoding after the delay; without a handler, as after onPause,
	 * the request is dropped.
	 */
	public void restartPreviewDelayed(long delayMS) {
		if (captureHandler != null) {
			captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnManual) {
			showManualInput();
		} else if (id == R.id.btnBackScan) {
			hideManualInput();
		} else if (id == R.id.btnBind) {
			// The typed code goes the QR-code path, so bindDevice calls addDevice, or
			// changeLocator in change-device mode. In bind-bike mode this bypasses the bike-code
			// check in handleScanResult.
			scanResult = qrCodeEdit.getText().toString();
			bindDevice(bikeId, 0, scanResult);
		} else if (id == R.id.btnFromPhoto) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// The picked image returns through onActivityResult with CODE_CHOOSE_PIC and is
			// decoded in handleImagePicked.
			startActivityForResult(intent, CODE_CHOOSE_PIC);
		} else if (id == R.id.btnLight) {
			setTorch(!torchOn);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the binding progress panel is shown, so the screen cannot be left
		// mid-bind; otherwise it first closes manual entry.
		if (progressLayout.getVisibility() == View.VISIBLE) {
			return;
		}
		if (layoutQrCode.getVisibility() == View.VISIBLE) {
			hideManualInput();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Binds a device and handles the server reply. In change-device mode it calls changeLocator
	 * with the field deviceId, reloads that bike and returns RESULT_OK with the bike id and
	 * scanResult. Otherwise an empty or null qrCode uses scanningBind by device id, and any other
	 * code uses addDevice. The reply code then chooses between starting the poller, a
	 * pending-request dialog, BindStateActivity or a bike chooser. The HTTP task is kept in
	 * request so finish can cancel it.
	 */
	private void bindDevice(final int bikeId, final int deviceId, final String qrCode) {
		AppUtil.hideKeyboard(this);
		if (scanType == MODE_CHANGE_DEVICE) {
			request = HttpMethods.getInstance(this).changeLocator(bikeId, this.deviceId, qrCode, new HttpListener() {
				@Override
				public void onPrepare() {
					showBindingProgress();
				}
				@Override
				public void onResult(String t) {
					refreshScanState();
					ResultV2 lr = new ResultV2(t);
					if (lr.checkSuccess(CaptureActivity.this)) {
						// Whether or not this reload works, the change went through and the screen
						// finishes; only the toast and the result intent differ.
						HttpMethods.getInstance(context).getBikeListForId(bikeId, new HttpListener() {
							@Override
							public void onPrepare() {
								showProgress();
							}
							@Override
							public void onResult(String t) {
								hideProgress();
								ResultV2 lr = new ResultV2(t);
								if (lr.checkSuccess(context)) {
									Intent intent = new Intent();
									intent.putExtra("param_id", String.valueOf(bikeId));
									intent.putExtra("param_qr", scanResult);
									setResult(Activity.RESULT_OK, intent);
									AppUtil.makeGeneralToast(context, "更换设备成功！");
								} else {
									AppUtil.makeGeneralToast(context, "更换设备成功，请刷新车辆信息！");
								}
								finish();
							}
						});
					} else {
						// A refused change resumes scanning after the one-second delay so the user
						// can try another code.
						restartPreview();
					}
				}
			});
		} else {
			HttpListener listener = new HttpListener() {
				@Override
				public void onPrepare() {
					showBindingProgress();
				}

				@Override
				public void onResult(String t) {
					ResultV2 result = new ResultV2(t);
					// The data is parsed before the code is checked, since every branch below
					// reads bindModel. A parse failure shows an error toast and restarts scanning.
					try {
						bindModel = JsonUtils.parseJsonObject(result.getData(), BindebModel.class);
					} catch (Exception e) {
						e.printStackTrace();
						refreshScanState();
						restartPreview();
						AppUtil.makeGeneralToast(context, "绑定出错！");
						return;
					}
					String code = result.getCode();
					// Success and code "07" both show the device details and start the poller. The
					// bike id from the response wins when positive; otherwise the bike id argument
					// is used. The poller's answer arrives in bindCallback.
					if (result.isSuccess(CaptureActivity.this) || "07".equals(code)) {
						if (!TextUtils.isEmpty(bindModel.pic_big)) {
							ImageLoader.getInstance().loadInto(CaptureActivity.this, bindModel.pic_big, modelLogo);
						}
						ImageLoader.getInstance().loadInto(CaptureActivity.this, bindModel.logo_small, vendorLogo);
						if (!TextUtils.isEmpty(bindModel.locatorname)) {
							suitLayout.setVisibility(View.VISIBLE);
							bindInfoText.setText(bindModel.locatorname);
						}
						modelText.setText(bindModel.model);
						channel = bindModel.channel;
						// The model is recorded with the application while polling, and
						// bindCallback removes it on success or when BindStateActivity takes over.
						app.addBoundBike(bindModel);
						bindHelper.start(CaptureActivity.this, bindModel.bike_id > 0 ? bindModel.bike_id : bikeId, bindModel.device_id, bindCallback);
					} else if ("34".equals(code)) {
						restartPreview();
						refreshScanState();
						try {
							JSONObject object = new JSONObject(result.getData());
							View contentView = LayoutInflater.from(CaptureActivity.this).inflate(R.layout.view_bind_request, null);
							TextView textView = (TextView) contentView.findViewById(R.id.tvWaitCheck);

							textView.setText(getString(R.string.lable_wait_check, AppUtil.maskPhoneNumber(object.optString("ownerphone"))));
							final Dialog dialog = new CustomDialog.Builder(CaptureActivity.this).setView(contentView).create();
							dialog.show();
							contentView.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
									dialog.dismiss();
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if ("48".equals(code)) {
						refreshScanState();
						// checkBindState returns true when BindStateActivity was started for this
						// result; otherwise scanning resumes.
						boolean handled = checkBindState(result, bindModel, REQUEST_FINISH);
						if (!handled) {
							restartPreview();
						}
					} else if ("110".equals(code)) {
						refreshScanState();
						showBikeChooserDialog(bindModel, deviceId, qrCode);
					} else {
						refreshScanState();
						boolean handled = checkBindState(result, bindModel, REQUEST_FINISH);
						if (!handled) {
							restartPreview();
						}
					}
				}
			};
			if (TextUtils.isEmpty(qrCode)) {
				request = HttpMethods.getInstance(this).scanningBind(bikeId, deviceId, listener);
			} else {
				request = HttpMethods.getInstance(this).addDevice(bikeId, qrCode, listener);
			}
		}
	}

	/**
	 * Creates a bike with the given nickname, flagged 1 when the scanned device is for a motorbike
	 * and 0 otherwise. It then reloads the bike list, broadcasts the new bike id, and repeats
	 * bindDevice on the new bike with the same device id and code. If the create or the reload
	 * fails, scanning restarts.
	 */
	private void addBikeAndBind(BindebModel bindModel, String nickName, final int deviceId, final String qrCode) {
		BikeInfoParams params = new BikeInfoParams(nickName, bindModel.isMotoBike() ? 1 : 0);
		HttpMethods.getInstance(context).addBikeWithParams(params, new HttpListener() {
			@Override
			public void onPrepare() {
				showProgress();
			}
			@Override
			public void onResult(String t) {
				ResultV2 result = new ResultV2(t);
				if (result.checkSuccess(context)) {
					final AddBikeModel model = JsonUtils.parseJsonObject(result.getData(), AddBikeModel.class);
					HttpMethods.getInstance(context).getBikeList(new HttpListener() {
						@Override
						public void onPrepare() {
						}
						@Override
						public void onResult(String t) {
							hideProgress();
							ResultV2 rv = new ResultV2(t);
							if (rv.isSuccess(context)) {
								LocalBroadcast.getInstance().sendWithParam("action_bike_un_bind", new BikeUnbindEvent(1, model.bike_info.bike_id));
								bindDevice(model.bike_info.bike_id, deviceId, qrCode);
							} else {
								restartPreview();
								AppUtil.makeGeneralToast(context, "添加车辆成功，刷新本地数据失败！");
							}
						}
					});
				} else {
					hideProgress();
					restartPreview();
				}
			}
		});
	}

	/**
	 * Limits the nickname to 10 characters: when sequence, captured in beforeTextChanged, is
	 * longer than 10, the character just before the cursor range is deleted and the cursor put
	 * back at its old start. Typing an 11th character at the end with the cursor at 11 deletes
	 * index 10 and puts the cursor at 11.
	 */
	TextWatcher nickNameWatcher = new TextWatcher() {
		private CharSequence sequence;
		private int selectionStart;
		private int selectionEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			sequence = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			selectionStart = nickNameEdit.getSelectionStart();
			selectionEnd = nickNameEdit.getSelectionEnd();
			if (sequence.length() > 10) {
				AppUtil.makeGeneralToast(context, "已到输入上限");
				s.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionStart;
				nickNameEdit.setText(s);
				nickNameEdit.setSelection(tempSelection);
			}
		}
	};

	/**
	 * Asks for a nickname and, once InputValidator accepts it, goes on to addBikeAndBind. Cancel
	 * or any other dismissal restarts scanning through the dismiss listener.
	 */
	private void showNicknameDialog(final BindebModel bindModel, final int deviceId, final String qrCode) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_update_nickname, null);
		nickNameEdit = (EditText) contentView.findViewById(R.id.etNickName);
		nickNameEdit.setHint("最多10个字");
		nickNameEdit.addTextChangedListener(nickNameWatcher);
		new CustomDialog.Builder(context)
				.setTitle("请为新车取个名字")
				.setView(contentView)
				.setCancelOnTouch(false)
				.setNegativeButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String nickName = nickNameEdit.getText().toString().trim();
						String errorMessage = InputValidator.validateVehicleName(nickName);
						if (errorMessage != null) {
							AppUtil.makeGeneralToast(context, errorMessage);
						} else {
							((Dialog) dialog).setOnDismissListener(null);
							dialog.dismiss();
							addBikeAndBind(bindModel, nickName, deviceId, qrCode);
						}
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						restartPreview();
					}
				}).create().show();

	}

	/**
	 * Warns that the device type does not match the chosen bike, named from the locally stored
	 * bike info. Confirming repeats bindDevice on that bike; either choice dismisses the dialog
	 * and so restarts scanning.
	 */
	private void showDeviceNotConformDialog(final int bikeId, final int deviceId, final String qrCode) {
		BikeInfoModel model = UserInfoStorage.getInstance().getBikeInfo(bikeId);
		CustomDialog dialog = new CustomDialog.Builder(context)
				.setTitle(R.string.dialog_title_device_notconform)
				.setMessage(getString(R.string.dialog_msg_device_notconform, model.name))
				.setNegativeButton("不更改", null)
				.setPositiveButton("更改", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bindDevice(bikeId, deviceId, qrCode);
			}
		}).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				restartPreview();
			}
		});
		dialog.show();
	}

	/**
	 * Lists the bikes that have fewer than 5 devices, plus a "new bike" entry with no value when
	 * the user has fewer than 5 bikes or no list. With 5 bikes of which 2 have 5 devices, the list
	 * holds the other 3 and no new-bike entry.
	 */
	private List<WheelView.WheelItem> buildBikeWheelItems(BindebModel bindModel, List<BikeInfoModel> bikeList) {
		List<WheelView.WheelItem> items = new ArrayList<WheelView.WheelItem>();
		if (bikeList != null) {
			for (BikeInfoModel model : bikeList) {
				boolean binded = model.getDeviceSize() >= 5;
				if (!binded) {
					items.add(new WheelView.WheelItem(model.name, model));
				}
			}
		}
		if (bikeList == null || bikeList.size() < 5) {
			items.add(new WheelView.WheelItem("新建车辆"));
		}
		return items;
	}

	private void showBikeChooserDialog(final BindebModel bindModel, final int deviceId, final String qrCode) {
		final WheelView wheelView = new WheelView(context);
		List<BikeInfoModel> bikeList = UserInfoStorage.getInstance().getBikeList();
		String title;
		// A null or empty list means the only choice offered is the new-bike entry.
		if (bikeList == null || bikeList.isEmpty()) {
			title = "您目前无可选车辆，\n请先新建车辆";
		} else {
			title = "您有多部车辆，\n请选择车辆";
		}
		wheelView.setItems(buildBikeWheelItems(bindModel, bikeList));
		CustomDialog dialog = new CustomDialog.Builder(context)
				.setCancelOnTouch(false)
				.setTitle(title)
				.setView(wheelView)
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(R.string.btn_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								// A null value marks the new-bike entry built in
								// buildBikeWheelItems.
								final BikeInfoModel selectedBike = (BikeInfoModel) wheelView.getSeletedItem().getValue();
								if (selectedBike == null) {
									((Dialog) dialog).setOnDismissListener(null);
									showNicknameDialog(bindModel, deviceId, qrCode);
									dialog.dismiss();
								} else {
									// Only a motorbike device on a bike that is not a motorbike
									// asks for confirmation; every other pair binds at once.
									if (bindModel.isMotoBike() && !selectedBike.isMotoBike()) {
										showDeviceNotConformDialog(selectedBike.bike_id, deviceId, qrCode);
										dialog.dismiss();
									} else {
										bindDevice(selectedBike.bike_id, deviceId, qrCode);
										dialog.dismiss();
									}
								}
							}
						}
				).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				restartPreview();
			}
		});
		dialog.show();
	}

	/**
	 * Every failed or abandoned bind resumes decoding after one second so the same code is not
	 * decoded again at once.
	 */
	private void restartPreview() {
		restartPreviewDelayed(1000L);
	}
	
	/**
	 * Distribution channel from the last bind response, sent as an analytics parameter when the
	 * bind is confirmed.
	 */
	private String channel;
	private ResultPoller bindHelper;

    /**
     * 监听绑定车辆的结果
     */
	private HttpListener bindCallback = new HttpListener() {
		@Override
		public void onPrepare() {
			
		}
		@Override
		public void onResult(String t) {
			if (isFinishing()) {
				return;
			}
			ResultV2 result = new ResultV2(t);
			CaptureActivity.this.refreshScanState();
			if (result.isSuccess(CaptureActivity.this)) {
				MobclickAgent.onEvent(context, "bind_success");
				if (!TextUtils.isEmpty(channel)) {
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("distchannel", channel);
					MobclickAgent.onEvent(context, "distchannel", parameters);
				}
				app.removeBoundBike(bindModel);
				AppUtil.makeGeneralToast(context, "绑定成功！");
				HttpMethods.getInstance(context).getBikeList(new HttpListener() {
					@Override
					public void onPrepare() {

					}

					@Override
					public void onResult(String t) {
						ResultV2 result2 = new ResultV2(t);
						// If the reload fails the method returns here, so the screen stays open
						// and no later broadcast is sent.
						if (result2.checkSuccess(context)) {
							LocalBroadcast.getInstance().sendWithParam("action_un_bind_device", new UnbindDeviceEvent(1, bindHelper.getDeviceId(), bindHelper.getDeviceType()));
						} else {
							return;
						}

						// After a scan or add-bike bind, a bike that is not a motorbike and now
						// has exactly one device also triggers "action_main_dialog".
						if (MODE_ADD_BIKE == scanType || MODE_SCAN == scanType) {
							BikeInfoModel bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bindModel.bike_id);
							if (bikeInfo != null && !bikeInfo.isMotoBike() && bikeInfo.getDeviceSize() == 1) {
								LocalBroadcast.getInstance().sendWithParam("action_main_dialog", new ValueEvent(1, bindHelper.getDeviceId(), bindHelper.getDeviceType()));
							}
						}

						// The 500 ms delay lets the success toast be seen before the screen
						// closes.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 500);

					}
				});

			} else {
				boolean handled = checkBindState(result, bindModel, REQUEST_FINISH);
				if (!handled) {
					restartPreview();
				} else {
					app.removeBoundBike(bindModel);
				}
				String code = result.getCode();

				// Code "07" sets RESULT_OK with that code; every other failure sets
				// RESULT_CANCELED with "33", and an analytics event is sent only when the code
				// really is "33".
				if ("07".equals(code)){
					Intent intent = new Intent();
					intent.putExtra("param_bike_id", bindHelper.getDeviceId());
					intent.putExtra("param_dev_id", bindHelper.getDeviceType());
					intent.putExtra("param", code);
					setResult(Activity.RESULT_OK, intent);
				}else {
					if ("33".equals(code)){
						MobclickAgent.onEvent(context, "bind_failed");
					 }
					Intent intent = new Intent();
					intent.putExtra("param_bike_id", bindHelper.getDeviceId());
					intent.putExtra("param_dev_id", bindHelper.getDeviceType());
					intent.putExtra("param", "33");
					setResult(Activity.RESULT_CANCELED, intent);
				}
			}
		}
	};
	
	/**
	 * Returns what BindStateActivity.startForBindResult returns; bindDevice and bindCallback treat
	 * true as meaning that screen took over.
	 */
	public boolean checkBindState(ResultV2 result, BindebModel model, int requestCode) {
		return BindStateActivity.startForBindResult(this, result, model, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled picker, are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CODE_CHOOSE_PIC:
					handleImagePicked(data);
					break;

				case REQUEST_FINISH:
					finish();
					break;
			}
		}
	}

	/**
	 * Scales the picked image to at most 480 by 480 before decoding. An empty result shows a hint
	 * that the image must contain a QR code; any exception, including a failed read of the picked
	 * image, shows a toast about storage permission.
	 */
	private void handleImagePicked(Intent data) {
		Uri uri = data.getData();
		try {
			final String qrResult = QrCodeDecoder.decodeQrCode(BitmapUtil.decodeSampledUri(getContentResolver(), uri, 480, 480));
			if (TextUtils.isEmpty(qrResult)) {
				new CustomDialog.Builder(context).setTitle("提示").setMessage("请确认选择的图片中包含二维码，否则将无法识别").setPositiveButton(R.string.btn_confirm, null).create().show();
			} else {
				handleScanResult(qrResult);
			}
		} catch (Exception e) {
			AppUtil.makeGeneralToast(CaptureActivity.this, "选择图片出错，请检查应用\"存储空间\"权限后重试！");
			e.printStackTrace();
		}
	}

    //关闭扫码的广播接收器
    private LocalBroadcast.OnEvent closeReceiver = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            // The isFinishing check keeps a repeated close broadcast from calling finish twice.
            if (!isFinishing()) {
                if (ACTION_CLOSE_CAPTURE.equals(action)) {
                    finish();
                }
            }
        }

        @Override
        public String[] registerActions() {
            return new String[]{ACTION_CLOSE_CAPTURE};
        }
    };

	/**
	 * The first call creates the dialog with ProgressDialog.show, which already displays it; later
	 * calls reuse and show the same instance.
	 */
	public void showProgress() {
		if (!isFinishing()) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, null, "请稍候...");
			}
			progressDialog.show();
		}
	}

	public void showProgressWithMessage(String message) {
		if (!isFinishing()) {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, null, "请稍候...");
			}
			progressDialog.setMessage(message);
			progressDialog.show();
		}
	}

	/**
	 * The message is reset to the default before dismissing, so text set by
	 * showProgressWithMessage does not carry over to the next showProgress.
	 */
	public void hideProgress() {
		if (!isFinishing()) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.setMessage("请稍候...");
					progressDialog.dismiss();
				}
			}
		}
	}

}
