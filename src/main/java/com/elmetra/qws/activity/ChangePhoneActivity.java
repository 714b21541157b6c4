/*
 * Starts a phone number change by verifying the current number with an SMS or voice code. Tapping
 * the change button opens a dialog, built once and reused, and requests a code. Each request
 * starts a 60-second countdown that blocks resending until it runs out or the request fails. When
 * the server answers with a picture captcha, TransActivity is opened for a result and the code
 * request is repeated with the captcha it returns. A verified code goes to
 * ChangePhoneToServerActivity, and its OK result closes this screen with OK as well.
 */
package com.elmetra.qws.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.model.PictureCaptcha;
import com.elmetra.qws.model.PictureCaptchaModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 修改手机
 * 
 */
public class ChangePhoneActivity extends BaseFragmentActivity implements OnClickListener {
	private HeaderBar titleBar = new HeaderBar();
	/**
	 * Request codes that onActivityResult tells apart: the follow-up change screen and the picture
	 * captcha screen.
	 */
	public static final int REQUEST_SERVER_VERIFY = 1;
	public static final int REQUEST_PICTURE_CAPTCHA = 2;

	private TextView currPhoneView; //当前手机号
	private TextView voiceCodeView; //收到验证码的文字说明
	private TextView phoneView; //弹出框的手机号
	private TextView sendCodeButton; //发送验证码
	private TextView countdownView; //倒计时
	private EditText codeInput; //输入验证码
	private TextView errorView;   
	private Dialog dialog; //弹出框
	private Timer timer;    
	/**
	 * Seconds left, shown by the handler. Each startCountdown resets it to 60.
	 */
	private int countdown = 60;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone);
		titleBar.bindActivityHeader(this);
		titleBar.setTitle("");
		titleBar.setBackButton(this);
		
		currPhoneView = (TextView) findViewById(R.id.tvCurrPhone);
		
		findViewById(R.id.btnChangePhone).setOnClickListener(this);

		String phone = app.getUserInfo().getUser_info().getPhone_num();
		currPhoneView.setText(getString(R.string.msg_curr_phone, AppUtil.maskPhoneNumber(phone)));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnChangePhone) {
			//点击”修改手机“，弹出框
			showVerifyDialog();
		} 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than OK are ignored for both request codes.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_SERVER_VERIFY) {
				setResult(RESULT_OK); //赋值ResultCode后关闭
				finish();
			} else if (requestCode == REQUEST_PICTURE_CAPTCHA) {
				// If the extra is missing, the channel falls back to 0, the SMS channel per
				// sendVerifyCode's doc.
				int type = data.getIntExtra("param_vc_channel", 0);
				sendVerifyCode((PictureCaptcha) data.getSerializableExtra("param"), type);
			}
		}
	}
	
	/**
	 * 验证码对话框
	 */
	private void showVerifyDialog() {
		// Views and listeners are wired only on the first call. Later calls reuse the dialog but
		// still request a fresh SMS code.
		if (dialog  == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.dialog_change_phone, null);
			phoneView = (TextView) view.findViewById(R.id.tvVCPhone);
			sendCodeButton = (TextView) view.findViewById(R.id.btnSendVc); //重发按钮
			countdownView = (TextView) view.findViewById(R.id.tvCountdown);//倒计时
			errorView = (TextView) view.findViewById(R.id.tvError);   //错误提示 
			codeInput = (EditText) view.findViewById(R.id.etVC); //输入验证码
			view.findViewById(R.id.btnConfirm).setOnClickListener(confirmClickListener);//确定提交验证码
			view.findViewById(R.id.btnCancel).setOnClickListener(confirmClickListener);
			//收到验证码的文字说明
			voiceCodeView = (TextView) view.findViewById(R.id.tv_voic_vc);
			String tips = "<font color='#CD7F01'>收不到验证码？</font><font color='#0098FF'>试试语音验证码</font>";
			voiceCodeView.setText(Html.fromHtml(tips));
			voiceCodeView.setOnClickListener(confirmClickListener);
			sendCodeButton.setOnClickListener(confirmClickListener);
			
			String msg = getString(R.string.msg_vc_phone, AppUtil.maskPhoneNumber(app.getUserInfo().getUser_info().getPhone_num()));
			phoneView.setText(Html.fromHtml(msg));
			dialog = new CustomDialog.Builder(context).setView(view).create();
		}
		//调获取短信的接口
		sendVerifyCode(null, 0);
		dialog.show();
	}

	/**
	 * 点击监听
	 */
	private OnClickListener confirmClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The code is checked locally first; only a well-formed code is sent with the current
			// phone number.
			if (v.getId() == R.id.btnConfirm) {
				final String code = codeInput.getText().toString();
				String respond = InputValidator.validateCode(context, code);
				if (respond != null) {
					AppUtil.makeGeneralToast(context, respond);
					return;
				}
				//验证码格式正确则请求服务器
				String phone = UserInfoStorage.getInstance().getUserInfo().getUser_info().getPhone_num();
				helper = HttpMethods.getInstance(context).verifySmsCodeWithToken(phone, code, new HttpListener() {
					
					@Override
					public void onResult(String result) {
						hideLoading2();
						ResultV2 resultV2 = new ResultV2(result);
						// On success the dialog closes and the verified code goes to the next
						// screen as "param".
						if (resultV2.checkSuccess(context)) {
							showError(null);
							dialog.dismiss();
							Intent intent = new Intent(context, ChangePhoneToServerActivity.class);
							intent.putExtra("param", code);
							startActivityForResult(intent, REQUEST_SERVER_VERIFY);
						} else {
							showError(resultV2.getMessage());
						}
					}
					
					@Override
					public void onPrepare() {
						showLoading2();
					}
				});
			} else if (v.getId() == R.id.btnSendVc) {
				sendVerifyCode(null, 0);
			} else if (v.getId() == R.id.btnCancel) {
				dialog.dismiss();
			} else if (v.getId() == R.id.tv_voic_vc) {
				sendVerifyCode(null, 1);				
			}
		}
	};
	
	private void resetCountdown() {
		if (timer != null) {
			timer.cancel();
		}
		// Only a voice request disables the voice link, so its text is restored just in that case.
		if(!voiceCodeView.isClickable()){
			voiceCodeView.setClickable(true);
			String tips = "<font color='#CD7F01'>收不到验证码？</font><font color='#0098FF'>试试语音验证码</font>";
			voiceCodeView.setText(Html.fromHtml(tips));
		}
		sendCodeButton.setEnabled(true);
		countdownView.setVisibility(View.INVISIBLE);
	}

	//计时
	private void startCountdown(int type) {
		countdown = 60;
		sendCodeButton.setEnabled(false);
		if (timer != null) {
			timer.cancel();
		}
		// Type 1 is the voice channel. Its link shows the calling text and cannot be tapped again
		// until resetCountdown.
		if (type ==1) {
			voiceCodeView.setText(getResources().getText(R.string.phone_calling));
			voiceCodeView.setClickable(false);
		}
		// The task runs on a Timer thread, so it only posts a message, and the handler updates
		// views on the thread that created it. Ticks start at once and repeat every second.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				//调用handler
				handler.sendEmptyMessage(0);
			}
		}, 0, 1000);
		countdownView.setVisibility(View.VISIBLE);
		sendCodeButton.setText("");
	}

	/** 发送短信验证码, TYPE:0：获取短信验证码 1:获取电话语音验证码 */
	private void sendVerifyCode(PictureCaptcha captcha, final int type) {
		final PictureCaptcha tempCaptcha;
		if (captcha == null) {
			tempCaptcha = new PictureCaptcha();
		} else {
			tempCaptcha = captcha;
		}
		
		// The countdown starts before the request is sent, so resending is blocked while the
		// request is in flight. A failed request undoes this through resetCountdown.
		startCountdown(type);
		String phone = UserInfoStorage.getInstance().getUserInfo().getUser_info().getPhone_num();
		// Usage 3 is set on the captcha whether it came from the caller or was created empty here.
		tempCaptcha.setUsage(3);
		helper = HttpMethods.getInstance(context).requestSmsCode(phone, type, tempCaptcha, new HttpListener() {
			
			@Override
			public void onResult(String json) {
				titleBar.hideLoading();
				ResultV2 result = new ResultV2(json);
				if (!result.checkSuccess(context)) {
					// Here the response data holds a picture captcha shown in TransActivity. Its
					// result comes back through onActivityResult, which resends with the returned
					// captcha and channel.
					if ("91".equals(result.getCode())) { // 图片验证码
						PictureCaptchaModel pictureCaptcha = JsonUtils.parseJsonObject(
								result.getData(), PictureCaptchaModel.class);
						TransActivity.startCaptchaForActivity(ChangePhoneActivity.this, 3,
								pictureCaptcha.getPicture_captcha(), type, REQUEST_PICTURE_CAPTCHA);
						showError(null);
					}
					// Every failure, including the captcha case, stops the countdown and
					// re-enables resending.
					resetCountdown();
				} else {
					showError(null);
					codeInput.setText(null);
				}
			}
			
			@Override
			public void onPrepare() {
				titleBar.showLoading();
			}
		});
	}
	
	//计时handler
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Worked example: starting at 60, the ticks at 0 to 60 seconds show 60 down to 0. The
			// tick at 61 seconds sees -1 and resets, so resending unlocks about 61 seconds after
			// the request.
			if (countdown < 0) {
				resetCountdown(); //修改view，关闭timer
			} else {
				countdownView.setText(countdown + "");
			}
			countdown--;
			return false;
		}
	});

	/** 弹出框中显示错误 */
	private void showError(String msg) {
		// A null message hides the error line. Callers pass null after a success or when a captcha
		// prompt opens.
		if (msg == null) {
			errorView.setVisibility(View.GONE);
		} else {
			errorView.setText(msg);
			errorView.setVisibility(View.VISIBLE);			
		}
	}
}
