/*
 * Shows one warning notice, passed in the arguments as a WarnInfo plus an optional image resource.
 * It colors a circle and a ripple layout by the warning's error code and offers a close button and
 * a navigation button. Ripples start on resume, centred on the circle, and stop on pause. Either
 * button first marks the notice's message as read and broadcasts the new unread count. It may then
 * send an ignore or find request for the bike's main device, and finally closes the page through
 * the activity's back handling.
 */
package com.elmetra.qws.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.activity.AppTestActivity;
import com.elmetra.qws.activity.NotifyReceiveActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.dao.MessageDao;
import com.elmetra.qws.event.MessageEvent;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.CircleView;
import com.elmetra.qws.view.ScoreColorLayout;
import com.elmetra.submarine.R;

/**
 * 报警 页面.
 */
public class WarnFragment extends BaseFragment implements View.OnClickListener {

	private TextView titleText;
	private CircleView circleView;
	private ScoreColorLayout scoreLayout;

	private TextView warningText;
	private ImageView warningIcon;
	private Button navButton;

	WarnTool.WarnInfo warningInfo;
	int imageRes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_warning, null);
		titleText = (TextView) root.findViewById(R.id.tvWarnTitle);
		circleView = (CircleView) root.findViewById(R.id.circleView);
		scoreLayout = (ScoreColorLayout) root.findViewById(R.id.layout);
		warningText = (TextView) root.findViewById(R.id.tvWarning);
		warningIcon = (ImageView) root.findViewById(R.id.ivWarn);
		navButton = (Button) root.findViewById(R.id.btnNav);
		root.findViewById(R.id.btnClose).setOnClickListener(this);
		navButton.setOnClickListener(this);
		warningInfo = (WarnTool.WarnInfo) getArguments().getSerializable("param");
		// -1 is the default when no image is given. bindWarning then sets only the button label
		// and leaves the title, text, icon and colors as the layout has them.
		imageRes = getArguments().getInt("param_img", -1);
		// The ripple step is 2 dp, converted to pixels.
		scoreLayout.setStep(DensityUtil.getInstance(activity).dp2px(2));
		bindWarning(warningInfo, imageRes);
		return root;
	}

	public WarnTool.WarnInfo getInfo() {
		return warningInfo;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLayoutPosition();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopAnimation();
	}

	private void bindWarning(WarnTool.WarnInfo info, int warnImgRes) {
		// Code 07 gets its own button label; every other code gets the details label.
		if (info.isCode07())
			navButton.setText("立即检测");
		else
			navButton.setText("查看详情");
		if (warnImgRes != -1) {
			titleText.setText(info.getCustTitle());
			warningText.setText(info.getCustDesc());
			warningIcon.setImageResource(warnImgRes);

			// The checks run in order and the first match wins, so a code that meets several
			// predicates takes the earliest color. Codes 11, 12 and 15 are compared as strings
			// from getErrCode. Any other code falls back to the same color as 07 and 09.
			if (info.isCode01()) {
				circleView.setColor(Color.parseColor("#f4a647"));
				scoreLayout.setCircleColor(Color.parseColor("#f4a647"));
			} else if (info.isCode04Or05()) {
				circleView.setColor(Color.parseColor("#5da7dc"));
				scoreLayout.setCircleColor(Color.parseColor("#5da7dc"));
			} else if (info.isCode06()) {
				circleView.setColor(Color.parseColor("#9acb68"));
				scoreLayout.setCircleColor(Color.parseColor("#9acb68"));
			} else if (info.isCode02Or03()) {
				circleView.setColor(Color.parseColor("#ee7f6f"));
				scoreLayout.setCircleColor(Color.parseColor("#ee7f6f"));
			} else if (info.isCode08Or19()) {
				circleView.setColor(Color.parseColor("#dc6054"));
				scoreLayout.setCircleColor(Color.parseColor("#dc6054"));
			} else if (info.isCode07() || info.isCode09()) {
				circleView.setColor(Color.parseColor("#61bb76"));
				scoreLayout.setCircleColor(Color.parseColor("#61bb76"));
			} else if ("11".equals(info.getErrCode())) {
				circleView.setColor(Color.parseColor("#FF7950"));
				scoreLayout.setCircleColor(Color.parseColor("#FF7950"));
			} else if ("12".equals(info.getErrCode())) {
				circleView.setColor(Color.parseColor("#FF871A"));
				scoreLayout.setCircleColor(Color.parseColor("#FF871A"));
			} else if ("15".equals(info.getErrCode())) {
				circleView.setColor(Color.parseColor("#E71F17"));
				scoreLayout.setCircleColor(Color.parseColor("#E71F17"));
			} else {/**默认其它*/
				circleView.setColor(Color.parseColor("#61bb76"));
				scoreLayout.setCircleColor(Color.parseColor("#61bb76"));
			}
		}
	}

	private void updateLayoutPosition() {
		// Posting waits until scoreLayout has been laid out, so circleView's position has been
		// measured. The centre is the circle's left and top plus an 80 dp radius; for example, at
		// 3x density the radius is 240 px, and a left of 100 px gives x = 340.
		scoreLayout.post(new Runnable() {
			@Override
			public void run() {
				int radius = DensityUtil.getInstance(activity).dp2px(80);
				int x = ViewUtils.getViewLeft(circleView) + radius;
				int y = ViewUtils.getViewTop(circleView) + radius;
				scoreLayout.startRipples(x, y, radius);
			}
		});
	}

	private void stopAnimation() {
		scoreLayout.stopRipples();
	}

	/**
	 * Marks the stored message read by msgId, decrements the user's unread count, then broadcasts
	 * the new count under "action_message". All of this is skipped when there is no user info. Any
	 * exception is printed and swallowed, so the button action still continues.
	 */
	private void markMessageRead() {
		try {
			UserInfoModel mUserInfo = app.getUserInfo();
			if (mUserInfo != null) {
				new MessageDao(activity).markReadById(warningInfo.msgId);
				AppStorage.getInstance(activity).decrementNewMessages(mUserInfo.getUser_info().getUser_id());
				MessageEvent messageEvent = new MessageEvent(AppStorage.getInstance(activity).getNewMessages(mUserInfo.getUser_info().getUser_id()), null);
				LocalBroadcast.getInstance().sendWithParam("action_message", messageEvent);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Runs for both buttons before the switch, so either tap marks the notice as read.
		markMessageRead();
		switch (viewId) {
			case R.id.btnClose: {
				BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(warningInfo.getBikeId());
				DeviceInfoModel device = null;
				if (bike != null) {
					device = bike.getMainDevice();
				}
				// An ignore-same-push request is sent only when the main device has a positive
				// ignore_notify_time, and its result is not examined.
				if (device != null && device.security != null && device.security.ignore_notify_time > 0) {
					HttpMethods.getInstance(activity).ignoreSamePush(warningInfo.getBikeId(), warningInfo.getErrCodeWithAddVal(), new HttpListener() {
						@Override
						public void onPrepare() {
						}

						@Override
						public void onResult(String result) {
						}
					});
				}

				// Code 08 also sends an "ignore" request for the main device. Neither request is
				// awaited: the page closes right after they start.
				if ("08".equals(warningInfo.getErrCode())) {
					BikeInfoModel bikeInfoModel = UserInfoStorage.getInstance().getBikeInfo(warningInfo.getBikeId());
					if (bikeInfoModel != null) {
						DeviceInfoModel dev = bikeInfoModel.getMainDevice();
						if (dev != null) {
							HttpMethods.getInstance(activity).ignoreOrFind(bikeInfoModel.bike_id, dev.device_id, "ignore", new HttpListener() {
								@Override
								public void onPrepare() {
								}

								@Override
								public void onResult(String result) {
								}
							});
						}
					}
				}
				// Closes the page through the activity's back handling once the requests have been
				// started.
				activity.onBackPressed();
				break;
			}
			case R.id.btnNav: {
				String errorCode = warningInfo.getErrCode();
				BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(warningInfo.getBikeId());
				DeviceInfoModel device = null;
				// For code 08, a "find" request is sent for the main device before navigating.
				if (bike != null && "08".equals(errorCode)) {
					if (bike != null) {
						device = bike.getMainDevice();
					}
					if (device != null) {
						HttpMethods.getInstance(activity).ignoreOrFind(bike.bike_id, device.device_id, "find", new HttpListener() {
							@Override
							public void onPrepare() {
							}

							@Override
							public void onResult(String result) {
							}
						});
					}
				}

				// Code 98 opens the app test screen whether or not the bike is found. Any other
				// code dispatches the notice only when the bike exists in local storage; otherwise
				// the page simply closes.
				if ("98".equals(errorCode)) {
					AppTestActivity.start(activity, "action_app_test");
				} else if (bike != null)
					NotifyReceiveActivity.dispatchNotify(activity, warningInfo);
				activity.onBackPressed();
				break;
			}
		}
	}

	@Override
	public String getTitle() {
		return "WarnFragment";
	}
}
