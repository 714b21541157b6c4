/*
 * Lets the user pick a push delivery channel, coded as 1, 2 or 3, with radio buttons. onCreate
 * checks the radio for the type stored in AppStorage and sets button visibility from the app's
 * push vendor. Clicks map the button id to a type code and pass it to changePushType. That method
 * writes the new type to storage before uploading it, and the server callback either keeps it and
 * refreshes push or restores the old code in both storage and the radio group.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class PushSelectActivity extends BaseFragmentActivity implements View.OnClickListener {
	private HeaderBar titleBar = new HeaderBar();
	private RadioGroup pushGroup;
	private RadioButton defaultPushButton;
	private RadioButton mipushButton;
	private RadioButton hwpushButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_select);
		titleBar.bindActivityHeader(this);
		titleBar.setBackButton(this);
		
		pushGroup = (RadioGroup) findViewById(R.id.rgPush);
		defaultPushButton = (RadioButton) findViewById(R.id.rbDefaultPush);
		mipushButton = (RadioButton) findViewById(R.id.rbMipush);
		hwpushButton = (RadioButton) findViewById(R.id.rbHwpush);
		
		defaultPushButton.setOnClickListener(this);
		mipushButton.setOnClickListener(this);
		hwpushButton.setOnClickListener(this);
		
		selectPushRadio(AppStorage.getInstance(context).getPushType());
		refreshPushButtons();
	}
	
	/**
	 * The default button is visible in every branch; only the other two buttons change with
	 * app.pushVendor.
	 */
	public void refreshPushButtons() {
		if("".equals(app.pushVendor)) {
			defaultPushButton.setVisibility(View.VISIBLE);
			mipushButton.setVisibility(View.VISIBLE);
			hwpushButton.setVisibility(View.GONE);
		}else if("".equals(app.pushVendor)) {
			defaultPushButton.setVisibility(View.VISIBLE);
			mipushButton.setVisibility(View.GONE);
			hwpushButton.setVisibility(View.VISIBLE);
		}else {
			defaultPushButton.setVisibility(View.VISIBLE);
			mipushButton.setVisibility(View.GONE);
			hwpushButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Codes 1, 2 and 3 check the default, mipush and hwpush buttons; any other value leaves the
	 * group's current check unchanged.
	 */
	public void selectPushRadio(int index) {
		switch (index) {
		case 1:
			pushGroup.check(R.id.rbDefaultPush);
			break;
		case 2:
			pushGroup.check(R.id.rbMipush);
			break;
		case 3:
			pushGroup.check(R.id.rbHwpush);
			break;
		}
	}

	/**
	 * The id-to-code mapping must match selectPushRadio: rbMipush gives 2 and rbHwpush gives 3.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rbDefaultPush:
			changePushType(1);
			break;
		case R.id.rbHwpush:
			changePushType(3);
			break;
		case R.id.rbMipush:
			changePushType(2);
			break;
		}
	}
	
	private void changePushType(final int type) {
		// Read before the write so the failure branch can roll back to it.
		final int old = AppStorage.getInstance(context).getPushType();
		// Clicking the type that is already stored sends no request.
		if(old != type) {
			// Storage is updated before the request, so the new code is saved while the upload
			// runs.
			AppStorage.getInstance(context).setPushType(type);
			
			HttpMethods.getInstance(context).uploadPushId(type, new HttpListener() {
				@Override
				public void onResult(String jsonStr) {
					hideLoading2();
					ResultV2 result = new ResultV2(jsonStr);
					if(result.checkSuccess(context)) {
						selectPushRadio(type);
						app.refreshPush();
						// RESULT_OK tells the caller that the push type changed.
						setResult(RESULT_OK);
					}else {
						// On failure both the radio and the stored value return to old; switching
						// from 1 to 2 and failing leaves storage at 1 again.
						selectPushRadio(old);
						AppStorage.getInstance(context).setPushType(old);
					}
				}

				@Override
				public void onPrepare() {
					showLoading2();
				}
			});
		}
	}
}
