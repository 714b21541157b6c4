/*
 * Runs the verification-code step of registration, where the user enters a phone number, a
 * password and a received code. requestVerifyCode first asks the server about the phone (a bound
 * check when the host has a partner type, a registered check otherwise), and only on success calls
 * requestVerifyCodeWithCaptcha, which starts a 60-second countdown and requests an SMS or voice
 * code. A Timer posts one message per second to the handler, which updates the countdown text and
 * decrements countdown until it passes zero, and then the view is reset. A server reply with code
 * "91" opens a picture-captcha screen whose result comes back through onActivityResult and repeats
 * the code request. submitRegistration copies the inputs into the host, which must be a
 * RegisteActivity, and lets it perform the registration.
 */
package com.elmetra.qws.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.activity.RegisteActivity;
import com.elmetra.qws.activity.TransActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.PictureCaptcha;
import com.elmetra.qws.model.PictureCaptchaModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import java.util.Timer;
import java.util.TimerTask;

public class RegisteVCFragment extends BaseFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private Button sendCodeButton;
	private ImageView agreeIcon;
	/**
	 * Starts true, so the agreement check in submitRegistration passes unless the user toggles the
	 * icon off.
	 */
	private boolean agreed = true;
	private EditText phoneInput, passwordInput, captchaInput;
	private HeaderBar titleBar = new HeaderBar();

	private Button registerButton;

	private TextView countdownText;

	private TextView voiceCodeText;

	/**
	 * Seconds left; the TimerTask reads it on the timer thread, while only the handler decrements
	 * it.
	 */
	private int countdown = 60;
	/**
	 * Built with no explicit Looper, so it delivers messages on the thread that constructs the
	 * fragment; view updates happen there, not on the timer thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// A negative what is the stop signal, sent once the countdown is spent or a code
			// request fails; otherwise arg1 holds the seconds and arg2 the channel, and the suffix
			// text is shown only for SMS (method 0).
			if (msg.what < 0) {
				resetCountdownView();
			} else {
				int arg = msg.arg1;
				int method = msg.arg2;
				countdownText.setText(arg + (method == 0 ? "秒后重新发送" : ""));
				// Because the decrement happens here, the timer sends 60, 59, … 0; after the tick
				// carrying 0 the value is -1, and the next tick sends -1, whose reset cancels the
				// timer.
				--countdown;
			}

			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	private Timer countdownTimer;

	private View agreeLayout;

	private ImageView hintPasswordIcon;

	private boolean passwordVisible = false;

	private String paramId;

	private String paramUid;

	private String type;

	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_registe_vc, null);
		// getArguments() must be non-null, since readArguments calls getString on it directly.
		readArguments();
		context = getContext();
		titleBar.bindFragmentHeader(this, view);
		titleBar.setBackButton(activity);
		agreeLayout = view.findViewById(R.id.layoutAgree);
		agreeIcon = (ImageView) view.findViewById(R.id.iv_is_agreen);
		phoneInput = (EditText) view.findViewById(R.id.etPhone);
		passwordInput = (EditText) view.findViewById(R.id.etPawword);
		// Gives the password field the phone field's typeface so that its password input type does
		// not change the font; onClick repeats this after every visibility toggle.
		passwordInput.setTypeface(phoneInput.getTypeface());
		captchaInput = (EditText) view.findViewById(R.id.etVC);
		sendCodeButton = (Button) view.findViewById(R.id.btnSendVC);
		registerButton = (Button) view.findViewById(R.id.btn_reg);
		voiceCodeText = (TextView) view.findViewById(R.id.tv_voic_vc);
		voiceCodeText
				.setText(Html
						.fromHtml("<font color='#CD7F01'>收不到验证码？</font><font color='#0098FF'>试试语音验证码</font>"));
		voiceCodeText.setOnClickListener(this);
		countdownText = (TextView) view.findViewById(R.id.tvCutdownDesc);

		if (((RegisteActivity) activity).hasPartnerType()) {
			titleBar.setTitle("");
			registerButton.setText("");
		} else {
			titleBar.setTitle("");
		}
		registerButton.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
		agreeIcon.setOnClickListener(this);
		view.findViewById(R.id.btnRegistAgreement).setOnClickListener(this);
		countdownText.setVisibility(View.GONE);
		sendCodeButton.setVisibility(View.VISIBLE);
		hintPasswordIcon = (ImageView) view.findViewById(R.id.iv_hint_pw);
		hintPasswordIcon.setOnClickListener(this);
		// With the agreement row INVISIBLE rather than VISIBLE, submitRegistration skips the
		// agreement check for partner registration.
		if (((RegisteActivity) activity).hasPartnerType()) {
			view.findViewById(R.id.layoutPassword).setVisibility(View.GONE);
			agreeLayout.setVisibility(View.INVISIBLE);
		}

		// 从登录界面进入注册界面，需要设置UI
		if (((RegisteActivity) activity).isFromLogin()) {
			// The phone number comes from the logged-in user's info and is locked against editing.
			phoneInput.setEnabled(false);
			phoneInput.setText(app.getUserInfo().getUser_info().getPhone_num());
		}
		return view;
	}

	/**
	 * 读取创建当前Fragment时传入的参数
	 */
	private void readArguments() {
		Bundle arguments = getArguments();
		type = arguments.getString("type");
		paramId = arguments.getString("param_id");
		paramUid = arguments.getString("param_uid");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegistAgreement:
			OptionActivity
					.startWebWithIntentType(activity, new Intent(), 3);
			break;
		case R.id.btnSendVC:
			requestVerifyCode(0);
			break;

		case R.id.btn_reg:
			AppUtil.hideKeyboard(activity);
			submitRegistration();
			break;
		case R.id.iv_hint_pw:
			// The icon is picked from the old state before the flag flips, then the input type is
			// rebuilt as text plus either the visible-password or the password variation, and the
			// cursor is moved back to the end of the text.
			hintPasswordIcon
					.setImageResource(passwordVisible ? R.drawable.ic_hint_pw
							: R.drawable.ic_show_pw);
			passwordVisible = !passwordVisible;
			int type = InputType.TYPE_CLASS_TEXT;
			type = passwordVisible ? (type | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
					: (type | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordInput.setInputType(type);
			passwordInput.setTypeface(phoneInput.getTypeface());
			passwordInput.setSelection(passwordInput.length());
			break;
		case R.id.iv_is_agreen:
			// Same flip pattern as the password icon: the image reflects the new state, then
			// agreed is inverted.
			agreeIcon.setImageResource(agreed ? R.drawable.ic_unchecked
					: R.drawable.ic_checked);
			agreed = !agreed;
			break;
		case R.id.tv_voic_vc:
			requestVerifyCode(1);
			break;
		default:
			break;
		}

	}

	/**
	 * 方法描述：获取验证码
	 * 
	 * @param method
	 *            0-短信验证, 1-电话验证
	 */
	private void requestVerifyCode(final int method) {
		// The phone is sent exactly as typed; the server's check decides whether a code is
		// requested.
		final String phone = phoneInput.getText().toString();

		if (((RegisteActivity) activity).hasPartnerType()) {
			// Kept in currentRequest, which requestVerifyCodeWithCaptcha consults so that no new
			// code request starts while that one is unfinished.
			currentRequest = HttpMethods.getInstance(activity)
					.checkPhoneBound(((RegisteActivity) activity).getType(),phone,
							new HttpListener() {

								@Override
								public void onPrepare() {
									showProgress();
								}

								@Override
								public void onResult(String result) {
									hideProgress();
									ResultV2 resultV2 = new ResultV2(result);
									if (resultV2.isSuccess(activity)) {
										requestVerifyCodeWithCaptcha(phone, null, method);
									} else {
										AppUtil.makeGeneralToast(activity, resultV2.getMessage());
									}
								}
							});

		} else {
			currentRequest = HttpMethods.getInstance(activity)
					.checkPhoneRegistered(phone, new HttpListener() {

						@Override
						public void onResult(String result) {
							hideProgress();

							ResultV2 resultV2 = new ResultV2(result);
							if (resultV2.isSuccess(activity)) {
								requestVerifyCodeWithCaptcha(phone, null, method);
								// Only the non-partner path relabels the register button, and only
								// after the check succeeds.
								registerButton.setText(R.string.btn_next_step);
							} else {
								AppUtil.makeGeneralToast(activity, resultV2.getMessage());
							}

						}

						@Override
						public void onPrepare() {
							showProgress();
						}
					});
		}

	}

	/**
	 * 重置验证码界面<br>
	 * 1.重置到初始状态<br>
	 * 2.停止电话验证<br>
	 * 3.停止计时<br>
	 */
	private void resetCountdownView() {
		// Cancelling stops the ticks, so no further messages reach the handler.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownText.setVisibility(View.GONE);

		// The voice link is restored only if a voice request (method 1) had disabled it.
		if (!voiceCodeText.isClickable()) {
			voiceCodeText.setClickable(true);
			voiceCodeText
					.setText(Html
							.fromHtml("<font color='#CD7F01'>收不到验证码？</font><font color='#0098FF'>试试语音验证码</font>"));
		}
		sendCodeButton.setVisibility(View.VISIBLE);
		sendCodeButton.setText("");

	}

	/**
	 * 方法描述：开始验证码倒计时
	 * 
	 * @param method
	 *            0-短信验证, 1-电话验证
	 */
	private void startCountdown(final int method) {
		// Every call restarts at 60 seconds, even while an earlier countdown is running.
		countdown = 60;
		countdownText.setVisibility(View.VISIBLE);
		sendCodeButton.setVisibility(View.GONE);
		// For a voice request the link is disabled, so no second call can be asked for until the
		// reset.
		if (method == 1) {
			voiceCodeText.setText(getResources()
					.getText(R.string.phone_calling));
			voiceCodeText.setClickable(false);
		}
		String tipsString = (method == 0) ? "秒后重新发送" : "";
		countdownText.setText(countdown + tipsString);
		// Any earlier timer is cancelled first, so two timers never feed the same countdown.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
		// Zero delay makes the first tick immediate, so 60 is shown again and then drops by one
		// each second.
		countdownTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (countdown >= 0) {
					Message msg = new Message();
					msg.arg1 = countdown;
					msg.arg2 = method;
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(-1);
				}
			}
		}, 0, 1000);
	}

	public static final int REQUEST_PICTURE_CAPTCHA = 1;


	private void requestVerifyCodeWithCaptcha(final String phone, PictureCaptcha captchParam, final int method) {
		// Drops the call while the previous request is still running.
		if (currentRequest != null && !currentRequest.isFinished()) {
			return;
		}
		// A null captcha means a request without a picture answer; an empty PictureCaptcha is
		// sent, and usage is set to 1 in both cases.
		if (captchParam == null) {
			captchParam = new PictureCaptcha();
		}
		// The countdown starts before the reply arrives, so the send controls are hidden at once;
		// a failed reply resets them through message -1.
		startCountdown(method);
		captchParam.setUsage(1);
		currentRequest = HttpMethods.getInstance(activity).requestSmsCode(phone, method,
				captchParam, new HttpListener() {

					@Override
					public void onResult(String result) {
						ResultV2 resultV2 = new ResultV2(result);
						boolean isValid = resultV2.checkSuccess(activity);
						if (!isValid) {
							// Code "91" carries a picture captcha in its data; the captcha screen
							// is opened for a result with the method, and onActivityResult reads
							// the channel back from "param_vc_channel", defaulting to 0.
							if ("91".equals(resultV2.getCode())) {
								PictureCaptchaModel captcha = JsonUtils
										.parseJsonObject(resultV2.getData(),
												PictureCaptchaModel.class);
								TransActivity.startCaptchaForFragment(
										RegisteVCFragment.this,
										REQUEST_PICTURE_CAPTCHA,
										captcha.getPicture_captcha(), method, 1);
							}
							// Every failed reply, "91" included, stops and resets the countdown.
							handler.sendEmptyMessage(-1);
						}
					}

					@Override
					public void onPrepare() {

					}
				});

	}

	/**
	 * 方法描述：整理注册需要的各项参数，传给Activity执行注册操作
	 */
	private void submitRegistration() {
		// Agreement is enforced only while its row is visible, which is never the case for partner
		// registration.
		if (agreeLayout.getVisibility() == View.VISIBLE) {
			if (!agreed) {
				AppUtil.makeGeneralToast(activity, "未同意用户使用协议！");
				return;
			}
		}
		String phone = phoneInput.getText().toString();
		String password = passwordInput.getText().toString();
		String captcha = captchaInput.getText().toString();
		((RegisteActivity) activity).setUserName(phone);
		((RegisteActivity) activity).setPassword(password);
		((RegisteActivity) activity).setVerifyCode(captcha);
		((RegisteActivity) activity).submitRegister();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Enables the register button to match the checked state.
		registerButton.setEnabled(isChecked);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled captcha screen does nothing here; the countdown was already reset when "91"
		// arrived.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PICTURE_CAPTCHA) {
				String phone = phoneInput.getText().toString();

				int method = data.getIntExtra("param_vc_channel", 0);
				// Repeats the code request with the captcha answer from the "param" extra and the
				// current phone text.
				requestVerifyCodeWithCaptcha(phone, (PictureCaptcha) data
						.getSerializableExtra("param"), method);
			}
		}

	}

	@Override
	public String getTitle() {
		// Returns the class name as a fixed identifier string.
		return "RegisteVCFragment";
	}
}
