/*
 * Shows and manages one GPS device bound to a bike: its name, bind and activation dates, warranty,
 * remaining service time, firmware version, QR code and a lowest-price discount label, plus rows
 * for unbinding, rebinding, recharging, restarting and opening the bind code. onCreate looks the
 * bike and device up in UserInfoStorage from the intent ids, fills the views and starts the
 * network loads. Each row click goes through onClick to a dialog, a network call or another
 * screen. Restarting sends a reboot command and then repeatedly polls for its status using shared
 * rebootStartTime, rebootDelay and rebootCount fields. Results from child screens refresh the data
 * and then close this screen.
 */
package com.elmetra.qws.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.event.BikeUnbindEvent;
import com.elmetra.qws.event.OtaEvent;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.bike.upgrade.CheckDeviceFirmModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.DecimalUtils;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.DeviceUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.UrlBuilder;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.submarine.R;
import com.google.zxing.WriterException;

public class GpsMgrActivity extends BaseFragmentActivity implements View.OnClickListener {

	private BikeInfoModel bike;
	private DeviceInfoModel device;

	private TextView titleText;
	private TextView rebindText;
	private LinearLayout unbindLayout;
	private LinearLayout rechargeLayout;
	private LinearLayout rebindLayout;
	private LinearLayout restartLayout;
	private LinearLayout chinaMobileLayout;
	private LinearLayout warrantyTimeLayout;

	private HeaderBar headerBar = new HeaderBar();
	private LinearLayout renameLayout;
	private LinearLayout qrLayout;
	private View alphaLayout;
	private ImageView devCodeImage;
	private TextView devNameText;
	private TextView bindTimeText;
	private TextView activateTimeText;
	private TextView warrantyTimeText;
	private TextView versionText;
	private TextView remainTimeText;
	private TextView discountText;

	public static final int REQUEST_REFRESH = 1;
	public static final int REQUEST_BIND = 2;
	private LinearLayout hideLayout;
	public static final int REQUEST_CAPTURE = 5;

	/**
	 * Refreshes the firmware label when an "OTAEvent" broadcast carries the message "112". It is
	 * registered in onCreate and unregistered in onDestroy, and it returns early once the activity
	 * is finishing so it never updates dead views.
	 */
	private LocalBroadcast.OnEvent eventListener = new LocalBroadcast.OnEvent() {

		@Override
		public void onEvent(Context context, String action,
				LocalBroadcast.BroadcastParam param) {
			if (isFinishing()) {
				return;
			}
			if ("OTAEvent".equals(action)
					&& "112".equals(((OtaEvent) param).getMessage())) {
				loadFirmwareVersion();
			}
		}

		@Override
		public String[] registerActions() {
			return new String[] { "OTAEvent" };
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gps_mgr);
		headerBar.bindActivityHeader(this);
		headerBar.setBackButton(this);

		LocalBroadcast.getInstance().register(eventListener);

		renameLayout = (LinearLayout) findViewById(R.id.ll_rename);
		devNameText = (TextView) findViewById(R.id.tv_dev_name);

		qrLayout = (LinearLayout) findViewById(R.id.ll_qc);
		hideLayout = (LinearLayout) findViewById(R.id.ll_hide);
		alphaLayout = findViewById(R.id.layoutAlpha);
		devCodeImage = (ImageView) findViewById(R.id.ivDevCode);
		rebindText = (TextView) findViewById(R.id.tvRebind);
		titleText = (TextView) findViewById(R.id.tvTitle);
		discountText = (TextView) findViewById(R.id.tvDiscount);
		bindTimeText = (TextView) findViewById(R.id.tv_bind_time);
		activateTimeText = (TextView) findViewById(R.id.tv_activate_time);
		warrantyTimeText = (TextView) findViewById(R.id.tv_warranty_time);
		versionText = (TextView) findViewById(R.id.tv_version_code);
		remainTimeText = (TextView) findViewById(R.id.tv_remain_time);

		rechargeLayout = (LinearLayout) findViewById(R.id.ll_recharge);
		unbindLayout = (LinearLayout) findViewById(R.id.ll_unbind_car);
		rebindLayout = (LinearLayout) findViewById(R.id.ll_rebind_car);
		restartLayout = (LinearLayout) findViewById(R.id.ll_restart_dev);
		chinaMobileLayout = (LinearLayout) findViewById(R.id.layoutChinaMobile);
		warrantyTimeLayout = (LinearLayout) findViewById(R.id.ll_warranty_time);

		// A non-null disabled message means the function is turned off, so the row is disabled and
		// never fires its click.
		if (app.getFuncDisabledMessage("servicestatus_buy") != null) {
			rechargeLayout.setEnabled(false);
		}

		if (app.getFuncDisabledMessage("mybikes_bikedetail_qr") != null) {
			qrLayout.setEnabled(false);
		}

		Intent intent = getIntent();
		int bike_id = intent.getIntExtra("param_bike_id", 0);
		int device_id = intent.getIntExtra("param_dev_id", 0);
		// A bike or device that can no longer be found (for example, already unbound) leaves the
		// screen right away; loadDevice has already shown the toast.
		if (!loadDevice(bike_id, device_id)) {
			onBackPressed();
		} else {
			initDeviceViews();
			loadDiscount();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcast.getInstance().unregister(eventListener);
	}

	public static final int REQUEST_UPGRADE = 6;

	/**
	 * Resolves the bike and device from cached user info; a device_id of zero or less selects the
	 * bike's main device. Returns false, after a toast, when either one is missing, and then the
	 * bike and device fields may hold null.
	 */
	private boolean loadDevice(int bike_id, int device_id) {
		bike = UserInfoStorage.getInstance().getBikeInfo(bike_id);
		if (bike == null) {
			AppUtil.makeGeneralToastFromResource(context,
					R.string.error_bike_unbind);
			return false;
		}

		if (device_id <= 0) {
			device = bike.getMainDevice();
		} else {
			device = bike.getDeviceById(device_id);
		}
		if (device == null) {
			AppUtil.makeGeneralToastFromResource(context,
					R.string.error_device_unbind);
			return false;
		}

		return true;
	}

	/**
	 * China Mobile devices hide chinaMobileLayout, activated devices show it, and both get the
	 * "更换设备" rebind label. Any other device shows the layout and keeps the label from the layout
	 * file.
	 */
	private void initDeviceViews() {
		if (device.isChinaMobileDev()) {
			rebindText.setText("更换设备");
			chinaMobileLayout.setVisibility(View.GONE);
		} else if (device.isActivate()) {
			rebindText.setText("更换设备");
			chinaMobileLayout.setVisibility(View.VISIBLE);
		} else {
			chinaMobileLayout.setVisibility(View.VISIBLE);
		}
		bindDevice(device);
	}

	private void bindDevice(DeviceInfoModel dev) {
		showDeviceInfo(dev);
		bindClickListeners();
	}

	private void bindClickListeners() {
		qrLayout.setOnClickListener(this);
		rechargeLayout.setOnClickListener(this);
		unbindLayout.setOnClickListener(this);
		rebindLayout.setOnClickListener(this);
		restartLayout.setOnClickListener(this);
		renameLayout.setOnClickListener(this);
		findViewById(R.id.layout_version).setOnClickListener(this);

		// The warranty row is clickable and shows an arrow only when the bike is not
		// isMobileCustom. Otherwise 0 is passed in place of the arrow drawable.
		if (!bike.isMobileCustom()) {
			warrantyTimeLayout.setOnClickListener(this);
			ViewUtils.setRightDrawable(context, R.drawable.ic_arrow2,
					warrantyTimeText);
		} else {
			ViewUtils.setRightDrawable(context, 0, warrantyTimeText);
		}
	}

	/**
	 * Fills every info view from dev. It also runs again from onActivityResult after the device is
	 * reloaded, so each branch sets both text and color to overwrite what the last pass left.
	 */
	private void showDeviceInfo(DeviceInfoModel dev) {
		titleText.setText(dev.showDevName());
		// The section in hideLayout is shown only to the bike's master user.
		if (bike.isMaster()) {
			hideLayout.setVisibility(View.VISIBLE);
		} else {
			hideLayout.setVisibility(View.GONE);
		}

		devNameText.setText(dev.showDevName());
		bindTimeText.setText(dev.service.binded_date);
		activateTimeText.setText(dev.service.activated_date);
		warrantyTimeText.setText(dev.warranty);

		// Priority of the remaining-time label: expired service shows red "已过期", then unused
		// service shows a red call-support prompt, then isServiceDay shows the days left in
		// orange. Anything else shows the days left in black.
		if (dev.isServiceDueTo()) {
			remainTimeText.setText("已过期");
			remainTimeText.setTextColor(0xffff0000);
		} else {
			if (dev.isServiceNotUse()) {
				remainTimeText.setText("请致电客服重新开通服务");
				remainTimeText.setTextColor(0xffff0000);
			} else if (dev.isServiceDay()) {
				remainTimeText.setText(dev.service.left_days + "天");
				remainTimeText.setTextColor(getResources().getColor(
						R.color.orange));
			} else {
				remainTimeText.setText(dev.service.left_days + "天");
				remainTimeText.setTextColor(Color.BLACK);
			}
		}

		versionText.setText(dev.getProjectVersion());

		// The server check may replace the version text set just above with an upgrade prompt.
		loadFirmwareVersion();

		// Renders a small 20dp QR code of the device's QR payload. If encoding throws
		// WriterException, it is only logged and the image stays empty.
		try {
			int len = DensityUtil.getInstance(context).dp2px(20.0F);
			Bitmap qrimage = BitmapUtil.createQrCode(len, dev.getDeviceQr(context));
			devCodeImage.setImageBitmap(qrimage);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server whether newer firmware exists. It is called on first display, on the OTA
	 * "112" event and after returning from the upgrade screen. When there is nothing new, it
	 * copies the warranty text's colors to undo an earlier red prompt. A failed response leaves
	 * the label untouched.
	 */
	private void loadFirmwareVersion() {
		HttpMethods.getInstance(context).checkDeviceFirmware(bike.bike_id,
				device.device_id, new HttpListener() {

					@Override
					public void onResult(String result) {
						ResultV2 response = new ResultV2(result);
						if (isFinishing()) {
							return;
						}
						if (response.isSuccess(context)) {
							CheckDeviceFirmModel model = JsonUtils
									.parseJsonObject(response.getData(),
											CheckDeviceFirmModel.class);
							if (model.hasNewVersion()) {
								versionText.setText("有新版本点击升级");
								versionText.setTextColor(0xffff0000);
							} else {
								versionText.setTextColor(warrantyTimeText
										.getTextColors());
								versionText.setText(device.getProjectVersion());
							}

						}
					}

					@Override
					public void onPrepare() {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_version:
			startActivityForResult(DeviceUpgradeActivity.newIntent(context,
					bike.bike_id, device.device_id), REQUEST_UPGRADE);
			break;
		case R.id.ll_qc: // 绑定码
			showBindCode();
			break;
		case R.id.ll_warranty_time:
			Intent intent = new Intent();
			intent.putExtra("param_url",
					new UrlBuilder().buildWarrantyTimeUrl(context,
							device.model_id, device.model_type_id, 10));
			OptionActivity.startWebWithIntent(context, intent);
			break;
		// The master user must confirm in a dialog first. Other users unbind straight away.
		case R.id.ll_unbind_car: // 解绑
			if (bike.isMaster()) {
				new CustomDialog.Builder(context)
						.setTitle("解绑协议")
						.setMessage(
								"解绑后，您将无法收到报警提醒及位置数据。您设备内剩余的服务期不会暂停，将继续处于服务状态。")
						.setNegativeButton(R.string.btn_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.btn_confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										unbindDevice();
										dialog.dismiss();
									}
								}).create().show();
			} else {
				unbindDevice();
			}
			break;

		case R.id.ll_rebind_car: // 重新绑定
			rebindDevice();
			break;
		case R.id.ll_recharge: // 充值
			CreateOrderActivity.launchBuyServiceActivity(GpsMgrActivity.this,
					bike.bike_id, device.device_id, 1);
			break;
		case R.id.ll_restart_dev: // 重启设备
			showRestartDialog();
			break;
		}
	}

	/**
	 * Keeps the request handle in the inherited helper field. unbindCallback shows a loading state
	 * and, on success, broadcasts the unbind and closes the screen.
	 */
	private void unbindDevice() {
		helper = HttpMethods.getInstance(context).unbindDevice(bike.bike_id,
				device.device_id, unbindCallback);
	}

	/**
	 * A disabled-function message wins and is only toasted. China Mobile or activated devices go
	 * to CaptureActivity to scan a replacement under REQUEST_CAPTURE. Any other device is rebound
	 * directly through the server, with a loading indicator shown from onPrepare until the result
	 * arrives.
	 */
	private void rebindDevice() {
		String toast = app.getFuncDisabledMessage("mybikes_bikedetail_rebind");
		if (toast != null) {
			showToast(toast);
		} else if (device.isChinaMobileDev() || device.isActivate()) {
			CaptureActivity.startChangeDevice(this, bike.bike_id,
					device.device_id, REQUEST_CAPTURE);
		} else {
			HttpMethods.getInstance(context).rebindBike(bike.bike_id,
					device.device_id, new HttpListener() {
						@Override
						public void onResult(String result) {

							hideLoading2();

							ResultV2 response = new ResultV2(result);
							if (response.checkSuccess(context)) {
								showToast("重新绑定成功！");
							}
						}

						@Override
						public void onPrepare() {
							showLoading2();
						}
					});
		}
	}

	// number of reboot status polls done so far
	private long rebootCount = 0;

	/**
	 * Shows the lowest discount among the listed products. Starting from 1, products with
	 * discounts 0.9 and 0.85 give 0.85, which is shown as "立享8.5折" (0.85 × 10 formatted as "#.#").
	 * An empty list keeps 1 and clears the text. A null list leaves the text as it was.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void loadDiscount() {
		HttpMethods.getInstance(context).listProducts("1", device.device_id,
				new HttpListener() {

					@Override
					public void onResult(String response) {
						hideLoadingView();

						ResultV2 result = new ResultV2(response);
						if (result.checkSuccess(context)) {
							ProductsModel products = JsonUtils
									.parseJsonObject(result.getData(),
											ProductsModel.class);
							if (products.prods != null) {
								double discount = 1d;
								for (ProductsModel.ProductModel model : products.prods) {
									discount = Math.min(discount, model.discount);
								}
								if (discount < 1d) {
									discountText.setText("立享"
											+ DecimalUtils.format(discount * 10, "#.#")
											+ "折");
								} else {
									discountText.setText(null);
								}
							}
						}
					}

					@Override
					public void onPrepare() {
						showLoadingView();
					}
				});
	}

	/**
	 * Set in the poll's onPrepare to when the current status request started, so the wait before
	 * the next poll counts that request's round trip.
	 */
	private long rebootStartTime;
	/**
	 * Minimum time in ms from one poll request's start to the next. It starts at 30000 and drops
	 * by 5000 after each handled poll.
	 */
	private long rebootDelay;

	private void showRestartDialog() {
		String str = getResources().getString(R.string.msg_prompt);
		new CustomDialog.Builder(context).setTitle("重启设备")
				.setMessage(Html.fromHtml(str)).setNegativeButton("放弃", null)
				.setPositiveButton("重启设备", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						restartDevice();
					}
				}).create().show();
	}

	/**
	 * On success, sends "action_bike_un_bind" with a BikeUnbindEvent for this bike so other
	 * listeners learn of the unbind, then closes the screen. A failed result leaves the screen
	 * open.
	 */
	private HttpListener unbindCallback = new HttpListener() {
		@Override
		public void onResult(String result) {
			hideLoading2();

			ResultV2 response = new ResultV2(result);
			if (response.checkSuccess(context)) {
				showToast("车辆解绑成功！");

				LocalBroadcast.getInstance().sendWithParam(
						"action_bike_un_bind",
						new BikeUnbindEvent(2, bike.bike_id));
				onBackPressed();
			}
		}

		@Override
		public void onPrepare() {
			showLoading2();
		}
	};

	/**
	 * A "75" code means to keep polling. The next poll waits until rebootDelay has passed since
	 * this request started. For example, if the first answer comes after 2000 ms, the wait is
	 * 28000 ms and rebootDelay becomes 25000. From the seventh poll the delay is zero or negative,
	 * so polls follow at once. Any other code ends polling with a success toast or the failure
	 * dialog. The result of the twelfth poll, reached when rebootCount is 11, is not examined and
	 * shows the failure dialog.
	 */
	private void pollRebootStatus() {
		helper = HttpMethods.getInstance(context).checkLocatorReboot(bike.bike_id,
				device.device_id, 1, new HttpListener() {

					@Override
					public void onResult(String result) {
						if (isFinishing()) {
							return;
						}

						ResultV2 response = new ResultV2(result);
						if (rebootCount >= 11) {
							alphaLayout.setVisibility(View.GONE);
							showRebootFailedDialog();
							return;
						} else {
							if ("75".equals(response.getCode())) {
								long dist = System.currentTimeMillis()
										- rebootStartTime;
								if (rebootDelay < dist) {
									pollRebootStatus();
								} else {
									// Waits out the rest of rebootDelay, which is still the value
									// before the decrement below.
									new Handler()
											.postDelayed(new Runnable() {

												@Override
												public void run() {
													pollRebootStatus();
												}
											}, rebootDelay - dist);
								}
							} else {
								if (response.checkSuccess(context)) {
									showToast("重启成功！");
									alphaLayout.setVisibility(View.GONE);
									// Marks this screen's result as OK for its caller after a
									// confirmed reboot.
									setResult(RESULT_OK);
								} else {
									showRebootFailedDialog();
									alphaLayout.setVisibility(View.GONE);
								}
							}
						}

						rebootDelay -= 5000;
						rebootCount++;
					}

					@Override
					public void onPrepare() {
						rebootStartTime = System.currentTimeMillis();
					}
				});
	}

	/**
	 * Every variant offers "重试", which runs restartDevice again and so resets the poll state.
	 * Motorbikes get a plain message dialog. Other bikes get a custom layout, with one layout for
	 * G500 devices and another for the rest.
	 */
	public void showRebootFailedDialog() {
		if (bike.isMotoBike()) { //摩托车换个dialog
			new CustomDialog.Builder(context)
					.setTitle("提示")
					.setMessage("      抱歉，重启失败！请重试或尝试手动重启！")
					.setNegativeButton("取消", null)
					.setPositiveButton("重试",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									restartDevice();
								}
							}).create().show();
		} else {
			View layout = device.isG500() ? getLayoutInflater().inflate(
					R.layout.dialog_reboot_g500, null) : getLayoutInflater()
					.inflate(R.layout.dialog_reboot, null);
			new CustomDialog.Builder(context)
					.setTitle("重启设备")
					.setView(layout)
					.setNegativeButton("取消", null)
					.setPositiveButton("重试",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									restartDevice();
								}
							}).create().show();
		}
	}

	/**
	 * Resets the poll state before sending the reboot command so that a retry starts again from a
	 * 30000 ms delay and a count of zero. The alphaLayout overlay shown in onPrepare stays up
	 * through polling and is hidden on each success or failure branch.
	 */
	public void restartDevice() {
		rebootStartTime = 0;
		rebootDelay = 30000;
		rebootCount = 0;

		helper = HttpMethods.getInstance(context).rebootLocator(bike.bike_id,
				device.device_id, new HttpListener() {

					@Override
					public void onResult(String result) {
						if (isFinishing()) {
							return;
						}

						headerBar.hideLoading();

						ResultV2 response = new ResultV2(result);
						if (response.isSuccess(context)) {
							pollRebootStatus();
						} else {
							alphaLayout.setVisibility(View.GONE);
							showRebootFailedDialog();
						}
					}

					@Override
					public void onPrepare() {
						alphaLayout.setVisibility(View.VISIBLE);
					}
				});
	}

	/**
	 * Shows the device's bind QR code at two thirds of the screen width, with its name and QR
	 * text. A long press copies the text through the ClipboardManager that suits the platform
	 * level. A WriterException is only logged, and then no dialog appears.
	 */
	private void showBindCode() {
		try {
			int len = DensityUtil.getInstance(context).getScreenWidth() * 2 / 3;
			Bitmap qrimage = BitmapUtil.createQrCode(len, device.qr);

			View layout = LayoutInflater.from(context).inflate(
					R.layout.dialog_bindcode, null);
			TextView devName = (TextView) layout.findViewById(R.id.tvDevName);
			ImageView image = (ImageView) layout.findViewById(R.id.ivQrImage);
			TextView qrText = (TextView) layout.findViewById(R.id.tvQr);
			image.setImageBitmap(qrimage);
			devName.setText(device.name);
			qrText.setText(device.qr);
			qrText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (DeviceUtils.isHoneycombOrLater()) {
						ClipboardManager c = (ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						c.setPrimaryClip(ClipData.newPlainText("设备号",
								device.qr));
					} else {
						android.text.ClipboardManager c = (android.text.ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						c.setText(device.qr);
					}
					AppUtil.makeGeneralToast(context, "设备编号已复制");
					return true;
				}
			});
			new CustomDialog.Builder(context).setView(layout).create().show();
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs only on RESULT_OK. REQUEST_REFRESH reloads the device from storage and redraws it,
		// and REQUEST_UPGRADE rechecks the firmware. For every request code, including
		// REQUEST_CAPTURE, the screen then passes RESULT_OK to its caller and closes.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_REFRESH:
				if (loadDevice(bike.bike_id, device.device_id)) {
					showDeviceInfo(device);
				}
				break;

			case REQUEST_UPGRADE:
				loadFirmwareVersion();
				break;
			}
			setResult(RESULT_OK);
			onBackPressed();
		}
	}
}
