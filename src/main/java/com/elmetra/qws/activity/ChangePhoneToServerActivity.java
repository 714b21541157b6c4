/*
 * Lets a signed-in user move their account to a new phone number by requesting a verification code
 * and then confirming it. The send button asks for a text code on channel 0 and the voice link
 * asks for a voice code on channel 1. Either one validates the number, starts a 60-second
 * countdown and calls requestSmsCode. A "91" reply opens a picture-captcha screen, and
 * onActivityResult repeats the request with the filled captcha. Confirming chains three requests,
 * each started only after the previous one succeeds: a registration check, code verification, then
 * changePhone. The countdown timer, its seconds field and the button states are shared by the send
 * path and the handler that ticks the countdown.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.model.PictureCaptcha;
import com.elmetra.qws.model.PictureCaptchaModel;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePhoneToServerActivity extends BaseFragmentActivity implements View.OnClickListener{

	private HeaderBar titleHelper = new HeaderBar();
	
	private LinearLayout vcLayout;
	
	private EditText phoneEdit;
	private EditText vcEdit;
	private TextView countDownView;
	private TextView sendVcButton;
	  //收不到验证码
  private TextView voiceVcView;
	
	private TextView errorView;
	
	private Timer countDownTimer;
	/**
	 * Value from the launching intent's "param" extra, passed unchanged as the first argument of
	 * changePhone.
	 */
	private String extraParam;
	
	/**
	 * Request code for starting the captcha screen, matched again in onActivityResult.
	 */
	public final static int REQUEST_CODE_CAPTCHA = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone_to_server);
		titleHelper.bindActivityHeader(this);
		titleHelper.setTitle("更换手机");
		titleHelper.setBackButton(this);
		
		vcLayout = (LinearLayout) findViewById(R.id.layoutVC);
		
		phoneEdit = (EditText) findViewById(R.id.etPhone);
		vcEdit = (EditText) findViewById(R.id.etVC);
		countDownView = (TextView) findViewById(R.id.tvCountDown);
		sendVcButton = (TextView) findViewById(R.id.btnSendVc);
		errorView = (TextView) findViewById(R.id.tvError);
		
		sendVcButton.setOnClickListener(this);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		
	    voiceVcView = (TextView) findViewById(R.id.tv_voic_vc);
	    voiceVcView.setText(Html.fromHtml(
	        "<font color='#CD7F01'>收不到验证码？</font><font color='#0098FF'>试试语音验证码</font>"));
	    voiceVcView.setOnClickListener(this);
	    
		extraParam = getIntent().getStringExtra("param");

	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.btnSendVc) {
			// A null captcha means a first request made without a picture captcha.
			requestVerifyCode(null,0);
		} else if(id == R.id.tv_voic_vc){
			requestVerifyCode(null,1);
		}else if (id == R.id.btnConfirm) {
			final String vcCode = vcEdit.getText().toString();
			final String phone = phoneEdit.getText().toString();
			// Rejects a number equal to the one already bound before any request is sent.
			if (app.getUserInfo().getUser_info().getPhone_num().equals(phone)) {
			  AppUtil.makeGeneralToast(this, "该号码与当前帐户绑定的手机号一致");
			  return;
			}
			// The number is stored here even if the requests below fail.
			BaseInfoStorage.getInstance().saveLastPhoneNum(phone);
			// Loading is shown once, in this first request's onPrepare, and each ending branch
			// below must hide it; the registration-check failure only hides it and calls no
			// showError.
			helper = HttpMethods.getInstance(context).checkPhoneRegistered(phone, new HttpListener() {

				@Override
				public void onResult(String result) {
					ResultV2 r = new ResultV2(result);
					if (r.checkSuccess(context)) {
						// Uses the phone and code captured at click time, so editing the fields
						// while the chain runs does not change what is verified.
						helper = HttpMethods.getInstance(context).verifySmsCode(phone, vcCode, new HttpListener() {
							@Override
							public void onResult(String result) {
								ResultV2 r = new ResultV2(result);
								if (r.checkSuccess(context)) {
									helper = HttpMethods.getInstance(context).changePhone(extraParam,phone, vcCode, new HttpListener() {
										@Override
										public void onResult(String result) {
											hideLoading2();
											ResultV2 r = new ResultV2(result);
											if (r.checkSuccess(context)) { // 更改手机号成功
											  // A successful change ends with LoginManager.login
											  // on this context.
											  LoginManager.login(context);
											} else {
												showError(r.getMessage());
											}
										}
										
										@Override
										public void onPrepare() {
											
										}
									});
								} else {
									hideLoading2();
									showError(r.getMessage());
								}
							}
							
							@Override
							public void onPrepare() {
								
							}
						});
					} else {
					  hideLoading2();
					}
				}
				
				@Override
				public void onPrepare() {
					showLoading2();
				}
			});
		} else if (id == R.id.btnCancel){
			onBackPressed();
		}
	}
	
	/**
	 * Returns the send controls to idle: it stops ticking, re-enables sending and hides the
	 * countdown. The voice link is restored only when a voice request had made it unclickable.
	 */
	private void resetVcState(){
	  if(countDownTimer != null) {
	    countDownTimer.cancel();
	  }
	  if(!voiceVcView.isClickable()){
	    voiceVcView.setClickable(true);
	    voiceVcView.setText(Html.fromHtml(
	        "<font color='#CD7F01'>收不到验证码？</font><font color='#0098FF'>试试语音验证码</font>"));
	  }
	  sendVcButton.setEnabled(true);
	  countDownView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Resets the shared counter to 60 and cancels any earlier timer, so the old timer stops
	 * ticking the same counter.
	 */
	private void startCountDown(int vc_channel) {
	  countDownSeconds = 60;
	  sendVcButton.setEnabled(false);
    if(countDownTimer != null ) {
      countDownTimer.cancel();
    }
    // A voice request shows the calling text and blocks further voice clicks until resetVcState
    // runs.
    if(vc_channel == 1){
      voiceVcView.setText(this.getResources().getText(R.string.phone_calling));
      voiceVcView.setClickable(false);
      
    }
    countDownTimer = new Timer();
    // The first tick fires at once, then one fires every 1000 ms on the timer's background thread.
    // Each tick only posts a message, so view updates happen on the handler's thread.
    countDownTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        countDownHandler.sendEmptyMessage(0);
      }
    }, 0,1000);
    vcLayout.setVisibility(View.VISIBLE);
    countDownView.setVisibility(View.VISIBLE);
    sendVcButton.setText("重新发送");
  }
	private int countDownSeconds = 60;
	
	/**
	 * Created while the activity is constructed, so it handles messages on the creating thread.
	 * Example: the first 61 ticks show 60 down to 0. On the 62nd tick the counter is -1, and
	 * resetVcState cancels the timer about 61 s after the send.
	 */
	Handler countDownHandler = new Handler(new Handler.Callback() {
		  @Override
		  public boolean handleMessage(Message msg) {
		    if(countDownSeconds < 0) {
		     resetVcState();
		    }
		    else {
		      countDownView.setText(countDownSeconds + "秒后");
		    }
		    countDownSeconds--;
		    
		    return false;
		  }
	});
	/**
	 * Both input checks run before the countdown starts, so rejected input leaves the controls
	 * unchanged.
	 */
	private void  requestVerifyCode(PictureCaptcha captcha,final int param_vc_channel){
	   if(captcha == null) {
	      captcha = new PictureCaptcha();
	    }
	    final String phone = phoneEdit.getText().toString();
	    String failedReason = InputValidator.validatePhone(phone);
	    if(failedReason != null) {
	      AppUtil.makeGeneralToast(this, failedReason);
	      return;
	    }
	    //判断手机号与当前绑定的手机号是否相同
	    if (UserInfoStorage.getInstance().getUserInfo().getUser_info().getPhone_num().equals(phone)) {
		  AppUtil.makeGeneralToast(this, "该号码与当前帐户绑定的手机号一致");
		  return;
		}
	    // The countdown starts before any reply arrives; every non-success reply calls
	    // resetVcState to undo it.
	    startCountDown(param_vc_channel);
	    captcha.setUsage(3);
	    helper = HttpMethods.getInstance(context).requestSmsCode(phone, param_vc_channel, captcha, 
	        new HttpListener() {
	      @Override
	      public void onResult(String result) {
	        titleHelper.hideLoading();
	        ResultV2 r = new ResultV2(result);
	        if(r.checkSuccess(context)) {
	          showError(null);
	          vcEdit.setText(null);
	        } else if("91".equals(r.getCode())) { // 显示图形验证码对话框
	          PictureCaptchaModel captchaModel = JsonUtils.parseJsonObject(
	              r.getData(), PictureCaptchaModel.class);
	          // Forwards the channel so the retry after the captcha uses the same text or voice
	          // channel.
	          TransActivity.startCaptchaForActivity(ChangePhoneToServerActivity.this, 3, 
	              captchaModel.getPicture_captcha(),param_vc_channel,REQUEST_CODE_CAPTCHA);
	          showError(null);
	          resetVcState();
	        } else {
	          resetVcState();
	        }
	      }
	      
	      @Override
	      public void onPrepare() {
	        titleHelper.showLoading();
	      }
	    });
	 
	}
	private void showError(String error) {
	  if(error == null) {
	    errorView.setVisibility(View.INVISIBLE);
	  } else {
	    errorView.setText(error);
	    errorView.setVisibility(View.VISIBLE);
	  }
	}
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only an OK captcha result retries; a cancelled one leaves the idle state set by
	    // resetVcState.
	    if(resultCode == RESULT_OK) {
	    if(requestCode == REQUEST_CODE_CAPTCHA) {
	        PictureCaptcha c = (PictureCaptcha)data.getSerializableExtra("param");
	        // Falls back to channel 0, the send button's channel, when the extra is absent.
	        int param_vc_channel = data.getIntExtra("param_vc_channel", 0);
	        requestVerifyCode(c, param_vc_channel);
	      }
	    }
	  }
}
