/*
 * Settings screen that saves the map auto-refresh choice, shows whether a newer app build exists
 * and sends taps to the password, help, agreement, about, offline-map and update actions. onCreate
 * binds the views and listeners, disables entries the app reports as switched off, then calls
 * refreshViews, which restores the checkbox and interval radio from AppStorage and starts a quiet
 * update check. The refresh checkbox and the interval radio group write to the same AppStorage
 * keys: the switch as "1" for on or "2" for off, and the interval both as a code "1", "2" or "3"
 * and as 30, 60 or 120 seconds. The Baichuan login state sets the authorization row's label and
 * decides whether tapping it logs out after a confirmation or opens the login flow.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.model.CheckUpdateModel;
import com.elmetra.qws.ui.offlinemap.OfflineMapActivity;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.view.PartShowView;
import com.elmetra.submarine.R;

public class SetActivity extends BaseFragmentActivity implements View.OnClickListener {
	private HeaderBar titleBar = new HeaderBar();
	private ImageView versionMarkView;
	private PartShowView partShowView;
	private RadioGroup timeGroup;
	private CheckBox refreshMapBox;
	private RadioButton thirtySecButton, oneMinuteButton, twoMinuteButton;
	private TextView accountStatusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		titleBar.bindActivityHeader(this);
		titleBar.setTitle("设置");
		titleBar.setBackButton(this);
		versionMarkView = (ImageView) findViewById(R.id.ivVersionMark);
		timeGroup = (RadioGroup) findViewById(R.id.rgTime);
		refreshMapBox = (CheckBox) findViewById(R.id.cboxRefreshMap);
		partShowView = (PartShowView) findViewById(R.id.layoutPartShowView);
		thirtySecButton = (RadioButton) findViewById(R.id.rbThirtySec);
		oneMinuteButton = (RadioButton) findViewById(R.id.rbOneMinute);
		twoMinuteButton = (RadioButton) findViewById(R.id.rbTowMinute);
		accountStatusText = (TextView) findViewById(R.id.tv_account_status);
		findViewById(R.id.btnChangePassword).setOnClickListener(this);
		findViewById(R.id.btnUserAgreement).setOnClickListener(this);
		findViewById(R.id.btnTbImpower).setOnClickListener(this);
		findViewById(R.id.btnAppUpdate).setOnClickListener(this);
		findViewById(R.id.btnHelp).setOnClickListener(this);
		findViewById(R.id.btnAbout).setOnClickListener(this);
		findViewById(R.id.btnOfflineMap).setOnClickListener(this);
		refreshMapBox.setOnClickListener(this);
		// Checking the box expands the interval panel and selects 30 s, which through the radio
		// group listener also stores 30 seconds and code "1". Unchecking collapses the panel,
		// stores switch "2" and resets the interval code to "1".
		refreshMapBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (refreshMapBox.isChecked()) {
					partShowView.expand(true);
					thirtySecButton.setChecked(true);
					AppStorage
							.getInstance(getApplicationContext()).setSwitch("1");
				} else {
					partShowView.collapse(true);
					AppStorage
							.getInstance(getApplicationContext()).setSwitch("2");
					AppStorage.getInstance(getApplicationContext())
					.setTime("1");
				}
			}
		});
		// Keeps the stored seconds, the app-wide mapRefreshTime and the stored code in step for
		// the chosen interval. An id that matches none of the three buttons changes nothing.
		timeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbThirtySec) {
					AppStorage.getInstance(context)
							.setMapTime(30);
					app.mapRefreshTime = 30;
					AppStorage.getInstance(context).setTime("1");
				} else if (checkedId == R.id.rbOneMinute) {
					AppStorage.getInstance(context)
							.setMapTime(60);
					app.mapRefreshTime = 60;
					AppStorage.getInstance(context).setTime("2");
				} else if (checkedId == R.id.rbTowMinute) {
					AppStorage.getInstance(context)
							.setMapTime(120);
					app.mapRefreshTime = 120;
					AppStorage.getInstance(context).setTime("3");
				}
			}
		});

		// A non-null disabled message means the function is switched off, so the button is
		// disabled and touch clicks on it never reach onClick.
		if (app.getFuncDisabledMessage("about") != null) {
			findViewById(R.id.btnAbout).setEnabled(false);
		}

		if (app.getFuncDisabledMessage("profile_modifypassword") != null) {
			findViewById(R.id.btnChangePassword).setEnabled(false);
		}

		// Holds the stored seconds as they were at creation, before refreshViews may rewrite them.
		refreshInterval = AppStorage.getInstance(context)
				.getMapTime();
		refreshViews();
	}

	int refreshInterval;

	/**
	 * Brings the screen in line with the login state, the server's version info and the stored
	 * refresh settings, and ends by updating the authorization label.
	 */
	public void refreshViews() {
		if (HttpMethods.getInstance(context).isLoggedIn())
			findViewById(R.id.layoutUserInfo).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.layoutUserInfo).setVisibility(View.GONE);

		// The quiet check leaves onPrepare empty, so no loading indicator appears. The version
		// mark is shown only when the parsed model reports a newer version, and a failed result
		// leaves the mark as it was.
		helper = HttpMethods.getInstance(context).checkUpdateQuietly(this,
				new HttpListener() {

					@Override
					public void onResult(String s) {
						titleBar.hideLoading();
						ResultV2 result = new ResultV2(s);
						if (result.isSuccess(context)) {
							CheckUpdateModel checkUpdateModel = JsonUtils
									.parseJsonObject(result.getData(),
											CheckUpdateModel.class);
							boolean isNetWorkVersion = checkUpdateModel
									.isNewVersion(context);
							if (isNetWorkVersion) {
								versionMarkView.setVisibility(View.VISIBLE);
							} else {
								versionMarkView.setVisibility(View.GONE);
							}

						}
					}

					@Override
					public void onPrepare() {

					}

				});

		// The stored code is read before setChecked because checking the box fires its listener,
		// which selects 30 s and overwrites the code with "1". Example: with switch "1" and code
		// "3", storedTime keeps "3" and the listener briefly stores 30 s. Then the two-minute
		// button is checked, and the radio listener stores 120 s and code "3" again.
		String storedTime = AppStorage.getInstance(context).getTime();
		if ("1".equals(AppStorage
				.getInstance(getApplicationContext()).getSwitch())) {
			refreshMapBox.setChecked(true);
		} else {
			refreshMapBox.setChecked(false);
		}

		// Any stored code other than "2" or "3", including null, falls back to 30 s.
		if (refreshMapBox.isChecked()) {
			if ("2".equals(storedTime)) {
				oneMinuteButton.setChecked(true);
			} else if ("3".equals(storedTime)) {
				twoMinuteButton.setChecked(true);
			} else {
				thirtySecButton.setChecked(true);
			}
			// Rewrites the seconds from whichever button ended up checked, so the stored seconds
			// match the restored code.
			if (thirtySecButton.isChecked()) {
				AppStorage.getInstance(context)
						.setMapTime(30);
			} else if (oneMinuteButton.isChecked()) {
				AppStorage.getInstance(context)
						.setMapTime(60);
			} else if (twoMinuteButton.isChecked()) {
				AppStorage.getInstance(context)
						.setMapTime(120);
			}
			
		}else{
			// With refreshing off, the interval panel is collapsed and the radio selection is left
			// as it is.
			partShowView.collapse(true);
		}
		updateAuthStatus();
	}

	/**
	 * Handles each settings row. Ids not listed here, including the refresh checkbox that also
	 * uses this listener, do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnChangePassword:
			ChangePasswordActivity.launch(context);
			break;
		case R.id.btnAppUpdate:
			// Unlike the quiet check, this shows the header loading indicator and tests the result
			// with checkSuccess. It only shows a toast when the server version is not newer.
			helper = HttpMethods.getInstance(context).checkUpdate(this,
					new HttpListener() {

						@Override
						public void onResult(String s) {
							titleBar.hideLoading();
							ResultV2 result = new ResultV2(s);
							if (result.checkSuccess(context)) {
								CheckUpdateModel updateModel = JsonUtils
										.parseJsonObject(result.getData(),
												CheckUpdateModel.class);
								boolean isNetWorkVersion = updateModel
										.isNewVersion(context);
								if (!isNetWorkVersion) {
									AppUtil.makeGeneralToast(context, "当前已经是最新版！");
								}

							}
						}

						@Override
						public void onPrepare() {
							titleBar.showLoading();
						}

					});
			break;
		case R.id.btnTbImpower:
			toggleAuthorization();
			break;
		case R.id.btnHelp:
			// 8 is passed for help and 10 for the user agreement to choose which page
			// OptionActivity opens.
			OptionActivity.startWebWithIntentType(context, new Intent(),
					8);
			break;
		case R.id.btnUserAgreement:
			OptionActivity.startWebWithIntentType(context, new Intent(),
					10);
			break;
		case R.id.btnAbout:
			AboutActivity.start(context);
			break;
		case R.id.btnOfflineMap:
			OfflineMapActivity.start(context);
			break;
		}
	}

	/**
	 * The label reads "cancel authorization" while logged in to Baichuan and "authorize"
	 * otherwise, which matches what toggleAuthorization does next.
	 */
	private void updateAuthStatus() {
		AlibcLogin alibcLogin = AlibcLogin.getInstance();
		accountStatusText.setText(alibcLogin.isLogin() ? "取消授权" : "去授权");
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Only logs the request and result codes after the base class has handled them.
		Log.d("onActivityResult", arg0 + " " + arg1);
	}

	/**
	 * When logged in, this asks for confirmation and logs out on "yes", updating the label only on
	 * success. When logged out, it opens the Baichuan login and switches the label to the cancel
	 * text on success. A failed login leaves the label unchanged and shows nothing.
	 */
	private void toggleAuthorization() {
		final AlibcLogin alibcLogin = AlibcLogin.getInstance();
		if (alibcLogin.isLogin()) {
			new CustomDialog.Builder(context)
					.setTitle(R.string.dialog_title_impower)
					.setNegativeButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alibcLogin.logout(new AlibcLoginCallback() {
								@Override
								public void onSuccess(int loginResult) {
									accountStatusText.setText("去授权");
									showToast("取消授权成功");
								}

								@Override
								public void onFailure(int loginResult,
										String msg) {
									showToast("取消授权失败");
								}
							});
						}
					}).create().show();
		} else {
			alibcLogin.showLogin(new AlibcLoginCallback() {
				@Override
				public void onSuccess(int i) {
					accountStatusText.setText("取消授权");
					showToast("授权成功");
				}

				@Override
				public void onFailure(int i, String msg) {
				}
			});
		}
	}

	/**
	 * Starts the screen with a plain intent that carries no extras.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, SetActivity.class);
		context.startActivity(intent);
	}
}
