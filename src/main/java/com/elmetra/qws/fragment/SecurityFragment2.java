/*
 * Drives a bike's security settings screen: it shows the main device's security level as a radio
 * group, turns WeChat and phone-call alarm notifications on and off, and runs app, WeChat and
 * phone test alarms. onCreateView loads the bike from UserInfoStorage, draws the cached state,
 * then requests a refresh and redraws from storage when it succeeds. Each user change goes to
 * HttpMethods, and a failed change falls back to the last confirmed level. Turning a notification
 * on goes through an agreement page opened for a result, and onActivityResult sends the request
 * once the page returns RESULT_OK. Successful tests save their state in AppStorage and set a
 * 60-second alarm through the application-wide pending intent.
 */
package com.elmetra.qws.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elmetra.scoreboard.BiPredicate;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.scoreboard.Consumer;
import com.elmetra.qws.activity.AppTestActivity;
import com.elmetra.qws.activity.MoreSetActivity;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.activity.PushSelectActivity;
import com.elmetra.qws.activity.RemoteCtrlDialogActivity;
import com.elmetra.qws.activity.WarnSoundTypeActivity;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.callback2.ResponseListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.CallModle;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.receiver.AlarmReceiver;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.PermissionDialog;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.CollectionUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ShareHelper;
import com.elmetra.qws.view.CountDownView;
import com.elmetra.submarine.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Calendar;
import java.util.List;

/**
 * 安防设置
 *
 */
public class SecurityFragment2 extends BaseFragment implements OnClickListener, OnCheckedChangeListener {

	private RadioButton securityHighRadio;
	private RadioButton securityMediumRadio;
	private RadioButton securityLowRadio;
	private RadioButton securityCustomRadio;
	private RadioButton securityCloseRadio;
	private RadioButton securityFindCarRadio;
	private ImageView securityHighIcon;
	private ImageView securityMediumIcon;
	private ImageView securityLowIcon;
	private ImageView securityCustomIcon;
	private ImageView securityCloseIcon;
	private ImageView securityFindCarIcon;
	private CheckBox wxNotifyCheck;
	private CheckBox phoneNotifyCheck;

	private ImageView wxWarnIcon;
	private ImageView phoneWarnIcon;
	private TextView wxNotifyDesc;
	private TextView wxNotifyLabel;
	private TextView phoneNotifyDesc;
	private TextView phoneNotifyLabel;

	private TextView wxAgreementButton;
	private TextView phoneAgreementButton;
	private View appNotifyTestLayout;
	private View wxNotifyTestLayout;
	private View phoneNotifyTestLayout;
	private View fortifiedRemovalLayout;
	private View noClickLayout;
	private View warnVoiceLayout;

	/**
	 * Request code for PushSelectActivity; it must stay different from the codes 1 and 2 that the
	 * WeChat and phone agreement pages use, because onActivityResult tells the three results apart
	 * by this number.
	 */
	public static final int REQUEST_PUSH_SELECT = 0x3;

	/**
	 * Account data read once in onCreateView; bindDevice and showPhoneTestDialog take the account
	 * phone number from it, and togglePhoneNotify checks isAppPrototype on it.
	 */
	private UserInfoModel userInfo;
	/**
	 * Phone number typed into the number dialog, held until the phone agreement page returns and
	 * is then passed to requestNotifyPermission; togglePhoneNotify resets it to null before each
	 * attempt.
	 */
	private String pendingNickName;
	private TextView appNotifyTestButton;
	private View rootView;
	private ImageView rightArrow;

	/**
	 * Dialog built for the "96" reply in ensureWxBound; it is kept as a field so requestWxNotify
	 * can dismiss it after notifications have been set and the bike refreshed.
	 */
	CustomDialog warnDialog;

	private HeaderBar toolbarHelper = new HeaderBar();

	private ShareHelper wxAuthHelper = new ShareHelper();
	/**
	 * Set in onCreateView from the application context; ensureWxBound uses it for the WeChat login
	 * and onActivityResult forwards results to it.
	 */
	private UMShareAPI umengShareApi = null;

	/**
	 * setSecurityView switches on these. Custom (-1) and close (9) are passed as literals.
	 */
	private final static int LEVEL_LOW_CODE = 1;
	private final static int LEVEL_MEDIUM_CODE = 2;
	private final static int LEVEL_HIGH_CODE = 3;

	/**
	 * Last level loaded from the device or confirmed by the server; changeSecurityLevel redraws
	 * this value when a change request fails, so it is updated only after success.
	 */
	private int securityLevel;

	/**
	 * Listener registered in onCreateView and unregistered in onDestroyView; an "action_app_test"
	 * broadcast reopens the countdown dialog, the same action name that scheduleAppTestAlarm puts
	 * on its alarm intent.
	 */
	private LocalBroadcast.OnEvent localBroadcastEvent = new LocalBroadcast.OnEvent() {

		@Override
		public String[] registerActions() {
			return new String[] { "action_app_test" };
		}

		@Override
		public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
			showAppTestDialog();
		}

	};
	/**
	 * Bike and its main device as last read by loadBike; request handlers may replace both after a
	 * refresh, and most server calls read bike_id or device_id from them.
	 */
	private BikeInfoModel bikeInfo;
	private DeviceInfoModel deviceInfo;

	/**
	 * Binds the views, wires listeners, registers the broadcast listener and then loads the bike;
	 * the order matters because loadBike calls setSecurityView and bindDevice, which touch views
	 * that must be bound first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters on the root element of the layout are
		// not applied from a container.
		rootView = inflater.inflate(R.layout.fragment_security2, null);
		umengShareApi = UMShareAPI.get(activity.getApplicationContext());
		toolbarHelper.bindFragmentHeader(this, rootView);
		toolbarHelper.setTitle("安防设置");
		toolbarHelper.setBackButton(activity);

		securityHighIcon = (ImageView) rootView.findViewById(R.id.ivSecurityHigh);
		securityMediumIcon = (ImageView) rootView.findViewById(R.id.ivSecurityMedium);
		securityLowIcon = (ImageView) rootView.findViewById(R.id.ivSecurityLow);
		securityCustomIcon = (ImageView) rootView.findViewById(R.id.ivSecurityCustom);
		securityCloseIcon = (ImageView) rootView.findViewById(R.id.ivSecurityClose);
		securityFindCarIcon = (ImageView) rootView.findViewById(R.id.ivSecurityFindCar);
		fortifiedRemovalLayout = rootView.findViewById(R.id.layoutFortifiedRemoval);
		appNotifyTestButton = (TextView) rootView.findViewById(R.id.btnAppNotifyTest);

		securityLowRadio = (RadioButton) rootView.findViewById(R.id.rbtnSecurityLow);
		securityMediumRadio = (RadioButton) rootView.findViewById(R.id.rbtnSecurityMedium);
		securityHighRadio = (RadioButton) rootView.findViewById(R.id.rbtnSecurityHigh);
		securityCustomRadio = (RadioButton) rootView.findViewById(R.id.rbtnSecurityCustom);
		securityCloseRadio = (RadioButton) rootView.findViewById(R.id.rbtnSecurityClose);
		securityFindCarRadio = (RadioButton) rootView.findViewById(R.id.rbtnSecurityFindCar);

		wxWarnIcon = (ImageView) rootView.findViewById(R.id.ivWarnWx);
		phoneWarnIcon = (ImageView) rootView.findViewById(R.id.ivWarnPhone);

		rightArrow = (ImageView) rootView.findViewById(R.id.ivRight);

		noClickLayout = rootView.findViewById(R.id.layoutNoClick);
		appNotifyTestLayout = rootView.findViewById(R.id.layoutAppNotifyTest);
		wxNotifyTestLayout = rootView.findViewById(R.id.layoutWxNotifyTest);
		phoneNotifyTestLayout = rootView.findViewById(R.id.layoutPhoneNotifyTest);

		phoneNotifyCheck = (CheckBox) rootView.findViewById(R.id.cboxPhoneNotify);
		phoneNotifyCheck.setOnClickListener(this);
		// Shows or hides the phone test row and agreement button and swaps the icon when the box
		// changes, including when bindDevice calls setChecked from code.
		phoneNotifyCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				phoneNotifyTestLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				phoneAgreementButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				phoneWarnIcon.setImageResource(isChecked ? R.drawable.ic_warn_phone_on : R.drawable.ic_warn_phone_off);
			}

		});

		wxNotifyCheck = (CheckBox) rootView.findViewById(R.id.cboxWxNotify);
		wxNotifyCheck.setOnClickListener(this);
		// Same as the phone box: the WeChat test row, agreement button and icon follow the checked
		// state.
		wxNotifyCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				wxNotifyTestLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				wxAgreementButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				wxWarnIcon.setImageResource(isChecked ? R.drawable.ic_warn_wx_on : R.drawable.ic_warn_wx_off);
			}
		});

		wxNotifyDesc = (TextView) rootView.findViewById(R.id.tvWxNotifyDesc);
		wxNotifyLabel = (TextView) rootView.findViewById(R.id.tvWxNotifyLable);
		phoneNotifyDesc = (TextView) rootView.findViewById(R.id.tvPhoneNotifyDesc);
		phoneNotifyLabel = (TextView) rootView.findViewById(R.id.tvPhoneNotifyLable);

		wxAgreementButton = (TextView) rootView.findViewById(R.id.btnWxAgreement);
		phoneAgreementButton = (TextView) rootView.findViewById(R.id.btnPhoneAgreement);

		warnVoiceLayout = rootView.findViewById(R.id.layoutWarnVoice);
		warnVoiceLayout.findViewById(R.id.btnWarnVoice).setOnClickListener(this);

		wxAgreementButton.setOnClickListener(this);
		phoneAgreementButton.setOnClickListener(this);

		rootView.findViewById(R.id.btnWxNotifyTest).setOnClickListener(this);
		rootView.findViewById(R.id.btnPhoneNotifyTest).setOnClickListener(this);
		rootView.findViewById(R.id.btnAppWarnTest).setOnClickListener(this);
		rootView.findViewById(R.id.btnAppNotifyTest).setOnClickListener(this);
		rootView.findViewById(R.id.btnFortifiedRemoval).setOnClickListener(this);
		rootView.findViewById(R.id.layoutWarnIgnore).setOnClickListener(this);

		securityLowRadio.setOnClickListener(this);
		securityMediumRadio.setOnClickListener(this);
		securityHighRadio.setOnClickListener(this);
		securityCustomRadio.setOnClickListener(this);
		securityCloseRadio.setOnClickListener(this);
		securityFindCarRadio.setOnClickListener(this);

		securityLowRadio.setOnCheckedChangeListener(this);
		securityMediumRadio.setOnCheckedChangeListener(this);
		securityHighRadio.setOnCheckedChangeListener(this);
		securityCustomRadio.setOnCheckedChangeListener(this);
		securityCloseRadio.setOnCheckedChangeListener(this);
		securityFindCarRadio.setOnCheckedChangeListener(this);
		fortifiedRemovalLayout.setOnClickListener(this);

		// Gives the helper the activity before any WeChat login that ensureWxBound may start.
		wxAuthHelper.init(activity);

		LocalBroadcast.getInstance().register(localBroadcastEvent);

		userInfo = UserInfoStorage.getInstance().getUserInfo();

		// The bike id comes from the fragment arguments; -1 stands in when the key is absent and
		// goes to loadBike like any other id.
		final int bikeId = this.getArguments().getInt("param_bike_id", -1);
		// Without a cached bike and main device there is nothing to show, so the host activity is
		// closed; the root view is still returned because onCreateView must return one.
		if (!loadBike(bikeId)) {
			activity.finish();
			return rootView;
		}

		// Refreshes the bike from the server while the cached copy is on screen; on success
		// loadBike runs again to redraw, and it closes the activity if the bike or its device is
		// now gone.
		this.currentRequest = HttpMethods.getInstance(activity).getBikeListForId(bikeInfo.bike_id, new HttpListener() {

			@Override
			public void onPrepare() {

			}

			@Override
			public void onResult(String result) {
				if (new ResultV2(result).isSuccess(activity)) {
					if (!loadBike(bikeId)) {
						activity.finish();
					} else if (bikeInfo.isLostCar() && bikeInfo.isMaster()) {
						noClickLayout.setVisibility(View.VISIBLE);
					} else {
						noClickLayout.setVisibility(View.GONE);
					}
				}
			}
		});

		// A bike that is lost and whose user is the master gets the blocking overlay, which keeps
		// the settings below from being touched.
		if (bikeInfo.isLostCar() && bikeInfo.isMaster()) {
			noClickLayout.setVisibility(View.VISIBLE);
		} else {
			noClickLayout.setVisibility(View.GONE);
		}

		// Push channel selection is offered only on these two ROM names; elsewhere the row and its
		// arrow are hidden and the button text is not set.
		if ("miui".equals(app.romName) || "huawei".equals(app.romName)) {
			appNotifyTestLayout.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
			updatePushButtonText();
		} else {
			appNotifyTestLayout.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
		}

		return rootView;
	}

	/**
	 * 从本地加载车辆信息
	 * 
	 * @param bikeId
	 */
	private boolean loadBike(int bikeId) {
		// Reads the bike from UserInfoStorage by id and returns false, after a toast, when the
		// bike or its main device is missing. On success it redraws the level, the notification
		// settings and the alarm sound row, so it also serves as the full redraw after a refresh.
		this.bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId);
		if (null == bikeInfo) {
			AppUtil.makeGeneralToastFromResource(activity, R.string.error_bike_unbind);
			return false;
		}

		deviceInfo = bikeInfo.getMainDevice();
		if (deviceInfo == null) {
			AppUtil.makeGeneralToastFromResource(activity, R.string.error_device_unbind);
			return false;
		}

		this.resetState();

		// 绑定以及设置车辆信息
		securityLevel = deviceInfo.getSecurity();
		setSecurityView(securityLevel);
		bindBike(bikeInfo);
		bindDevice(deviceInfo);

		// The alarm sound row is shown only when the bike has an alarm sound device, which keeps
		// the btnWarnVoice handler in onClick from running when that device is absent.
		if (null != bikeInfo.getAlertorSoundDevice()) {
			warnVoiceLayout.setVisibility(View.VISIBLE);
		} else {
			warnVoiceLayout.setVisibility(View.GONE);
		}

		return true;
	}

	/**
	 * A test saved as started in AppStorage, for example one that sent the user to the home
	 * screen, reopens AppTestActivity with the saved action name each time the fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 检查有没有未完成的测试
		if (AppStorage.getInstance(activity).isAppTestStarted()) {
			String actionName = AppStorage.getInstance(activity).getAppTestType();
			AppTestActivity.start(activity, actionName);
		}
	}

	/**
	 * 设置设备信息
	 * 
	 * @param dev
	 */
	private void bindDevice(DeviceInfoModel dev) {
		// setChecked here fires the check listeners from onCreateView, so the test rows and icons
		// follow the server state. When enabled, the description names the authorised WeChat nick
		// name or the callee number, and the masked account phone is used if the callee number is
		// empty.
		if (dev.isWxNotify()) {
			wxNotifyCheck.setChecked(true);
			wxNotifyDesc.setText(String.format("已授权微信%s接收报警通知", dev.security.wx_notify.nick_name));
			wxNotifyLabel.setText(dev.security.wx_notify.label);
		} else {
			wxNotifyCheck.setChecked(false);
			wxNotifyDesc.setText("通过微信消息推送报警通知");
		}

		if (dev.isPhoneNotify()) {
			phoneNotifyCheck.setChecked(true);
			phoneNotifyDesc.setText(String.format("已授权 %s 接收报警通知", TextUtils.isEmpty(dev.getCalleeNum()) ? AppUtil.maskPhoneNumber(userInfo.getUser_info().getPhone_num()) : dev.getCalleeNum()));
			phoneNotifyLabel.setText(dev.security.phone_notify.label);
		} else {
			phoneNotifyCheck.setChecked(false);
			// When phone alerts are off, the description shows the monthly free count from
			// month_limit.
			phoneNotifyDesc.setText(String.format("通过来电发送报警通知，每月%s次免费推送", dev.security.phone_notify.month_limit));
		}
	}

	/**
	 * 绑定车辆数据
	 * 
	 * @param info 车辆数据
	 */
	private void bindBike(BikeInfoModel info) {
		// 远程开启电门
		fortifiedRemovalLayout.setVisibility(View.GONE);
	}

	/**
	 * 设置当前安防级别
	 * 
	 * @param level
	 */
	public void setSecurityView(int level) {
		// 先清理掉选中监听 不然在改变状态时会也去修改安防级别
		securityLowRadio.setOnCheckedChangeListener(null);
		// Listeners are detached from all six radios so that the setChecked calls below do not
		// reach onCheckedChanged, which would send changeSecurityLevel to the server for a state
		// that only came from the device.
		this.securityMediumRadio.setOnCheckedChangeListener(null);
		securityHighRadio.setOnCheckedChangeListener(null);
		securityCustomRadio.setOnCheckedChangeListener(null);
		securityCloseRadio.setOnCheckedChangeListener(null);
		securityFindCarRadio.setOnCheckedChangeListener(null);

		// 设置当前安防级别
		switch (level) {
			// Each case checks one radio, selects its icon, clears the other icons and radios and
			// sets the overlay; the cases other than 8 also hide the find-car radio.
			case LEVEL_LOW_CODE:
				// 低级
				securityLowRadio.setChecked(true);
				securityLowIcon.setSelected(true);
				noClickLayout.setVisibility(View.GONE);
				securityMediumIcon.setSelected(false);
				securityHighIcon.setSelected(false);
				securityCustomIcon.setSelected(false);
				securityCloseIcon.setSelected(false);
				securityFindCarIcon.setSelected(false);

				this.securityMediumRadio.setChecked(false);
				securityHighRadio.setChecked(false);
				securityCustomRadio.setChecked(false);
				securityCloseRadio.setChecked(false);
				securityFindCarRadio.setVisibility(View.GONE);
				break;
			case LEVEL_MEDIUM_CODE:
				// 中级
				this.securityMediumRadio.setChecked(true);
				securityMediumIcon.setSelected(true);
				noClickLayout.setVisibility(View.GONE);
				securityHighIcon.setSelected(false);
				securityLowIcon.setSelected(false);
				securityCustomIcon.setSelected(false);
				securityCloseIcon.setSelected(false);
				securityFindCarIcon.setSelected(false);

				securityHighRadio.setChecked(false);
				securityLowRadio.setChecked(false);
				securityCustomRadio.setChecked(false);
				securityCloseRadio.setChecked(false);
				securityFindCarRadio.setVisibility(View.GONE);
				break;
			case LEVEL_HIGH_CODE:
				// 高级
				securityHighRadio.setChecked(true);
				securityHighIcon.setSelected(true);
				noClickLayout.setVisibility(View.GONE);
				securityMediumIcon.setSelected(false);
				securityLowIcon.setSelected(false);
				securityCustomIcon.setSelected(false);
				securityCloseIcon.setSelected(false);
				securityFindCarIcon.setSelected(false);

				this.securityMediumRadio.setChecked(false);
				securityLowRadio.setChecked(false);
				securityCustomRadio.setChecked(false);
				securityCloseRadio.setChecked(false);
				securityFindCarRadio.setVisibility(View.GONE);
				break;
			case -1:
				// 自定义
				securityCustomRadio.setChecked(true);
				securityCustomIcon.setSelected(true);
				noClickLayout.setVisibility(View.GONE);
				securityMediumIcon.setSelected(false);
				securityLowIcon.setSelected(false);
				securityHighIcon.setSelected(false);
				securityCloseIcon.setSelected(false);
				securityFindCarIcon.setSelected(false);

				this.securityMediumRadio.setChecked(false);
				securityLowRadio.setChecked(false);
				securityHighRadio.setChecked(false);
				securityCloseRadio.setChecked(false);
				securityFindCarRadio.setVisibility(View.GONE);
				break;
			// Level 8 shows the find-car radio checked and puts up the overlay; this case does not
			// change the radio's visibility.
			case 8:
				// 找车
				securityFindCarRadio.setChecked(true);
				securityFindCarIcon.setSelected(true);
				noClickLayout.setVisibility(View.VISIBLE);
				securityMediumIcon.setSelected(false);
				securityLowIcon.setSelected(false);
				securityCustomIcon.setSelected(false);
				securityHighIcon.setSelected(false);
				securityCloseIcon.setSelected(false);

				this.securityMediumRadio.setChecked(false);
				securityLowRadio.setChecked(false);
				securityCustomRadio.setChecked(false);
				securityCloseRadio.setChecked(false);
				securityHighRadio.setChecked(false);
				break;
			case 9:
				//关闭
				securityCloseRadio.setChecked(true);
				securityCloseIcon.setSelected(true);
				noClickLayout.setVisibility(View.GONE);
				securityMediumIcon.setSelected(false);
				securityLowIcon.setSelected(false);
				securityCustomIcon.setSelected(false);
				securityHighIcon.setSelected(false);
				securityFindCarIcon.setSelected(false);
				this.securityMediumRadio.setChecked(false);
				securityLowRadio.setChecked(false);
				securityCustomRadio.setChecked(false);
				securityHighRadio.setChecked(false);
				securityFindCarRadio.setVisibility(View.GONE);
				break;
			// An unknown level leaves every radio, icon and the overlay as they were.
			default:
				break;
		}

		// 重新添加上选中监听
		securityLowRadio.setOnCheckedChangeListener(this);
		// Listeners go back on so that later taps by the user reach onCheckedChanged again.
		this.securityMediumRadio.setOnCheckedChangeListener(this);
		securityHighRadio.setOnCheckedChangeListener(this);
		securityCustomRadio.setOnCheckedChangeListener(this);
		securityCloseRadio.setOnCheckedChangeListener(this);
		this.securityFindCarRadio.setOnCheckedChangeListener(this);

	}

	/**
	 * Labels the push test button from the push type kept in AppStorage: 1, 2 and 3 each have a
	 * label, and any other value leaves the current text in place.
	 */
	public void updatePushButtonText() {
		// 更新推送
		int type = AppStorage.getInstance(activity).getPushType();
		switch (type) {
			case 1:
				this.appNotifyTestButton.setText("默认推送");
				break;
			case 2:
				this.appNotifyTestButton.setText("小米推送");
				break;
			case 3:
				this.appNotifyTestButton.setText("华为推送");
				break;
		}
	}

	/**
	 * Routes every click registered in onCreateView by view id; the two notification check boxes
	 * also come through here, because clicking a CheckBox toggles it before this handler runs.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The custom radio also fires onCheckedChanged, which sends level -1 when it was not
		// already checked; this click then opens the custom options page with -1 as
		// param_security.
		if (id == R.id.rbtnSecurityCustom) {
			Intent intent = new Intent();
			intent.putExtra("param_security", -1);
			intent.putExtra("type", getString(R.string.lable_security_custom));
			OptionActivity.startSecurity(activity, intent);

		} else if (id == R.id.btnFortifiedRemoval) {
			Intent intent = new Intent(getContext(), RemoteCtrlDialogActivity.class);
			intent.putExtra("bikeInfoModel", bikeInfo);
			startActivity(intent);

		} else if (id == R.id.layoutWarnIgnore) {
			Intent intent = new Intent(activity, MoreSetActivity.class);
			intent.putExtra("param", bikeInfo.bike_id);
			intent.putExtra("param_dev_position", bikeInfo.getMainDevicePos());
			startActivity(intent);

		} else if (id == R.id.btnAppWarnTest) {
			// APP报警测试
			showAppTestDialog();

		} else if (id == R.id.btnPhoneNotifyTest) {
			showPhoneTestDialog();

		} else if (id == R.id.btnWxNotifyTest) {
			showWxTestDialog();

		} else if (id == R.id.cboxWxNotify) {
			toggleWxNotify();

		} else if (id == R.id.cboxPhoneNotify) {
			togglePhoneNotify();

		} else if (id == R.id.btnWxAgreement) {
			openWxAgreement(true);

		} else if (id == R.id.btnPhoneAgreement) {
			openPhoneAgreement(true);

		} else if (id == R.id.btnAppNotifyTest) {
			// APP推送测试
			if ("miui".equals(app.romName) || "huawei".equals(app.romName)) {
				// On these ROMs the button opens the push channel picker, and its OK result comes
				// back as REQUEST_PUSH_SELECT to relabel the button.
				Intent intent = new Intent(activity, PushSelectActivity.class);
				startActivityForResult(intent, REQUEST_PUSH_SELECT);
			} else {
				showAppTestDialog();
			}

		} else if (id == R.id.btnWarnVoice) {
			// This button sits inside the alarm sound row, which loadBike shows only when
			// getAlertorSoundDevice returned a device.
			DeviceInfoModel dev = bikeInfo.getAlertorSoundDevice();
			WarnSoundTypeActivity.start(activity, bikeInfo.bike_id, dev.device_id, 3);

		}
	}

	/**
	 * Confirmation dialog for the WeChat test; touches outside do not close it, and it stays open
	 * if the test request fails.
	 */
	private void showWxTestDialog() {
		new CustomDialog.Builder(activity)
				.setCancelOnTouch(false)
				.setTitle("测试报警")
				.setMessage("点击“测试报警”将向您帐号绑定的微信帐号推送一次测试报警")
				.setNegativeButton("放弃测试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("测试报警", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						// The test is sent only after ensureWxBound reports the WeChat account as
						// ready; otherwise ensureWxBound shows its own bind or follow dialog.
						ensureWxBound(new HttpListener() {

							@Override
							public void onResult(String s) {
								// Test type 2 is the value sent for the WeChat test, against 1 for
								// the app test and 3 for the phone test.
								HttpMethods.getInstance(activity).sendTestAlarm(bikeInfo.bike_id, 2, new HttpListener() {

									@Override
									public void onPrepare() {
										showProgress();
									}

									@Override
									public void onResult(String s) {
										hideProgress();
										ResultV2 r = new ResultV2(s);
										// On success the test is saved as started with the bike id
										// and the current time, so onResume can reopen
										// AppTestActivity, and the 60-second alarm is set.
										if (r.checkSuccess(activity)) {
											String actionName = "action_weixin_test";
											AppStorage.getInstance(activity).setAppTest(actionName, bikeInfo.bike_id, System.currentTimeMillis());
											AppTestActivity.start(activity, actionName);
											scheduleAppTestAlarm(activity, actionName);
											dialog.dismiss();
										}
									}
								});
							}

							@Override
							public void onPrepare() {
							}
						});
					}
				}).create().show();
	}

	/**
	 * Sends the WeChat openId and union code from the login to the server; on success it goes on
	 * through disableWxNotify, which checks the binding again and then opens the agreement page.
	 */
	private void bindWxWithCode(String openId, String unionCode) {
		HttpMethods.getInstance(activity).bindPartnerRelation("wx", openId, unionCode, new HttpListener() {

			@Override
			public void onResult(String s) {
				hideProgress();
				ResultV2 r = new ResultV2(s);
				if (r.checkSuccess(activity)) {
					disableWxNotify();
				}
			}

			@Override
			public void onPrepare() {
				showProgress();
			}
		});
	}

	/**
	 * Asks the server for the WeChat state and calls listener.onResult only when the reply
	 * succeeds. Code "95" offers a WeChat login that ends in bindWxWithCode, code "96" shows the
	 * dialog with three buttons below, and any other failure is shown as a toast with the server
	 * message.
	 */
	private void ensureWxBound(final HttpListener listener) {
		HttpMethods.getInstance(activity).checkWxMp(new HttpListener() {

			@Override
			public void onPrepare() {
				showProgress();
			}

			@Override
			public void onResult(String s) {
				hideProgress();
				final ResultV2 r = new ResultV2(s);
				if (r.isSuccess(activity)) {
					listener.onResult(s);
				} else if ("95".equals(r.getCode())) {
					//去绑定
					new CustomDialog.Builder(activity)
							.setTitle("尚未绑定微信")
							.setMessage("请先完成绑定")
							.setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Login goes through the Umeng share API; a status of 200
									// carries the openId and union code on to bindWxWithCode, and
									// any other status shows the returned error text.
									wxAuthHelper.login(umengShareApi, SHARE_MEDIA.WEIXIN, new ShareHelper.LoginCallback() {
										@Override
										public void onStart() {
											showProgress();
										}

										@Override
										public void onFinish() {
											hideProgress();
										}

										@Override
										public void onResult(int s, String error, SHARE_MEDIA platform, String openId, String unionCode) {
											hideProgress();
											if (s == 200) {
												bindWxWithCode(openId, unionCode);
											} else {
												AppUtil.makeGeneralToast(activity, error);
											}
										}

									});
								}

							})
							.setNegativeButton("返回", null)
							.create()
							.show();
				} else if ("96".equals(r.getCode())) {
					// The dialog is stored in warnDialog rather than a local so that
					// requestWxNotify can close it after a later success.
					View confirmView = LayoutInflater.from(activity).inflate(R.layout.dialog_wx_public, null);
					warnDialog = new CustomDialog.Builder(activity)
							.setTransparentBackground()
							.setView(confirmView)
							.create();
					// One handler serves the three buttons of the "96" dialog, told apart by view
					// id.
					OnClickListener clickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							int id = v.getId();
							if (id == R.id.btnConcerned) {
								// The confirm button repeats the WeChat check and calls the
								// caller's listener only if the check now succeeds; this dialog
								// stays open until requestWxNotify or the cancel button closes it.
								HttpMethods.getInstance(activity).checkWxMp(new HttpListener() {

									@Override
									public void onPrepare() {
										showProgress();
									}

									@Override
									public void onResult(String s) {
										hideProgress();
										ResultV2 r = new ResultV2(s);
										if (r.checkSuccess(activity)) {
											listener.onResult(s);
										}
									}
								});

							} else if (id == R.id.btnGoConcern) {
								// Creates a WeChat API object with checkSignature set to true and
								// registers the app id with it.
								IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true);
								wxApi.registerApp("YOUR_WX_APP_ID");

							} else if (id == R.id.btnCancel) {
								warnDialog.dismiss();

							}

						}
					};
					confirmView.findViewById(R.id.btnConcerned).setOnClickListener(clickListener);
					confirmView.findViewById(R.id.btnGoConcern).setOnClickListener(clickListener);
					confirmView.findViewById(R.id.btnCancel).setOnClickListener(clickListener);
					warnDialog.show();

				} else {
					AppUtil.makeGeneralToast(activity, r.getMessage());

				}

			}
		});
	}

	/**
	 * 测试报警
	 */
	private void showAppTestDialog() {
		// Countdown dialog for the app test; it cannot be cancelled by back or by touch, so it
		// stays until the test request returns.
		View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_app_test, null);

		final CustomDialog dialog = new CustomDialog.Builder(this.activity)
				.setCancelOnBack(false)
				.setCancelable(false)
				.setTransparentBackground()
				.setView(view)
				.create();

		dialog.show();

		CountDownView countDownView = (CountDownView) view.findViewById(R.id.countDownView);
		// When the countdown ends, test type 1 is sent for this bike; ticks are ignored.
		countDownView.setOnCountDownListener(new CountDownView.OnCountDownListener() {

			@Override
			public void onCountDownTick(int second) {
			}

			@Override
			public void onCountDownFinished() {
				// The countdown can end after the activity is gone, so the request is skipped, and
				// the result handler checks again before touching any views.
				if (isActivityInvalid()) {
					return;
				}
				HttpMethods.getInstance(activity).sendTestAlarm(bikeInfo.bike_id, 1, new HttpListener() {

					@Override
					public void onPrepare() {
						showProgress();
					}

					@Override
					public void onResult(String result) {
						if (isActivityInvalid()) {
							return;
						}
						hideProgress();
						ResultV2 r = new ResultV2(result);
						// The dialog closes whether or not the request succeeded, because the
						// countdown cannot be started again from inside it.
						dialog.dismiss();
						if (r.checkSuccess(activity)) {
							String actionName = "action_app_test";
							AppStorage.getInstance(activity).setAppTest(actionName, bikeInfo.bike_id, System.currentTimeMillis());

							// On success the user is sent to the home screen, so the app test
							// alarm arrives while the app is in the background; the alarm set next
							// covers the 60-second wait.
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addCategory(Intent.CATEGORY_HOME);
							startActivity(intent);
							scheduleAppTestAlarm(activity, actionName);

						}
					}

				});

			}
		});
		// Starts a 3-second countdown, so the request is sent about three seconds after the dialog
		// opens.
		countDownView.setCountDown(3);
	}

	/**
	 * Sets a single wake-up alarm 60 seconds from now that broadcasts to AlarmReceiver with the
	 * test action name in param_from. The pending intent is kept on the application object so that
	 * a new test replaces the previous alarm instead of stacking a second one.
	 */
	public static void scheduleAppTestAlarm(Context context, String actionName) {
		BoltApplication app = (BoltApplication) context.getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The previous alarm is cancelled first, so of two tests started 10 seconds apart only the
		// second fires, 60 seconds after it was set.
		if (app.pendingIntent != null) {
			alarmManager.cancel(app.pendingIntent);
		}
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.putExtra("param_from", actionName);
		alarmIntent.setAction("action_app_test");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
		// its extras, so param_from carries the newest action name.
		app.pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		//开始计时
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// Adds 60 seconds to the current wall-clock time; RTC_WAKEUP wakes the device at that
		// moment.
		c.add(Calendar.SECOND, 60);
		alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), app.pendingIntent);
	}

	/**
	 * 切换微信推送
	 */
	private void toggleWxNotify() {
		// The click already toggled the box, so this flip puts back the state from before the
		// click, and the branch below decides from that earlier state.
		wxNotifyCheck.setChecked(!wxNotifyCheck.isChecked());
		// Unchecked here means notifications were off, and disableWxNotify leads through
		// ensureWxBound to the agreement page, whose OK result sends requestWxNotify(1); checked
		// means they were on, and accept 0 is sent at once.
		if (!wxNotifyCheck.isChecked()) {
			disableWxNotify();
		} else {
			requestWxNotify(0);
		}
	}

	/**
	 * Runs ensureWxBound and, once the server reports WeChat as ready, opens the agreement page in
	 * non-preview mode so that its result comes back as request code 1.
	 */
	private void disableWxNotify() {
		ensureWxBound(new HttpListener() {

			@Override
			public void onPrepare() {

			}

			@Override
			public void onResult(String result) {
				openWxAgreement(false);
			}
		});
	}

	/**
	 * Opens the WeChat alarm agreement in OptionActivity with request code 1; preview adds
	 * "?preview=1" to the URL, and only the non-preview path is reached while turning
	 * notifications on.
	 */
	private void openWxAgreement(boolean preview) {
		Intent intent = new Intent();
		intent.putExtra("param_close_and_agree", true);
		intent.putExtra("param_title", "微信报警通知协议");
		if (preview) {
			intent.putExtra("param_url", AppConfig.getInstance().getWebUrl(getString(R.string.url_weixin_alarm) + "?preview=1"));
		} else {
			intent.putExtra("param_url", AppConfig.getInstance().getWebUrl(getString(R.string.url_weixin_alarm)));
		}
		OptionActivity.startWebFragmentForResult(this, intent, 1);
	}

	/**
	 * Sends accept for WeChat notifications and refreshes the bike when that succeeds; the
	 * progress from onPrepare stays up across both requests, because the refresh has an empty
	 * onPrepare and hides it in its own result.
	 */
	private void requestWxNotify(int accept) {
		HttpMethods.getInstance(activity).setWxNotify(bikeInfo.bike_id, accept, new HttpListener() {

			@Override
			public void onPrepare() {
				showProgress();
			}

			@Override
			public void onResult(String result) {
				ResultV2 r = new ResultV2(result);
				if (r.checkSuccess(activity)) {
					// After the refresh the main device is read again from UserInfoStorage and
					// bound, so the check box and texts show the server's state, not the tap.
					HttpMethods.getInstance(activity).getBikeListForId(bikeInfo.bike_id, new HttpListener() {

						@Override
						public void onPrepare() {

						}

						@Override
						public void onResult(String result) {
							hideProgress();
							ResultV2 r = new ResultV2(result);
							if (r.checkSuccess(activity)) {
								if (warnDialog != null && warnDialog.isShowing()) {
									warnDialog.dismiss();
								}
								deviceInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id).getMainDevice();
								bindDevice(deviceInfo);
							}
						}
					});

				} else {
					// The refresh is skipped on failure, so the progress has to be hidden here.
					hideProgress();
				}
			}
		});
	}

	/**
	 * Phone version of openWxAgreement, using the phone alarm URL and request code 2.
	 */
	private void openPhoneAgreement(boolean preview) {
		Intent intent = new Intent();
		intent.putExtra("param_close_and_agree", true);
		intent.putExtra("param_title", "电话报警通知协议");
		if (preview) {
			intent.putExtra("param_url", AppConfig.getInstance().getWebUrl(getString(R.string.url_phone_alarm) + "?preview=1"));
		} else {
			intent.putExtra("param_url", AppConfig.getInstance().getWebUrl(getString(R.string.url_phone_alarm)));
		}
		OptionActivity.startWebFragmentForResult(this, intent, 2);
	}

	/**
	 * 切换电话推送
	 */
	private void togglePhoneNotify() {
		// As with WeChat, this flip puts back the state from before the click, and the branch
		// below reads that state.
		phoneNotifyCheck.setChecked(!phoneNotifyCheck.isChecked());
		// Unchecked means phone alerts were off and are being turned on; the pending number from
		// any earlier attempt is cleared first.
		if (!phoneNotifyCheck.isChecked()) {
			pendingNickName = null;

			// For these accounts a phone number is asked for first, typed in the dialog layout
			// that is reused here with no hint and a phone input type.
			if (userInfo.isAppPrototype()) {
				View popUpView = LayoutInflater.from(activity).inflate(R.layout.dialog_update_nickname, null);
				final EditText nickName = (EditText) popUpView.findViewById(R.id.etNickName);
				nickName.setHint(null);
				nickName.setInputType(InputType.TYPE_CLASS_PHONE);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String v = nickName.getText().toString().trim();
						// A non-null result from validatePhone is an error message shown as a
						// toast; only a valid number is kept and leads on to the agreement page.
						String result = InputValidator.validatePhone(v);
						if (result != null) {
							showToast(result);
						} else {
							pendingNickName = v;
							openPhoneAgreement(false);
						}
					}
				};

				new CustomDialog.Builder(activity)
						.setTitle("输入手机号码")
						.setView(popUpView)
						.setNegativeButton(null)
						.setPositiveButton(listener)
						.create()
						.show();
			} else {
				// Other accounts go straight to the agreement page with no number, so
				// pendingNickName is still null when requestNotifyPermission runs.
				openPhoneAgreement(false);
			}
		} else {
			// Phone alerts were on, so they are turned off with accept 0 and no number.
			requestNotifyPermission(0, null);
		}
	}

	/**
	 * 设置电话报警推送
	 */
	private void requestNotifyPermission(final int accept, final String phoneNumber) {
		// Turning alerts on requires both contacts permissions; turning them off skips the
		// permission request and the contacts step.
		if (accept == 1) {
			// 校验权限
			String[] permissions = new String[] { "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS" };
			this.checkAndRequestPermissions(permissions, new BaseFragmentActivity.PermissionCallback() {

				@Override
				public void onPermissionsGranted(String[] permissions) {
					// Fallback that hides the progress 3 seconds after a successful contacts
					// response; the consumer removes it when the contact list arrives first.
					final Runnable runnable = new Runnable() {

						@Override
						public void run() {
							hideProgress();
						}
					};
					ResponseListener responseListener = new ResponseListener() {

						@Override
						public void onPrepare() {
							showProgress();
						}

						@Override
						public void handleResponse(ResultV2 response) {
							if (!response.checkSuccess(activity)) {
								hideProgress();

							} else {
								app.getHandler().postDelayed(runnable, 3000L);
							}
						}
					};

					// 读取联系人
					HttpMethods.getInstance(activity).getTelephoneBook(activity, null, new Consumer<List<CallModle.TelephoneBook>>(){
						@Override
						public void accept(List<CallModle.TelephoneBook> t) {
							app.getHandler().removeCallbacks(runnable);
							hideProgress();

							// Matches contact entries whose type equals the given value; the check
							// below goes on to set phone alerts only when no entry has type 0 or
							// type 2, and otherwise shows the permission dialog.
							BiPredicate<CallModle.TelephoneBook, Integer> predicate = new BiPredicate<CallModle.TelephoneBook, Integer>() {

								@Override
								public boolean test(CallModle.TelephoneBook contact, Integer t) {
									return contact.type == t;
								}
							};
							if (!CollectionUtils.anyMatch(t, 0, predicate) && !CollectionUtils.anyMatch(t, 2, predicate)) {
								//设置推送
								HttpMethods.getInstance(activity).setPhoneNotify(bikeInfo.bike_id, accept, phoneNumber, new HttpListener() {

									@Override
									public void onPrepare() {
										showProgress();
									}

									@Override
									public void onResult(String result) {
										ResultV2 r = new ResultV2(result);
										if (r.checkSuccess(activity)) {
											HttpMethods.getInstance(activity).getBikeListForId(bikeInfo.bike_id, new HttpListener() {

												@Override
												public void onPrepare() {

												}

												@Override
												public void onResult(String result) {
													hideProgress();
													ResultV2 r = new ResultV2(result);
													if (r.checkSuccess(activity)) {
														// The bike and device are re-read from storage after
														// the refresh, so later calls use the refreshed
														// objects.
														bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id);
														deviceInfo = bikeInfo.getMainDevice();
														bindDevice(deviceInfo);
													}
												}
											});
										} else {
											hideProgress();
										}
									}
								});
							} else {
								PermissionDialog.showPermissionDialog(activity, null);
							}
						}

					}, responseListener);
				

				}

				@Override
				public void onPermissionsDenied(String[] permissions) {
					// 拒绝权限
					hideProgress();
					// A denied permission ends the flow with the permission dialog, so phone
					// alerts are not changed on the server.
					PermissionDialog.showPermissionDialog(activity, null);
				}

			});

		} else {
			//拒绝订阅
			HttpMethods.getInstance(activity).setPhoneNotify(bikeInfo.bike_id, accept, phoneNumber, new HttpListener() {

				@Override
				public void onPrepare() {
					showProgress();
				}

				@Override
				public void onResult(String result) {
					// Same refresh-and-rebind flow as the enable path, used here after turning
					// phone alerts off.
					ResultV2 r = new ResultV2(result);
					if (r.checkSuccess(activity)) {
						HttpMethods.getInstance(activity).getBikeListForId(bikeInfo.bike_id, new HttpListener() {

							@Override
							public void onPrepare() {

							}

							@Override
							public void onResult(String result) {
								hideProgress();
								ResultV2 r = new ResultV2(result);
								if (r.checkSuccess(activity)) {
									bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id);
									deviceInfo = bikeInfo.getMainDevice();
									bindDevice(deviceInfo);
								}
							}
						});
					} else {
						hideProgress();
					}
				}
			});
		}
	}

	/**
	 * Reacts only to a radio becoming checked; the setChecked(false) calls inside each branch fire
	 * this listener with false and so do nothing.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (isChecked) {
			int id = buttonView.getId();
			if (id == R.id.rbtnSecurityHigh) {
				//高级
				securityHighIcon.setSelected(true);
				securityFindCarIcon.setSelected(false);
				securityMediumIcon.setSelected(false);
				securityLowIcon.setSelected(false);
				securityCustomIcon.setSelected(false);
				securityCloseIcon.setSelected(false);


				securityMediumRadio.setChecked(false);
				securityLowRadio.setChecked(false);
				securityCustomRadio.setChecked(false);
				securityCloseRadio.setChecked(false);
				securityFindCarRadio.setChecked(false);

				// The radios are updated before the server confirms; changeSecurityLevel puts back
				// the confirmed level if the request fails.
				changeSecurityLevel(LEVEL_HIGH_CODE);

			} else if (id == R.id.rbtnSecurityMedium){
				//中级
				securityMediumIcon.setSelected(true);
				securityHighIcon.setSelected(false);
				securityLowIcon.setSelected(false);
				securityCustomIcon.setSelected(false);
				securityCloseIcon.setSelected(false);
				securityFindCarIcon.setSelected(false);

				
				securityHighRadio.setChecked(false);
				securityLowRadio.setChecked(false);
				securityCustomRadio.setChecked(false);
				securityCloseRadio.setChecked(false);
				securityFindCarRadio.setChecked(false);

				changeSecurityLevel(LEVEL_MEDIUM_CODE);

			} else if (id ==  R.id.rbtnSecurityLow){
				//低级
				securityLowIcon.setSelected(true);
				securityHighIcon.setSelected(false);
				securityMediumIcon.setSelected(false);
				securityCustomIcon.setSelected(false);
				securityCloseIcon.setSelected(false);
				securityFindCarIcon.setSelected(false);

				
				securityHighRadio.setChecked(false);
				securityMediumRadio.setChecked(false);
				securityCustomRadio.setChecked(false);
				securityCloseRadio.setChecked(false);
				securityFindCarRadio.setChecked(false);

				changeSecurityLevel(LEVEL_LOW_CODE);

			} else if (id == R.id.rbtnSecurityCustom){
				//自定义
				securityCustomIcon.setSelected(true);
				securityHighIcon.setSelected(false);
				securityMediumIcon.setSelected(false);
				securityLowIcon.setSelected(false);
				securityCloseIcon.setSelected(false);
				securityFindCarIcon.setSelected(false);

				securityHighRadio.setChecked(false);
				securityMediumRadio.setChecked(false);
				securityLowRadio.setChecked(false);
				securityCloseRadio.setChecked(false);
				securityFindCarRadio.setChecked(false);
				// The custom and close branches also check their own radio again before sending
				// the level, -1 for custom and 9 for close.
				securityCustomRadio.setChecked(true);
				changeSecurityLevel(-1);

			} else if (id == R.id.rbtnSecurityClose){
				//关闭
				securityHighIcon.setSelected(false);
				securityMediumIcon.setSelected(false);
				securityLowIcon.setSelected(false);
				securityCustomIcon.setSelected(false);
				securityFindCarIcon.setSelected(false);
				securityCloseIcon.setSelected(true);

				securityHighRadio.setChecked(false);
				securityMediumRadio.setChecked(false);
				securityLowRadio.setChecked(false);
				securityCustomRadio.setChecked(false);
				securityFindCarRadio.setChecked(false);
				securityCloseRadio.setChecked(true);

				changeSecurityLevel(9);

			} else if (id == R.id.rbtnSecurityFindCar){
				//寻车
				securityFindCarIcon.setSelected(false);
				// The find-car radio is unchecked again and no level is sent, so this level cannot
				// be picked from this screen.
				securityFindCarRadio.setChecked(false);

			}
		}
	}

	/**
	 * 修改安防级别
	 *
	 * @param level 安防级别
	 */
	private void changeSecurityLevel(final int level) {
		// Sends the level for the main device; success saves it as securityLevel, and failure
		// redraws the saved level.
		HttpMethods.getInstance(this.activity).setSecurityMode(bikeInfo.bike_id, deviceInfo.device_id, level, new HttpListener() {

			@Override
			public void onPrepare() {
				showProgress();

			}

			@Override
			public void onResult(String result) {
				hideProgress();
				ResultV2 r = new ResultV2(result);
				if(!r.checkSuccess(activity)){
					//请求失败恢复点击状态
					setSecurityView(securityLevel);
					// setSecurityView sets the overlay from the level alone, so it is set again
					// here from the lost-car and master state of the bike.
					noClickLayout.setVisibility(bikeInfo.isLostCar() && bikeInfo.isMaster() ? View.VISIBLE : View.GONE);
				}else{
					securityLevel = level;
				}
			}

		});

	}

	/**
	 * Handles results from the agreement pages and the push picker; nothing happens unless the
	 * result is RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		if (resultCode == Activity.RESULT_OK) {

			// Code 1 is the WeChat agreement, so accepting it turns WeChat notifications on with
			// accept 1.
			if (1 == requestCode) {
				requestWxNotify(1);

			} else if (2 == requestCode) {
				// Code 2 is the phone agreement; the number saved by togglePhoneNotify, or null,
				// goes on with accept 1 to the permission and contacts checks.
				requestNotifyPermission(1, pendingNickName);

			} else if (requestCode == REQUEST_PUSH_SELECT) {//推送更新成功后更改按钮显示
				updatePushButtonText();
			}
			//UM第三方登录
			umengShareApi.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Confirmation dialog for the phone test, naming the masked account number in the message; on
	 * success it saves and starts the test as the WeChat test does, with type 3.
	 */
	public void showPhoneTestDialog() {
		String message = getResources().getString(R.string.msg_phone_call, AppUtil.maskPhoneNumber(userInfo.getUser_info().getPhone_num()));

		new CustomDialog.Builder(activity)
				.setCancelOnTouch(false)
				.setTitle("测试报警")
				.setMessage(message)
				.setNegativeButton("放弃测试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("测试报警", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						HttpMethods.getInstance(activity).sendTestAlarm(bikeInfo.bike_id, 3, new HttpListener() {

							@Override
							public void onPrepare() {
								showProgress();
							}

							@Override
							public void onResult(String result) {
								hideProgress();
								ResultV2 r = new ResultV2(result);
								// The dialog is dismissed only on success, so after a failure the
								// user can press the test button again.
								if (r.checkSuccess(activity)) {
									String actionName = "action_phone_test";
									AppStorage.getInstance(activity).setAppTest(actionName, bikeInfo.bike_id, System.currentTimeMillis());
									AppTestActivity.start(activity, actionName);
									scheduleAppTestAlarm(activity, actionName);
									dialog.dismiss();
								}
							}
						});
					}
				}).create().show();
	}

	private void resetState() {

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the register call from onCreateView, so broadcasts no longer reach a fragment
		// whose views are gone.
		LocalBroadcast.getInstance().unregister(localBroadcastEvent);
	}

	@Override
	public String getTitle() {
		return "SecurityFragment2";
	}

}
