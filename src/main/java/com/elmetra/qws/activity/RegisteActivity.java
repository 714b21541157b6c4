/*
 * Runs new-user sign-up in two fragment steps in layoutMain: a verification-code fragment first,
 * then a user-info fragment. Username, password and code are kept through the setters, and
 * submitRegister uses whatever they hold. Without a partner type from the intent it registers a
 * phone account; with one it first checks the phone number and then registers through the
 * third-party endpoint. Successful registration sets the result intent through setResultData, and
 * the paths that continue log the new account in and save either the password or the partner ids
 * in AppStorage before uploading the push id.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.mtl.log.a_2;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.fragment.RegisteVCFragment;
import com.elmetra.qws.params.user.LoginParams;
import com.elmetra.qws.params.user.PartnerParams;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.submarine.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 注册新用户
 */
public class RegisteActivity extends BaseFragmentActivity {

	private RegisteVCFragment registerFragment;
	private RegisterUserInfoFragment loginFragment;

	/**
	 * Key of the boolean extra read into fromLogin and exposed through isFromLogin.
	 */
	public static final String EXTRA_FROM_LOGIN = "FROM_LOGIN";

	private String userName;
	private String password;
	/**
	 * Partner type from the intent; null or empty means plain phone registration, as decided by
	 * hasPartnerType.
	 */
	private String type;
	private String paramId;
	private String paramUid;
	private String verifyCode;

	private boolean fromLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registe_user);

		type = getIntent().getStringExtra("type");
		paramId = getIntent().getStringExtra("param_id");
		if (type != null && type.equals("")) 
			paramUid = getIntent().getStringExtra("param_uid");
		fromLogin = getIntent().getBooleanExtra(EXTRA_FROM_LOGIN, false);

		showFirstFragment();
	}

	/**
	 * 显示第一个界面
	 */
	private void showFirstFragment() {
		registerFragment = new RegisteVCFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("param_id", paramId);
		args.putString("param_uid", paramUid);
		registerFragment.setArguments(args);
		addFragment(R.id.layoutMain, registerFragment, false, false);
	}

	/**
	 * 显示第二个界面
	 */
	public void showLoginFragment() {
		loginFragment = new RegisterUserInfoFragment();
		addFragment(R.id.layoutMain, loginFragment, true, true);
	}

	/**
	 * 保存密码
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 保存用户名
	 * 
	 * @param username
	 */
	public void setUserName(String username) {
		this.userName = username;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

	/**
	 * 提交注册
	 */
	public void submitRegister() {
		// Plain registration: the same password fills both password arguments of the request.
		if (!hasPartnerType()) {
			helper = HttpMethods.getInstance(context).registerUser(userName, password, password, verifyCode, new HttpListener() {

				@Override
				public void onPrepare() {
					showLoading2();
				}

				@Override
				public void onResult(String jsonStr) {
					hideLoading2();
					ResultV2 result = new ResultV2(jsonStr);
					// 注册成功自动登录
					if (result.checkSuccess(context)) {
						// The result intent is set before login, so the caller gets the
						// credentials whatever the login outcome.
						setResultData();
						
						//自动登录
						login(userName, password);
						
						showLoginFragment();
					}
				}
			});
		} else {
			//先检查用户存不存在
			HttpMethods.getInstance(context).checkPhoneRegistered(userName, new HttpListener() {
				@Override
				public void onPrepare() {
					showLoading2();
				}

				@Override
				public void onResult(String jsonStr) {
					hideLoading2();
					ResultV2 result = new ResultV2(jsonStr);
					// For code "02" the partner account is registered and the screen finishes,
					// with no login and no second step.
					if ("02".equals(result.getCode())) {
						helper = HttpMethods.getInstance(context).registerThirdParty(userName, verifyCode, type, paramId, paramUid, new HttpListener() {
							@Override
							public void onPrepare() {
								showLoading2();
							}

							@Override
							public void onResult(String jsonStr) {
								hideLoading2();
								ResultV2 result = new ResultV2(jsonStr);
								if (result.checkSuccess(context)) {
									setResultData();
									finish();
								}
							}
						});
					}
					else if (result.isSuccess(context)) {
						helper = HttpMethods.getInstance(context).registerThirdParty(userName, verifyCode, type, paramId, paramUid, new HttpListener() {
							@Override
							public void onPrepare() {
								showLoading2();
							}

							@Override
							public void onResult(String jsonStr) {
								hideLoading2();
								ResultV2 result = new ResultV2(jsonStr);
								if (result.checkSuccess(context)) {
									setResultData();
									
									//自动登录
									login(userName, password);
									
									showLoginFragment();
								}
							}
						});
						
					//其他错误提示
					}else {
						// Every remaining outcome only shows the server message.
						AppUtil.makeGeneralToast(context, result.getMessage());
					}
				}
			});
		}
	}

	/**
	 * 将新建的账号登录
	 * @param username
	 * @param password
	 */
	private void login(final String username, final String password) {
		// The partner fields go into the params on both paths; hasPartnerType alone picks the
		// endpoint.
		LoginParams loginParams = new LoginParams(username, password, HttpMethods.getUserAgent(context), AppConfig.getInstance().getChannel(),
				AppUtil.getVersionName(context), new PartnerParams(type, paramId, paramUid), 0, null);
		if (!hasPartnerType()) {
			helper = HttpMethods.getInstance(a_2.getContext()).login(loginParams, new HttpListener() {

				@Override
				public void onPrepare() {
					showLoading2();
				}

				@Override
				public void onResult(String jsonStr) {
					hideLoading2();
					ResultV2 result = new ResultV2(jsonStr);
					// A null type is passed here, so handleLoginResult takes the password branch.
					handleLoginResult(true, result, null, username, password, null, null);
				}
			});
		} else {
			helper = HttpMethods.getInstance(a_2.getContext()).thirdPartyLogin(loginParams, new HttpListener() {

				@Override
				public void onPrepare() {
					showLoading2();
				}

				@Override
				public void onResult(String jsonStr) {
					hideLoading2();
					ResultV2 result = new ResultV2(jsonStr);
					// The partner type is passed with a null password, so handleLoginResult stores
					// the partner ids instead.
					handleLoginResult(false, result, type, username, null, paramId, paramUid);
				}
			});
		}
	}

	/**
	 * The storage branch depends on type: an empty type saves the password and clears all three
	 * partner fields, otherwise the password is cleared and the partner type and ids are stored.
	 */
	private void handleLoginResult(boolean isNormalLogin, ResultV2 result, String type, String username, String password, String paramId, String paramUid) {
		if (result.checkSuccess(context)) {
			if (TextUtils.isEmpty(type)) {
				AppStorage.getInstance(context).setUserPp(password);
				AppStorage.getInstance(context).setThirdLogin(null);
				AppStorage.getInstance(context).setThirdLoginId(null);
				AppStorage.getInstance(context).setThirdLoginUnionId(null);
			} else {
				AppStorage.getInstance(context).setUserPp(null);
				AppStorage.getInstance(context).setThirdLogin(type);
				AppStorage.getInstance(context).setThirdLoginId(paramId);
				AppStorage.getInstance(context).setThirdLoginUnionId(paramUid);
			}
			MobclickAgent.onEvent(context, "login");
			// The stored push code is uploaded with no listener, so nothing here reacts to its
			// outcome.
			int type2 = AppStorage.getInstance(context).getPushType();
			//上传服务器
			HttpMethods.getInstance(context).uploadPushId(type2, null);
		}
	}

	/**
	 * False for both null and "", true for any other string.
	 */
	public boolean hasPartnerType() {
		return !TextUtils.isEmpty(type);
	}

	public String getType() {
		return type;
	}

	public boolean isFromLogin() {
		return fromLogin;
	}

	/**
	 * Packs the sign-up fields into a RESULT_OK intent; the partner fields are null when the
	 * intent did not supply them.
	 */
	public void setResultData() {
		Intent intent = new Intent();
		intent.putExtra("userName", userName);
		intent.putExtra("password", password);
		intent.putExtra("type", type);
		intent.putExtra("param_id", paramId);
		intent.putExtra("param_uid", paramUid);
		this.setResult(RESULT_OK, intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
