/*
 * Sends remote-control commands for the current device and shows their progress. onCreate reads
 * the current device from DataManager, builds its function buttons, registers for device-status
 * pushes and starts a status poll every 4000 ms. Each button calls the matching operateParams
 * method and sends operateParams. While a command is pending, blinkHandler switches the lights and
 * info text every 300 ms. A command ends through stopBlink when the send response already reports
 * the final status, a poll sees the expected change, a push arrives for this device, the send
 * fails, or eight polls pass without a match.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.ApiService;
import com.elmetra.qws.api.DataManager;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.listener.OnDevStatusChangeListener;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.AlertStatusModel;
import com.elmetra.qws.model.DevDetailModel;
import com.elmetra.qws.model.OperateAlertorModel;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.params.OperateAlertorParams;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

/**
 * 远程控制
 * 
 */
public class RemoteControlActivity extends BaseFragmentActivity implements
		View.OnClickListener, OnDevStatusChangeListener, HttpListener {
	private HeaderBar titleBar = new HeaderBar();
	private OperateAlertorParams operateParams = new OperateAlertorParams();

	private TextView devNameView, infoView, fortifiedView, switchView;
	private ImageView lightView, lightView2;
	private DevDetailModel devDetail;
	private HttpTask currentRequest;
	private DataManager dataManager = DataManager.getInstance();

	/**
	 * Fills a top-row slot. The container starts hidden and becomes visible only when a button is
	 * added, and the button is inserted at index 0 ahead of any existing children.
	 */
	private void addIconButton(ViewGroup container, int buttonId,
			int backgroundResource) {
		ImageView button = new ImageView(context);
		button.setId(buttonId);
		button.setBackgroundResource(R.drawable.btn_bg_operation);
		button.setImageResource(backgroundResource);
		button.setOnClickListener(this);

		container.setVisibility(View.VISIBLE);
		container.addView(button, 0);
	}

	/**
	 * Expects item_remote_func to hold an ImageView at child 0 and a TextView at child 1. Each
	 * item gets the given width so that several items share the bottom row evenly.
	 */
	private void addFuncButton(ViewGroup container, int width, int buttonId,
			int backgroundResource, String txt) {
		ViewGroup itemContainer = (ViewGroup) getLayoutInflater().inflate(
				R.layout.item_remote_func, null);
		ImageView view = (ImageView) itemContainer.getChildAt(0);
		view.setId(buttonId);
		view.setBackgroundResource(R.drawable.btn_bg_operation);
		view.setImageResource(backgroundResource);
		view.setOnClickListener(this);

		TextView label = (TextView) itemContainer.getChildAt(1);
		label.setText(txt);

		container.addView(itemContainer, new ViewGroup.LayoutParams(width,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void showDevDetail(DevDetailModel devDetail) {
		fortifiedView.setText(devDetail.alertstatus.getSecurityV2());
		ViewUtils.setLeftDrawable(this, devDetail.alertstatus.getSecurityIcon(),
				fortifiedView);

		switchView.setText(devDetail.alertstatus.getAcc());
		ViewUtils.setLeftDrawable(this, devDetail.alertstatus.getAccIcon(), switchView);
	}

	/**
	 * The prepare text goes into infoView first. updateProgress later writes progress only while
	 * infoView has text.
	 */
	private void sendOperate(OperateAlertorParams params) {
		infoView.setText(params.getRemoteControlPrepare());
		currentRequest = HttpMethods.getInstance(context).operateAlertor(params, this);
	}

	/**
	 * Resets the poll retry counter for the new command. It also cancels a pending text clear
	 * (message 0) left from an earlier command, so the clear cannot wipe the new prepare text.
	 */
	@Override
	public void onPrepare() {
		retryCount = 0;
		blinkHandler.removeMessages(0);
		startBlink();
	}

	/**
	 * Hides the light and shows its up frame on every response. Blinking still continues if
	 * operating stays true.
	 */
	@Override
	public void onResult(String result) {
		ResultV2 response = new ResultV2(result);
		boolean succeed = response.checkSuccess(context);
		lightView.setVisibility(View.INVISIBLE);
		lightView2.setImageResource(R.drawable.ic_operating_light2_up);

		if (succeed) {
			OperateAlertorModel model = JsonUtils.parseJsonObject(response.getData(),
					OperateAlertorModel.class);
			// Records currAcc before the check, and the one-key-start poll later compares the
			// device's acc against it.
			if (operateParams.isOneKeyStart()) {
				operateParams.setCurrAcc(4);
			} else {
				operateParams.setCurrAcc(-1);
			}
			// If the send response already shows the final state, the command finishes here.
			// Otherwise the blinking and the status poll decide the outcome.
			if (operateParams.isLastStatus(succeed, model.alertstatus)) {
				updateProgress(succeed, model.alertstatus);
				stopBlink();

				if (operateParams.isNeedResponse()) {
					ApiService.getInstance(context).queryDevDetail(
							operateParams.devid, new HttpListener() {

								@Override
								public void onPrepare() {

								}

								@Override
								public void onResult(String result) {
									ResultV2 response = new ResultV2(
											result);
									// The follow-up detail query may return after the screen is
									// closing, so it redraws only while the screen is not
									// finishing.
									if (isFinishing() == false
											&& response.checkSuccess(context)) {
										devDetail = dataManager.getCurrentDev();
										showDevDetail(devDetail);
									}
								}
							});
				}
			}
		} else {
			updateProgress(false, null);
			stopBlink();
		}
	}

	/**
	 * Writes progress only if infoView still holds text, meaning after sendOperate and before
	 * message 0 clears it. A final status schedules that clear 3000 ms later.
	 */
	private void updateProgress(boolean succeed, AlertStatusModel alertStatus) {
		if (!TextUtils.isEmpty(infoView.getText())) {
			infoView.setText(operateParams.getRemoteControlProgress(succeed,
					alertStatus));
			if (operateParams.isLastStatus(succeed, alertStatus)) {
				blinkHandler.sendEmptyMessageDelayed(0, 3000);
			}
		}
	}

	/**
	 * Sequence positions 0 to 3 go to the four top-row slots, and later positions go to the bottom
	 * row.
	 */
	public static boolean isTopRow(int i) {
		return i < 4;
	}

	private void buildFuncButtons(final DevDetailModel devDetail) {
		final ViewGroup topFuncs = (ViewGroup) findViewById(R.id.layoutTopFuncs);
		final ViewGroup bottomFuncs = (ViewGroup) findViewById(R.id.layoutBottomFuncs);
		final View scrollBottom = findViewById(R.id.scrollBottomFuncs);
		// Posted so scrollBottom has been measured and getWidth() gives its real width.
		scrollBottom.post(new Runnable() {

			@Override
			public void run() {
				if (devDetail.hasFunc()) {
					// The count comes from the sequence length, not from the enabled functions.
					// Example: 9 entries give 5, which is capped at 3, so each bottom button gets
					// one third of the width.
					int bottomFuncButtonCount = devDetail.alertorremotectrlfuncseq.length
							- 4;
					if (bottomFuncButtonCount > 3) {
						// 底部区域宽度最多按3个按钮均分
						bottomFuncButtonCount = 3;
					}
					for (int i = 0; i < devDetail.alertorremotectrlfuncseq.length; i++) {
						int func = devDetail.alertorremotectrlfuncseq[i];
						if (devDetail.alertorremotectrlfunc[func] != 0) {
							// 布局和数据位置是一一对应的，代表顺序
							if (isTopRow(i)) {
								ViewGroup container = (ViewGroup) topFuncs.getChildAt(i);
								addIconButton(container,
										devDetail.getBtnresid(func),
										devDetail.getFuncSrcid(func, i));
							} else {
								String funcName = devDetail.getFuncName(func);
								// Only reached when the sequence has more than 4 entries, so
								// bottomFuncButtonCount is at least 1 here and the division cannot
								// be by zero.
								addFuncButton(bottomFuncs,
										scrollBottom.getWidth()
												/ bottomFuncButtonCount,
										devDetail.getBtnresid(func),
										devDetail.getFuncSrcid(func, i),
										funcName);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * True while a command is pending. It keeps the blink loop going and keeps startBlink from
	 * starting a second loop.
	 */
	private boolean operating = false;

	private void startBlink() {
		if (operating == false) {
			operating = true;
			blinkHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Removes the blink messages 1 and 2 but leaves message 0, so a scheduled text clear still
	 * runs. It also restores the idle light and sets command to -1, which stops the poll from
	 * judging progress.
	 */
	private void stopBlink() {
		operateParams.command = -1;
		operating = false;
		blinkHandler.removeMessages(1);
		blinkHandler.removeMessages(2);
		lightView.setVisibility(View.INVISIBLE);
		lightView2.setImageResource(R.drawable.ic_operating_light2_up);
		infoView.setVisibility(View.VISIBLE);
	}

	/**
	 * Message 0 clears the info text. Message 1 shows the lit frame and queues 2 after 300 ms;
	 * message 2 hides it and queues 1. While operating is true this loops with a 600 ms period.
	 */
	private Handler blinkHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				infoView.setText(null);
			} else if (msg.what == 1) {
				infoView.setVisibility(View.VISIBLE);
				lightView.setVisibility(View.VISIBLE);
				lightView2.setImageResource(R.drawable.ic_operating_light2_down);
				if (operating) {
					blinkHandler.sendEmptyMessageDelayed(2, 300);
				}
			} else if (msg.what == 2) {
				infoView.setVisibility(View.INVISIBLE);
				lightView.setVisibility(View.INVISIBLE);
				lightView2.setImageResource(R.drawable.ic_operating_light2_up);
				if (operating) {
					blinkHandler.sendEmptyMessageDelayed(1, 300);
				}
			}
			return false;
		}
	});

	/**
	 * Runs only the status poll, apart from the blink messages, so onDestroy can clear each
	 * handler on its own.
	 */
	Handler handler = new Handler();

	/**
	 * Polls every 4000 ms. Each result reschedules the next poll before its success check, so
	 * polling continues until the screen finishes or is destroyed.
	 */
	private void scheduleStatusQuery() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				queryStatus();
			}
		}, 4000);
	}

	/**
	 * Counts polls without a match for the pending command. When it goes past 7, so on the eighth
	 * miss (about 32 s at 4000 ms per poll), the command is reported as failed.
	 */
	private int retryCount = 0;

	/**
	 * 轮询设备的安防状态
	 */
	private void queryStatus() {
		if (isFinishing()) {
			return;
		}
		ApiService.getInstance(context).queryDevDetail(operateParams.devid, new HttpListener() {

			@Override
			public void onPrepare() {
			}

			@Override
			public void onResult(String result) {
				// The poll is rescheduled only from this branch, so it stops once the screen is
				// finishing or destroyed.
				if (isFinishing() == false && isDestroyed() == false) {
					ResultV2 response = new ResultV2(result);
					scheduleStatusQuery();
					if (response.isSuccess(context)) {
						DevDetailModel model = dataManager.getCurrentDev();
						// Progress is judged only when a command is pending. Otherwise the poll
						// just refreshes the display.
						if (devDetail != null
								&& operateParams.command != -1) {
							if (operateParams.isOneKeyStart()) {
								// For one-key start, success needs the polled status to show acc
								// on with a value different from the recorded currAcc.
								if (model.alertstatus.isAcc()
										&& operateParams.currAcc != model.alertstatus.acc) {
									updateProgress(true, model.alertstatus);
									stopBlink();
								} else {
									retryCount++;
									if (retryCount > 7) {
										updateProgress(false, null);
										stopBlink();
									}
								}
							} else {
								// Compares against devDetail, which is replaced after each
								// successful poll, so the change is measured from the previous
								// poll.
								if (devDetail.isChangeAlertStatus(model.alertstatus)) {
									updateProgress(true, model.alertstatus);
									stopBlink();
								} else {
									retryCount++;
									if (retryCount > 7) {
										updateProgress(false, null);
										stopBlink();
									}
								}
							}

						}
						// Stored even when no command is pending, so the next comparison uses the
						// newest status.
						devDetail = model;
						showDevDetail(devDetail);
					}
				}
			};
		});
	}

	@Override
	public void onDevStatusChanged(String devid) {
		// A push for this device counts as the final status of any pending command and ends it as
		// successful.
		if (devid.equals(devDetail.id)) {
			devDetail = dataManager.getDev(devid);
			showDevDetail(devDetail);
			updateProgress(true, devDetail.alertstatus);
			stopBlink();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnFortified) {
			operateParams.fortified();
			sendOperate(operateParams);
		} else if (id == R.id.btnRemoval) {
			operateParams.removal();
			sendOperate(operateParams);
		} else if (id == R.id.btnOpenSwitch) {
			operateParams.openSwitch();
			sendOperate(operateParams);
		} else if (id == R.id.btnCloseSwitch) {
			operateParams.closeSwitch();
			sendOperate(operateParams);
		} else if (id == R.id.btnOpenBarrel) {
			operateParams.openBarrel();
			sendOperate(operateParams);
		} else if (id == R.id.btnMiddleLock) {
			operateParams.middleLock();
			sendOperate(operateParams);
		} else if (id == R.id.btnFindCar) {
			operateParams.findCar();
			sendOperate(operateParams);
		} else if (id == R.id.btnOneKeyStart) {
			operateParams.oneKeyStart();
			sendOperate(operateParams);
		} else if (id == R.id.btnCarAlarm) {
			operateParams.carAlarm();
			sendOperate(operateParams);
		} else if (id == R.id.btnTapLock) {
			operateParams.tapLock();
			sendOperate(operateParams);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_control);

		titleBar.bindActivityHeader(this);
		titleBar.setHeaderStyle(2);
		titleBar.setTitle("远程控制");
		titleBar.setBackButton(this);

		devNameView = (TextView) findViewById(R.id.tvDevName);
		infoView = (TextView) findViewById(R.id.tvInfo);
		lightView = (ImageView) findViewById(R.id.ivOperatingLight);
		lightView2 = (ImageView) findViewById(R.id.ivOperatingLight2);
		fortifiedView = (TextView) findViewById(R.id.tvFortifiedRemoval);
		switchView = (TextView) findViewById(R.id.tvOpenCloseSwitch);

		// The current device must be set before this screen starts. Its id is copied into
		// operateParams before any command or poll uses it.
		devDetail = dataManager.getCurrentDev();
		operateParams.devid = devDetail.id;
		devNameView.setText(devDetail.name);
		buildFuncButtons(devDetail);
		showDevDetail(devDetail);

		dataManager.addDevStatusListener(this);
		scheduleStatusQuery();
	}

	@Override
	protected void onDestroy() {
		dataManager.removeDevStatusListener(this);
		operating = false;
		// Passing null removes every pending message and runnable, so no blink step or delayed
		// poll runs after the screen is destroyed.
		blinkHandler.removeCallbacksAndMessages(null);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
