/*
 * Retrieves a forgotten password in two steps: the phone number is checked for registration and,
 * on the server answer "02", an SMS or voice code is requested; then the typed code is verified
 * and the change-password screen opens with the phone and code. A Timer thread posts one message
 * per second to the main-thread handler, which updates the countdown text and decrements the
 * shared countdown field, and a negative message restores the send controls. The helper field
 * holds the in-flight request. A request that needs a picture captcha detours through another
 * activity, whose result resends the code.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.model.PictureCaptcha;
import com.elmetra.qws.model.PictureCaptchaModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码
 */

public class RetrievePasswordActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Request code under which the picture-captcha screen returns the captcha and channel for a
     * retry.
     */
    public static final int REQUEST_PICTURE_CAPTCHA = 1;  // 请求图形验证码
    /**
     * Request code used to open the change-password screen; a RESULT_OK under it closes this
     * screen too.
     */
    public static final int REQUEST_FINISH = REQUEST_PICTURE_CAPTCHA + 1;  // 结束activity

    private HeaderBar titleBar = new HeaderBar();
    private EditText phoneInput;
    private Button sendVcButton;
    private TextView countdownText;
    private TextView voiceVcText;
    private Button nextButton;
    private EditText vcInput;

    /**
     * Seconds left on the resend countdown. It is reset to 60 per request, read by the timer
     * thread and decremented only in the handler.
     */
    private int countdown = 60;
    /**
     * Current countdown timer; it is replaced on each request and cancelled on reset or destroy.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and clearing queued messages stops ticks from touching views after
        // the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        titleBar.bindActivityHeader(this);
        titleBar.setTitle("找回密码");
        titleBar.setBackButton(this);

        phoneInput = (EditText) findViewById(R.id.etPhone);
        vcInput = (EditText) findViewById(R.id.etVC);
        sendVcButton = (Button) findViewById(R.id.btnSendVC);
        countdownText = (TextView) findViewById(R.id.tvCutdownDesc);
        countdownText.setVisibility(android.view.View.GONE);
        voiceVcText = (TextView) findViewById(R.id.tv_voic_vc);
        voiceVcText.setText(Html.fromHtml("<font color='#CD7F01'>收不到验证码？</font><font color='#0098FF'>试试语音验证码</font>"));
        nextButton = (Button) findViewById(R.id.btn_reg);

        voiceVcText.setOnClickListener(this);
        sendVcButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Ends a countdown: stops the timer, hides the countdown text and shows the send button as
     * "重新发送". The voice prompt is restored only if a voice request made it unclickable.
     */
    private void resetVcButton() {
        if (timer != null) {
            timer.cancel();
        }
        countdownText.setVisibility(View.GONE);
        if (!voiceVcText.isClickable()) {
            voiceVcText.setClickable(true);
            voiceVcText.setText(Html.fromHtml("<font color='#CD7F01'>收不到验证码？</font><font color='#0098FF'>试试语音验证码</font>"));
        }
        sendVcButton.setVisibility(View.VISIBLE);
        sendVcButton.setText("重新发送");
    }

    /**
     * Starts a 60-second countdown for channel 0 (SMS button) or 1 (voice prompt). The first tick
     * runs at once and repeats every 1000 ms. Trace: the text shows 60, and each tick shows the
     * current value while the handler lowers it, so after the tick showing 0 the next tick finds
     * -1 and sends the reset message, about 61 seconds in.
     */
    private void startCountdown(final int channel) {
        countdown = 60;
        countdownText.setVisibility(View.VISIBLE);
        sendVcButton.setVisibility(View.GONE);
        // Voice requests replace the prompt with the calling text and make it unclickable until
        // resetVcButton restores it.
        if (channel == 1) {
            voiceVcText.setText(getResources().getText(R.string.phone_calling));
            voiceVcText.setClickable(false);
        }

        // Only the SMS channel gets the resend suffix; voice shows the bare number, e.g.
        // "60秒后重新发送" versus "60".
        String msg = (channel == 0 ? "秒后重新发送" : "");
        countdownText.setText(countdown + msg);
        // Cancelling any previous timer keeps two timers from driving the same counter.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Runs on the Timer thread, so it only posts messages; view changes happen in the handler
        // on the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (countdown >= 0) {
                    Message msgobj = new Message();
                    msgobj.arg1 = countdown;
                    msgobj.arg2 = channel;
                    msgobj.what = 0;
                    handler.sendMessage(msgobj);
                } else {
                    handler.sendEmptyMessage(-1);
                }

            }
        }, 0, 1000);
    }

    /**
     * 请求验证码
     */
    private void requestPictureCaptcha(final String phone, PictureCaptcha captcha, final int channel) {
        // An unfinished previous request makes this call a no-op, which prevents duplicate sends.
        if (helper != null && !helper.isFinished()) {
            return;
        }
        if (captcha == null) {
            captcha = new PictureCaptcha();
        }

        // The countdown starts before the response arrives; any failed response sends -1 to reset
        // it.
        startCountdown(channel);

        // Usage 2 is set on every captcha sent here, including a freshly created empty one.
        captcha.setUsage(2);
        helper = HttpMethods.getInstance(this).requestSmsCode(phone, channel, captcha, new HttpListener() {

            @Override
            public void onPrepare() {

            }

            @Override
            public void onResult(String result) {
                ResultV2 resultV2 = new ResultV2(result);
                if (!resultV2.checkSuccess(context)) {
                    // Code "91" carries a picture captcha in its data. The captcha screen is
                    // opened so the user can solve it, and its result re-enters through
                    // onActivityResult.
                    if ("91".equals(resultV2.getCode())) {
                        PictureCaptchaModel captcha_model = JsonUtils.parseJsonObject(resultV2.getData(),
                                PictureCaptchaModel.class);
                        TransActivity.startCaptchaForActivity(RetrievePasswordActivity.this, REQUEST_FINISH,
                                captcha_model.getPicture_captcha(), channel, REQUEST_PICTURE_CAPTCHA);
                    }
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

    /**
     * 打开修改密码页面
     */
    public void openChangePassword() {
        // Passes the phone under "param_phone" and the entered code under "param"; the screen is
        // started with REQUEST_FINISH so its OK result also finishes this one.
        Intent intent = new Intent(context, VCChangePasswordActivity.class);
        intent.putExtra("param_phone", getPhone());
        intent.putExtra("param", getVcCode());
        startActivityForResult(intent, REQUEST_FINISH);
    }

    private String getVcCode() {
        return vcInput.getText().toString();
    }

    private String getPhone() {
        return phoneInput.getText().toString();
    }

    /**
     * Checks registration before sending a code; only the "02" answer proceeds to
     * requestPictureCaptcha with the same phone, captcha and channel.
     */
    private void requestVerifyCode(final String phone, final PictureCaptcha captcha, final int channel) {
        if (helper != null && !helper.isFinished()) {
            return;
        }

        helper = HttpMethods.getInstance(this).checkPhoneRegistered(phone, new HttpListener() {

            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String result) {
                hideLoading2();
                ResultV2 resultV2 = new ResultV2(result);
                if ("02".equals(resultV2.getCode())) {
                    requestPictureCaptcha(phone, captcha, channel);
                } else {
                    // A successful answer with any other code is reported as "用户未注册！"; a failed
                    // answer shows the server's message.
                    if (resultV2.isSuccess(context)) {
                        AppUtil.makeGeneralToast(context, "用户未注册！");
                    } else {
                        AppUtil.makeGeneralToast(context, resultV2.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendVC:
                // The send button requests an SMS code on channel 0 with no captcha; the voice
                // prompt below uses channel 1.
                requestVerifyCode(getPhone(), null, 0);

                break;
            case R.id.btn_reg:
                AppUtil.hideKeyboard(this);

                String vcCode = vcInput.getText().toString();

                // A non-null message means the code failed validation; it is shown and no request
                // is made.
                String vcError = InputValidator.validateCode(this, vcCode);
                if (vcError != null) {
                    AppUtil.makeGeneralToast(this, vcError);
                    return;
                }

                requestReset(vcCode);

                break;

            case R.id.tv_voic_vc:
                requestVerifyCode(getPhone(), null, 1);
                break;
        }
    }

    /**
     * Verifies the code against the current phone field rather than a stored value, so editing the
     * phone after sending changes what is verified. Success opens the change-password screen.
     */
    private void requestReset(final String vcCode) {
        helper = HttpMethods.getInstance(this).verifySmsCode(getPhone(), vcCode, new HttpListener() {

            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String result) {
                hideLoading2();
                ResultV2 resultV2 = new ResultV2(result);
                if (resultV2.checkSuccess(RetrievePasswordActivity.this)) {
                    openChangePassword();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results are ignored, so a cancelled captcha screen leaves the already reset
        // controls as they are.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICTURE_CAPTCHA) {
                // The channel defaults to 0 (SMS) if missing. The returned captcha is sent with
                // the retry, which restarts the countdown.
                int channel = data.getIntExtra("param_vc_channel", 0);
                PictureCaptcha captcha = (PictureCaptcha) data.getSerializableExtra("param");
                requestPictureCaptcha(getPhone(), captcha, channel);
            } else if (requestCode == REQUEST_FINISH) {
                finish();
            }
        }
    }

    /**
     * Built without a Looper argument while the activity is constructed, so it handles messages on
     * the main thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A what of -1 ends the countdown. A what of 0 shows arg1 with the channel's suffix
            // and lowers the shared counter for the next tick.
            if (msg.what < 0) {
                resetVcButton();
            } else {
                int count = msg.arg1;
                int channel = msg.arg2;

                String msgstr = (channel == 0 ? "秒后重新发送" : "");

                countdownText.setText(count + msgstr);

                countdown--;
            }
            return false;
        }
    });

}
