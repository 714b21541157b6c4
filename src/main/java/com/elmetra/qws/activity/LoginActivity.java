/*
 * Runs the login screen, which accepts an account and password or a social-platform login, both
 * ending in a server request sent by login(). A server reply with code "91" saves the attempt in
 * the pending fields and opens a picture captcha screen. The captcha result comes back through
 * onActivityResult, which replays the same login with the answer. A platform login goes from
 * startThirdPartyLogin to authorizePlatform, which asks the server whether the platform account is
 * known. A known account logs in with the phone number the server returns; code "57" opens
 * registration, and its result feeds handleThirdPartyIntent and then login(). On success,
 * onLoginSuccess stores the login mode and avatar, uploads the push id and opens the main screen.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.event.LoginEvent;
import com.elmetra.qws.image.BlurHelper;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.PictureCaptcha;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.params.user.LoginParams;
import com.elmetra.qws.params.user.PartnerParams;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ShareHelper;
import com.elmetra.qws.view.round.RoundedImageView;
import com.elmetra.submarine.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Request code for the registration screen opened when the platform account is unknown; its OK
	 * result carries the values read by handleThirdPartyIntent.
	 */
	public static final int REQUEST_THIRD_PARTY = 1;
	/**
	 * Request code for the captcha screen; its OK result carries a PictureCaptcha under the
	 * "param" extra, which is resent with the pending credentials.
	 */
	public static final int REQUEST_PICTURE_CAPTCHA = 2;
	
	public static final String EXTRA_PIC_VC = "PARAM_PIC_VC";
	
	private HeaderBar titleBar = new HeaderBar();
	private RoundedImageView avatarView;
	private EditText accountInput;
	private EditText passwordInput;
	private View loginButton;
	private ImageView hintPwView;
	private TextView forgetPwView;
	/**
	 * Toggled by the eye icon; false means the password field uses the hidden password input type.
	 */
	private boolean passwordVisible = false;
	
	private View wechatView;
	private View sinaView;
	private View qqView;
	
	private Button regButton;
	
	private ImageView blurBackgroundView; //背景图
	private Bitmap defaultAvatar; //默认用户头像
	/**
	 * Computed once in initViews with blur radius 25 and restored whenever the account text is not
	 * 11 characters long.
	 */
	private Bitmap blurredAvatar; //默认模糊后背景
	
	private UMShareAPI shareApi = null;
	private ShareHelper shareLoginHelper = new ShareHelper();
	
	/**
	 * Set when a platform login starts and cleared on entry to login(); while it is true, onResume
	 * hides the loading indicator whenever the activity returns to the foreground.
	 */
	private boolean thirdPartyPending = false;
	private ImageView deleteNumView;
	
	/**
	 * Credentials of the last attempt rejected with code "91", kept so the captcha result can
	 * replay the same login; the partner value stays null for account-and-password attempts.
	 */
	private String pendingAccount;
	private String pendingPassword;
	private PartnerParams pendingPartnerParams;

	/**
	 * Main-thread handler, used only to re-enable the platform buttons after a delay.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login2);
		
		shareLoginHelper.init(this);
		
		shareApi = UMShareAPI.get(getApplicationContext());
		
		initViews();
	}
	
	private void initViews() {
		// The default avatar is decoded and blurred only once, so the text watcher can restore
		// both images without computing them again.
		defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_avater_male);
		blurBackgroundView = (ImageView) findViewById(R.id.iv_blur_avater);
		blurredAvatar = BlurHelper.blurBitmap(this, defaultAvatar, 25);
		blurBackgroundView.setImageBitmap(blurredAvatar);
		
		titleBar.bindActivityHeader(this);
		titleBar.setHeaderStyle(3);
		titleBar.setTitle(getResources().getString(R.string.login));
		titleBar.setBackButton(this);
		
		avatarView = (RoundedImageView) findViewById(R.id.iv_avater);
		avatarView.setImageBitmap(defaultAvatar);
		
		accountInput = (EditText) findViewById(R.id.et_account);
		// Prefills the last phone number saved by onLoginSuccess; the watcher is attached further
		// down, so this prefill does not trigger an avatar lookup.
		String account = BaseInfoStorage.getInstance().getLastPhoneNum();
		if(!TextUtils.isEmpty(account)) {
			accountInput.setText(account);
		}
		deleteNumView = (ImageView)findViewById(R.id.iv_delete_num);
		passwordInput = (EditText) findViewById(R.id.et_password);
		// Copies the account field's typeface so that the two inputs render alike.
		passwordInput.setTypeface(accountInput.getTypeface());
		hintPwView = (ImageView) findViewById(R.id.iv_hint_pw);
		forgetPwView = (TextView) findViewById(R.id.tv_forget_pw);
		loginButton = (Button) findViewById(R.id.btn_login);
		regButton = (Button) findViewById(R.id.btn_reg);
		
		//第三方登录/分享选择按钮
		wechatView = (ImageView) findViewById(R.id.iv_wechat);
		sinaView = (ImageView) findViewById(R.id.iv_sina);
		qqView = (ImageView) findViewById(R.id.iv_qq);
		
		hintPwView.setOnClickListener(this);
		forgetPwView.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		
		regButton.setOnClickListener(this);
		
		wechatView.setOnClickListener(this);
		sinaView.setOnClickListener(this);
		qqView.setOnClickListener(this);
		deleteNumView.setOnClickListener(this);
		
		//监听号码，输入11位号码后查找头像并显示出来
		accountInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				final String account = s.toString();
				// Only an 11-character entry looks up the avatar URL cached for that account.
				// Typing the eleventh digit loads the saved icon, and deleting one digit falls to
				// the else branch, which restores the default images. If no URL is cached, the
				// current images stay unchanged.
				if(account.length() == 11){
					String icon_url = BaseInfoStorage.getInstance().getAvatar(account);
					if(!TextUtils.isEmpty(icon_url)) {
						ImageLoader.getInstance().loadWithPlaceholderTarget(LoginActivity.this, icon_url, R.drawable.ic_defalut_man, new Target() {
							
							@Override
							public void onPrepareLoad(Drawable arg0) {
							}
							
							@Override
							public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom arg1) {
								avatarView.setImageBitmap(arg0);
								// The loaded avatar is blurred with radius 10, against 25 for the
								// default avatar.
								final Bitmap blurredViewBackgroundBitmap = BlurHelper.blurBitmap(LoginActivity.this, arg0, 10);
								blurBackgroundView.setImageBitmap(blurredViewBackgroundBitmap);
							}
							
							@Override
							public void onBitmapFailed(Drawable arg0) {
							}
						});
					}
				}else{
					avatarView.setImageBitmap(defaultAvatar);
					blurBackgroundView.setImageBitmap(blurredAvatar);
				}
			}
		});
	}
	
	
	
	@Override
	public void onClick(View v) {
		// Every click first clears the forced-logout flag and resets LoginManager, whichever view
		// was pressed.
		HttpTask.forceLogout = false;
		LoginManager.reset();
		switch (v.getId()) {
		case R.id.btn_login:
			AppUtil.hideKeyboard(this);
			String account = accountInput.getText().toString();
			// An empty account or password only shows a toast and sends nothing; the account is
			// checked first.
			if(TextUtils.isEmpty(account)) {
				showToast("用户名不能为空！");
			} else if (TextUtils.isEmpty(passwordInput.getText())){
				showToast("密码不能为空!");
			} else {
				login(account, passwordInput.getText().toString(),null,null);
			}
			break;
		case R.id.tv_forget_pw:
			Intent intent = new Intent(this,RetrievePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_reg:
			Intent regIntent = new Intent(this,RegisteActivity.class);
			// Forwards the "param_login_fun" extra, defaulting to 0, to registration, and then
			// this screen finishes.
			regIntent.putExtra("param_login_fun", getIntent().getIntExtra("param_login_fun", 0));
			startActivity(regIntent);
			
			finish();
			break;
		case R.id.iv_hint_pw://切换密码显示/隐藏
			// The icon is chosen from the state before the toggle, so a hidden password switches
			// to the show icon.
			hintPwView.setImageResource(passwordVisible?R.drawable.ic_hint_pw:R.drawable.ic_show_pw);
			passwordVisible = !passwordVisible;
			int type = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			if(passwordVisible) {
				type = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			}
			// The variation flag is combined with TYPE_CLASS_TEXT, because a variation only takes
			// effect within a text input class.
			passwordInput.setInputType(type | InputType.TYPE_CLASS_TEXT);
			passwordInput.setTypeface(accountInput.getTypeface());
			passwordInput.setSelection(passwordInput.length()); //！！！：重新设置后光标会跳到开头位置，需要手动移到到末尾
			break;
			
		case R.id.iv_delete_num://删除手机号码
			accountInput.setText("");;
			break;
			
		case R.id.iv_wechat:
			startThirdPartyLogin("wx");
			break;
			
		case R.id.iv_sina:
			startThirdPartyLogin("sina");
			break;
			
		case R.id.iv_qq:
			startThirdPartyLogin("qq");
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// True only after a platform login has been started and before login() was entered.
		if(thirdPartyPending) {
			hideLoading2();
		}
	}
	
	
	/**
	 * When partner is null this sends the password login, and otherwise the third-party login; the
	 * request handle is stored in helper. A captcha is non-null only when a login is replayed
	 * after code "91".
	 */
	private void login(final String account, final String password, final PartnerParams partner,
			PictureCaptcha captcha) {
		thirdPartyPending = false;
		// While the previous request in helper is not yet delivered, a new attempt shows an error
		// toast and sends nothing.
		if(helper != null && !helper.isDelivered()) {//上一次请求还没结束
			AppUtil.makeGeneralToastFromResource(this, R.string.error_logging);
			thirdPartyPending = false;
			return;
		}
		LoginParams params = new LoginParams(account, password, HttpMethods.getUserAgent(this),
				AppConfig.getInstance().getChannel(), AppUtil.getVersionName(context), partner, 0, captcha);
		// The user name is stored before the server replies, so it is written even for attempts
		// that fail.
		AppStorage.getInstance(context).setUserName(account);
		//调用不同的接口
		if(partner == null) { //账号 + 密码登录
			helper = HttpMethods.getInstance(context).login(params, new HttpListener() {
				
				@Override
				public void onResult(String content) {
					// On this path every reply hides the loading indicator, because onPrepare
					// showed it.
					hideLoading2();
					ResultV2 res = new ResultV2(content);
					if(res.checkSuccess(context)) {
						//发送广播
						LocalBroadcast.getInstance().sendWithParam("action_login", new LoginEvent(getIntent()));
						onLoginSuccess(res,null,account, password,null, null);
					}else if(res.getCode().equals("91")) {//需要图形验证码
						
						//保存当前数据
						pendingAccount = account;
						pendingPassword = password;
						pendingPartnerParams = partner;
						//显示图形验证码用以输入
						UserInfoModel usrInfo = JsonUtils.parseJsonObject(res.getData(), UserInfoModel.class);
						// The captcha comes from the parsed reply data; TransActivity returns the
						// answer under REQUEST_PICTURE_CAPTCHA, and onActivityResult then replays
						// this login using the saved pending fields.
						TransActivity.startCaptchaForActivity(LoginActivity.this, 4, usrInfo.getPicture_captcha(), 
								0, REQUEST_PICTURE_CAPTCHA);
					}
				}
				
				@Override
				public void onPrepare() {
					showLoading2();
				}
			});
		} else { //第三方登录方式
			// This path shows no indicator in onPrepare and hides the indicator only on failure;
			// on success the activity finishes instead.
			helper = HttpMethods.getInstance(context).thirdPartyLogin(params, new HttpListener() {
				
				@Override
				public void onResult(String content) {
					ResultV2 res = new ResultV2(content);
					if(res.checkSuccess(context)) {
						//发送广播
						LocalBroadcast.getInstance().sendWithParam("action_login", new LoginEvent(getIntent()));
						// Platform logins store no password; the partner name, open id and union
						// id are passed for storage instead.
						onLoginSuccess(res,partner.getPartner(),account,null, partner.getPartner_account(), partner.getPartner_user_uid());
					}else {
						hideLoading2();
						
						if(res.getCode().equals("91")) {//需要图形验证码
							
							//保存当前数据
							pendingAccount = account;
							pendingPassword = password;
							pendingPartnerParams = partner;
							//显示图形验证码用以输入
							UserInfoModel usrInfo = JsonUtils.parseJsonObject(res.getData(), UserInfoModel.class);
							TransActivity.startCaptchaForActivity(LoginActivity.this, 4, usrInfo.getPicture_captcha(), 
									0, REQUEST_PICTURE_CAPTCHA);
						}
					}
				}
				
				@Override
				public void onPrepare() {
				}
			});
		}
	}
	
	/**
	 * Only one login mode is remembered. An empty partner stores the password and clears all three
	 * third-party values; otherwise the password is cleared and the partner values are stored.
	 */
	private void onLoginSuccess(ResultV2 res, String partner, String account, String pp, String openId, String openUid) {
		if(TextUtils.isEmpty(partner)) {
			AppStorage.getInstance(context).setUserPp(pp); //保存密码
			AppStorage.getInstance(context).setThirdLogin(null);
			AppStorage.getInstance(context).setThirdLoginId(null);
			AppStorage.getInstance(context).setThirdLoginUnionId(null);
		} else {
			AppStorage.getInstance(context).setUserPp(null);
			AppStorage.getInstance(context).setThirdLogin(partner);
			AppStorage.getInstance(context).setThirdLoginId(openId);
			AppStorage.getInstance(context).setThirdLoginUnionId(openUid);
		}
		MobclickAgent.onEvent(context, "login"); //使用友盟自定义事件

		UserInfoModel usrInfo = JsonUtils.parseJsonObject(res.getData(), UserInfoModel.class);
		//保存返回的手机号
		BaseInfoStorage.getInstance().saveLastPhoneNum(account);
		// Caches the server's avatar URL under the account, which the text watcher reads when the
		// same 11-digit number is typed again.
		BaseInfoStorage.getInstance().saveAvatar(account, usrInfo.getUser_info().getIcon());

		//上传PushId
		int pushType = AppStorage.getInstance(context).getPushType();
		// The push id is uploaded with a null listener, so its reply is not handled here.
		HttpMethods.getInstance(context).uploadPushId(pushType, null);

		MainActivity.start(context);
		finish();
	}
	
	//把用于第三方登录的信息转递到合适的输入栏
	private void handleThirdPartyIntent(Intent data) {
		// The registration screen returns "userName", "password", "type", "param_id" and
		// "param_uid"; these fill the inputs and are sent at once as a third-party login.
		if(data != null) {
			String account = data.getStringExtra("userName");
			String pwd = data.getStringExtra("password");
			String partner = data.getStringExtra("type");
			String partner_account = data.getStringExtra("param_id");
			String partner_user_uid = data.getStringExtra("param_uid");
			
			accountInput.setText(account);
			
			passwordInput.setText(pwd);
			login(account,pwd, new PartnerParams(partner,partner_account,partner_user_uid),null);
		} else {
			showToast("第三方登陆失败");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results for the two request codes above are handled here; every other result,
		// including cancelled ones, goes on to the social SDK.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case REQUEST_THIRD_PARTY://注册页面返回结果
				handleThirdPartyIntent(data);
				return;
			case REQUEST_PICTURE_CAPTCHA://登录错捕获的图形验证码
				PictureCaptcha captcha = (PictureCaptcha)data.getSerializableExtra("param");
				login(pendingAccount, pendingPassword, pendingPartnerParams, captcha);
				return;
			}
		}
		
		shareApi.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Each branch checks the platform before anything is launched; Sina has no installation check.
	 * All three buttons are then disabled and re-enabled 500 ms later, so repeated taps within
	 * that window return early at the isEnabled checks.
	 */
	private synchronized void startThirdPartyLogin(final String platform) {
		SHARE_MEDIA media;
		
		// This flag is set before the checks, so it stays true even when a check below returns
		// early or the platform string is unknown.
		thirdPartyPending = true;
		
		if(platform.equals("qq")) {
			media = SHARE_MEDIA.QQ;
			if(!shareLoginHelper.isQqSsoSupported()) {//不支持SSO
				AppUtil.makeGeneralToast(this, "QQ未安装或者此版本不支持sso登陆！");
				return;
			}
			if(!qqView.isEnabled()) {
				return;
			}
		} else if(platform.equals("wx")) {
			media = SHARE_MEDIA.WEIXIN;
			if(!shareLoginHelper.isWeixinInstalled()) {
				AppUtil.makeGeneralToast(this, "安装微信后才可以登录！");
				return;
			}
			if(!wechatView.isEnabled()) {
				return;
			}
		} else if(platform.equals("sina")) {
			media = SHARE_MEDIA.SINA;
			if(!sinaView.isEnabled()) {
				return;
			}
		} else {
			return;
		}
		
		qqView.setEnabled(false);
		sinaView.setEnabled(false);
		wechatView.setEnabled(false);
		
		shareLoginHelper.init(this);
		shareLoginHelper.login(shareApi, media, new ShareHelper.LoginCallback() {
			
			@Override
			public void onStart() {
				// No loading indicator is shown when a QQ authorization starts.
				if(!platform.equals("qq")) {
				    showLoading2();
				}
			}
			
			@Override
			public void onResult(int status, String message, SHARE_MEDIA shareMedia, String openId, String openUid) {
				// Results that arrive after the activity began finishing are dropped; status 200
				// means the platform authorized the user.
				if(isFinishing()) {
					return;
				}
				hideLoading2();
				if(status == 200) {
					authorizePlatform(shareMedia, platform, openId, openUid);
				} else {
					AppUtil.makeGeneralToast(context, message);
				}
			}
			
			@Override
			public void onFinish() {
				
			}
		});
		
		handler.postDelayed(new Runnable() { //500ms 后重新启用第三方登录按钮
			
			@Override
			public void run() {
				qqView.setEnabled(true);
				sinaView.setEnabled(true);
				wechatView.setEnabled(true);
			}
		}, 500L);
	}
	
	//检查是否授权过
	private void authorizePlatform(final SHARE_MEDIA media, final String platform, final String openId, final String uid) {
		// An empty open id stops here with a toast, and no server call is made.
		if(TextUtils.isEmpty(openId)) {
			AppUtil.makeGeneralToast(this, "授权失败...");
		} else {
			HttpMethods.getInstance(context).checkThirdPartyAccount(platform, openId, uid, new HttpListener() {
				
				@Override
				public void onResult(String content) {
					if(isFinishing()) {
						return;
					}
					final ResultV2 res = new ResultV2(content);
					// For a known account, the platform's user info is fetched to read the WeChat
					// unionid, and login() then runs with the server's phone number and no
					// password.
					if(res.isSuccess(LoginActivity.this.context)) {
						//获取用户信息
						shareApi.getPlatformInfo(LoginActivity.this, media, new UMAuthListener() {
							
							@Override
							public void onStart(SHARE_MEDIA arg0) {}
							
							@Override
							public void onError(SHARE_MEDIA arg0, int arg1, Throwable arg2) {
								AppUtil.makeGeneralToast(LoginActivity.this.context, "获取第三方用户信息出错！");
							}
							
							@Override
							public void onComplete(SHARE_MEDIA arg0, int arg1, Map<String, String> arg2) {
								if(arg2 != null) {
									try {
										String openUid = null;
										if(platform.equals("wx")) {
											// Only WeChat supplies a union id; the other platforms
											// send null.
											openUid = arg2.get("unionid");
										} else {
											openUid = null;
										}
										JSONObject jsonObj = new JSONObject(res.getData());
										// getString throws JSONException when "phone_num" is
										// missing, and the catch below reports it with a toast.
										String phone = jsonObj.getString("phone_num");
										login(phone, null, new PartnerParams(platform, openId, openUid),null);
									} catch (JSONException e) {
										e.printStackTrace();
										AppUtil.makeGeneralToast(LoginActivity.this.context, "数据错误，无效的用户名！");
									}
								} else {
									AppUtil.makeGeneralToast(LoginActivity.this.context, "获取第三方用户信息出错！");
								}
							}
							
							@Override
							public void onCancel(SHARE_MEDIA arg0, int arg1) {}
						});
					} else if ("57".equals(res.getCode())) {
						// Code "57" opens registration for a result that comes back under
						// REQUEST_THIRD_PARTY; only WeChat also passes the uid extra.
						hideLoading2();
						if(platform.equals("wx")) {
							Intent intent = new Intent(LoginActivity.this.context, RegisteActivity.class);
							intent.putExtra("type",platform);
							intent.putExtra("param_id", openId);
							intent.putExtra("param_uid", uid);
							startActivityForResult(intent, REQUEST_THIRD_PARTY);
						} else {
							Intent intent = new Intent(LoginActivity.this.context, RegisteActivity.class);
							intent.putExtra("type",platform);
							intent.putExtra("param_id", openId);
							startActivityForResult(intent, REQUEST_THIRD_PARTY);
						}
					} else {
						hideLoading2();
						AppUtil.makeGeneralToast(LoginActivity.this.context, res.getMessage());
					}
				}
				
				@Override
				public void onPrepare() {}
			});
		}
	}
}
