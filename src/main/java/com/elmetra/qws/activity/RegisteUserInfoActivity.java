/*
 * Collects nickname, phone and password on a form with a register button. The resultCallback
 * listener, once given a successful JSON result, returns the typed phone and password as
 * "userName" and "password" in a RESULT_OK intent and leaves the screen through back navigation.
 * It shows the loading indicator when a request is prepared and hides it when the answer arrives.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.JsonResultListener;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

import org.json.JSONObject;

/**
 * 填写注册用户信息界面
 */
public class RegisteUserInfoActivity extends BaseFragmentActivity implements View.OnClickListener {

	private HeaderBar titleBar = new HeaderBar();
	private EditText nicknameEdit;
	private EditText phoneEdit;
	private EditText passwordEdit;
	private Button registerButton;

	/**
	 * The fields are read when the answer arrives, so the text returned is whatever the form holds
	 * at that moment.
	 */
	private JsonResultListener resultCallback = new JsonResultListener() {

		@Override
		public void onPrepare() {
			showLoading2();
		}

		@Override
		public void handleJson(JSONObject jsonObj) {
			hideLoading2();
			ResultV2 result = new ResultV2(jsonObj);
			if (result.checkSuccess(context)) {
				Intent intent = new Intent();
				intent.putExtra("userName", phoneEdit.getText().toString());
				intent.putExtra("password", passwordEdit.getText().toString());
				RegisteUserInfoActivity.this.setResult(RESULT_OK, intent);
				// Leaves through onBackPressed after setResult, so the caller receives the intent.
				RegisteUserInfoActivity.this.onBackPressed();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registe_userinfo);

		titleBar.bindActivityHeader(this);
		titleBar.setTitle("");
		titleBar.setBackButton(this);

		nicknameEdit = (EditText) findViewById(R.id.etNickname);
		phoneEdit = (EditText) findViewById(R.id.etPhone);
		passwordEdit = (EditText) findViewById(R.id.etPassword);

		registerButton = (Button) findViewById(R.id.btnRegiste);
		registerButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	}
}
