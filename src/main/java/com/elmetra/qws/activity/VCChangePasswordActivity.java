/*
 * Sets a new password for a phone number using a verification code from the launching screen. The
 * phone and code arrive as intent extras. The button handler validates the two password fields
 * locally and only then sends resetPassword, showing a loading indicator between onPrepare and
 * onResult. On success it hands off to LoginManager.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class VCChangePasswordActivity extends BaseFragmentActivity implements View.OnClickListener {

    private HeaderBar pageHelper = new HeaderBar();
    private EditText newPasswordInput, confirmPasswordInput;

    private String phone;
    private String verifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vc_change_password);

        pageHelper.bindActivityHeader(this);
        pageHelper.setTitle("");
        pageHelper.setBackButton(this);

        newPasswordInput = (EditText) findViewById(R.id.etNewPassword);
        confirmPasswordInput = (EditText) findViewById(R.id.etAgainNewPassword);

        findViewById(R.id.btn_reg).setOnClickListener(this);

        // "param_phone" carries the phone number and "param" the verification code. Neither value
        // is checked here; both go to the server unchanged.
        phone = getIntent().getStringExtra("param_phone");
        verifyCode = getIntent().getStringExtra("param");

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_reg:
                String newPassword = newPasswordInput.getText().toString();
                String confirm = confirmPasswordInput.getText().toString();

                // Format validation runs before the equality check, so a badly formed password is
                // reported even when the two fields also differ. A null message means the password
                // passed.
                String errorMessage = InputValidator.validatePasswordWithLabel(
                        "", newPassword);
                if (errorMessage != null) {
                    AppUtil.makeGeneralToast(this, errorMessage);
                    return;
                }
                if (!newPassword.equals(confirm)) {
                    AppUtil.makeGeneralToast(this,
                            "您输入的新密码和确认新密码不同！");
                    return;
                }

                //修改密码
                helper = HttpMethods.getInstance(context).resetPassword(phone, verifyCode, newPassword, new HttpListener() {

                    @Override
                    public void onPrepare() {
                        showLoading2();
                    }

                    @Override
                    public void onResult(String result) {
                        // The indicator is hidden before the result is examined, so it disappears
                        // on success and on every failure alike.
                        hideLoading2();
                        ResultV2 r = new ResultV2(result);
                        if (r.checkSuccess(context)) {
                            AppUtil.makeGeneralToast(context, "修改密码成功！");
                            // After a successful reset, control passes to LoginManager.login with
                            // this context.
                            LoginManager.login(context);
                        } else if ("06".equals(r.getCode())) {
                            AppUtil.makeGeneralToast(context, "用户未注册！");
                        }
                    }
                });

                break;

            default:
                break;
        }
    }

}
