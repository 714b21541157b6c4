/*
 * Account settings screen with an about-device button and a logout button behind a confirmation
 * dialog. Confirming the dialog sends a logout request through HttpMethods. The listener shows
 * loading in onPrepare and hides it in onResult. On a successful ResultV2 it shows a toast and
 * leaves the screen.
 */
package com.elmetra.qws.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetra.qws.activity.AboutActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

/**
 * 账户设置
 */
public class AccountSetFragment extends BaseFragment implements View.OnClickListener{
	private HeaderBar uiHelper = new HeaderBar();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_set, null);
		
		uiHelper.bindFragmentHeader(this, view);
		uiHelper.setTitleRes(R.string.title_account_set);
		uiHelper.setBackButton(activity);
		
		view.findViewById(R.id.btnAboutDev).setOnClickListener(this);
		view.findViewById(R.id.btnLogout).setOnClickListener(this);
		// Any non-null message means the function is disabled; the button stays visible but cannot
		// be clicked.
		if (app.getFuncDisabledMessage("about") != null) {
			view.findViewById(R.id.btnAboutDev).setEnabled(false);
		}
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAboutDev:
			AboutActivity.start(activity);
			break;
		case R.id.btnLogout:
			new CustomDialog.Builder(activity)
					.setTitle(R.string.dialog_title_logout)
					.setMessage((CharSequence) getString(R.string.dialog_title_logout))
					.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logout runs only from the positive button; the negative button just
							// dismisses the dialog.
							logout();
						}
					}).setNegativeButton(null)
					.create().show();
			break;
		}
	}

	private void logout() {
		currentRequest = HttpMethods.getInstance(activity).logout(new HttpListener() {
			@Override
			public void onResult(String result) {
				// Loading is hidden before the result is checked, so it goes away on failure as
				// well as success.
				uiHelper.hideLoading();
				ResultV2 res = new ResultV2(result);
				if (res.checkSuccess(activity)) {
					AppUtil.makeGeneralToast(activity, "退出成功！");
					// The screen closes only after the server confirms the logout; a failed result
					// keeps the user here.
					activity.onBackPressed();
				}
			}

			@Override
			public void onPrepare() {
				uiHelper.showLoading();
			}
		});
	}

	@Override
	public String getTitle() {
		return "AccountSetFragment";
	}
}
