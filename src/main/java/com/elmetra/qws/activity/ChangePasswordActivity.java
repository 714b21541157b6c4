/*
 * Lets a signed-in user change the account password, then signs them out and sends them to login.
 * A confirm click validates the three fields and calls changePassword. On success it starts
 * logout, whose own success opens login and closes this screen. Each request shows loading in
 * onPrepare and hides it first in onResult. The retrieve-password link opens another screen for a
 * result, and an OK result from it also closes this one.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class ChangePasswordActivity extends BaseFragmentActivity implements OnClickListener {
	private HeaderBar titleBar = new HeaderBar();

	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;

	/**
	 * Tags the retrieve-password request, so onActivityResult closes this screen only for that
	 * request's OK result.
	 */
	private final int requestCode = 1; // 请求码

	/**
	 * Checks a disabled message for the password function. If the message is non-empty it is shown
	 * as a toast and the screen is not opened.
	 */
	public static void launch(Context context) {
		BoltApplication app = (BoltApplication) context.getApplicationContext();
		String message = app.getFuncDisabledMessage("profile_modifypassword");
		if (!TextUtils.isEmpty(message)) {
			AppUtil.makeGeneralToast(context, message);
		} else {
			Intent intent = new Intent(context, ChangePasswordActivity.class);
			context.startActivity(intent); 
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		titleBar.bindActivityHeader(this);
		titleBar.setTitle("");
		titleBar.setBackButton(this);
		
		oldPasswordInput = (EditText) findViewById(R.id.etOldPassword);
		newPasswordInput = (EditText) findViewById(R.id.etNewPassword);
		confirmPasswordInput = (EditText) findViewById(R.id.etAgainNewPassword);

		findViewById(R.id.btnRetrievePassword).setOnClickListener(this);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		if (resId == R.id.btnConfirm) {
			String oldPassword = oldPasswordInput.getText().toString();
			String newPassword = newPasswordInput.getText().toString();
			String confirmPassword = confirmPasswordInput.getText().toString();
			String error;

			// Checks run in order and stop at the first failure: old password format, new password
			// format, new differs from old, then confirmation matches new.
			error = InputValidator.validatePasswordWithLabel("", oldPassword);
			if (error != null) {
				AppUtil.makeGeneralToast(this, error);
				return;
			}
			error = InputValidator.validatePasswordWithLabel("", newPassword);
			if (error != null) {
				AppUtil.makeGeneralToast(this, error);
				return;
			}
			
			if (oldPassword.equals(newPassword)) {
				AppUtil.makeGeneralToast(this, "新密码和原密码一样！");
				return;
			}
			if (!newPassword.equals(confirmPassword)) {
				AppUtil.makeGeneralToast(this, "新密码和确认新密码不一样！");
				return;
			}
			//点确认，修改密码
			helper = HttpMethods.getInstance(context).changePassword(oldPassword, newPassword, new HttpListener() {
				
				@Override
				public void onResult(String res) {
					hideLoading2();
					ResultV2 result = new ResultV2(res);
					if (result.isSuccess(context)) {
						//修改成功，退出登陆
						HttpMethods.getInstance(context).logout(new HttpListener() {
							
							@Override
							public void onPrepare() {
								showLoading("正在退出登录，请稍候...");
							}
							
							@Override
							public void onResult(String result) {
								hideLoading2();
								if (new ResultV2(result).checkSuccess(context)) {
									LoginManager.login(context);
									onBackPressed();
								}
							}
						});
						// This toast runs as soon as the logout request is started, not after it
						// finishes.
						AppUtil.makeGeneralToast(context, "密码修改成功！");
					} else{
						// Code "29" gets its own message; any other failure shows the message from
						// the server.
						if ("29".equals(result.getCode())) {
							AppUtil.makeGeneralToast(context, "");
						} else{
							AppUtil.makeGeneralToast(context, result.getMessage());
						}
					}
				}
				
				@Override
				public void onPrepare() {
					showLoading2();
				}
			});
		} else if (resId == R.id.btnCancel) {
			onBackPressed();
		} else if (resId == R.id.btnRetrievePassword) {
			Intent intent = new Intent(context, RetrievePasswordActivity.class);
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and RESULT_OK must match; any other result leaves this screen
		// open.
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			onBackPressed();
		}
	}
}
