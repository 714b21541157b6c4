/*
 * Side menu that shows the signed-in user's avatar, nickname and masked phone number, the unread
 * message count and insurance marks, and routes each button to its screen. refreshUserInfo reads
 * the stored user and switches between the logged-in and logged-out layouts; each of those reloads
 * the avatar and the marks. A LocalBroadcast listener is registered in onCreateView and removed in
 * onDestroyView, and it re-runs parts of this on user, message and insurance events. Buttons for
 * account features open the login screen first when HttpMethods reports no login.
 */
package com.elmetra.qws.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.activity.LoginActivity;
import com.elmetra.qws.activity.MessageActivity;
import com.elmetra.qws.activity.MyGarageActivity;
import com.elmetra.qws.activity.MyInsureActivity2;
import com.elmetra.qws.activity.MyOrderListActivity;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.activity.RegisteActivity;
import com.elmetra.qws.activity.SetActivity;
import com.elmetra.qws.activity.TbOrderListActivity;
import com.elmetra.qws.activity.UserInfoEditActivity2;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.dao.MessageDao;
import com.elmetra.qws.event.InsureStatusEvent;
import com.elmetra.qws.event.MessageEvent;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.image.BlurHelper;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.model.viewmodel.InsureStatusMark;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.UrlBuilder;
import com.elmetra.submarine.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * 主菜单
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Used for both the message and garage screens; onActivityResult hides the message mark when
	 * either returns RESULT_OK with this code.
	 */
	public static final int REQUEST_CODE = 1;
	private static final String TAG = "MenuFragment";
	/**
	 * Login/register prompt, shown only while no user is stored.
	 */
	private View loginLayout;
	private ImageView headBgView;
	private ImageView headView;
	private TextView nickNameView;
	private TextView userNameView;

	private View messageMarkView;
	private TextView messageView;

	private View insuranceMarkView;
	private TextView insuranceMarkText;

	/**
	 * Last user read from UserInfoStorage; null means logged out. loadHeadImage and defaultHeadRes
	 * read it, so it must be refreshed before they run.
	 */
	private UserInfoModel userInfo;
	private View insuranceView;

	/**
	 * Created in onCreateView; updateMessageMark counts unread messages through it.
	 */
	private MessageDao messageDao;

	private LocalBroadcast.OnEvent localListener = new LocalBroadcast.OnEvent() {
		@Override
		public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
			// Handlers touch views, resources and the activity, so events that arrive while the
			// fragment is not attached are dropped.
			if (!isAttached()) {
				return;
			}

			if ("action_userinfo".equals(action)) {
				// The user is re-read before the avatar reload, so loadHeadImage sees the new
				// icon; refreshUserInfo then updates the texts and layout.
				userInfo = UserInfoStorage.getInstance().getUserInfo();
				loadHeadImage();
				refreshUserInfo();
			} else if ("action_message".equals(action)) {
				// The param is cast without a check, so the sender of this action must pass a
				// MessageEvent; a type above zero shows the new-message dot.
				MessageEvent event = (MessageEvent) param;
				updateMessageMark(event.type > 0);
			} else if ("InsureStatusEvent".equals(action)) {
				InsureStatusEvent event = (InsureStatusEvent) param;
				updateInsureStatus(event.getMark());
			}
		}

		@Override
		public String[] registerActions() {
			return new String[] { "action_userinfo", "action_message",
					"InsureStatusEvent" };
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_menu, null);

		loginLayout = view.findViewById(R.id.layoutLogin);
		headBgView = (ImageView) view.findViewById(R.id.ivHeadBg);
		headView = (ImageView) view.findViewById(R.id.ivHead);
		nickNameView = (TextView) view.findViewById(R.id.tvNickName);
		userNameView = (TextView) view.findViewById(R.id.tvUserName);

		messageMarkView = view.findViewById(R.id.ivMessageMark);
		messageView = (TextView) view.findViewById(R.id.tvMessage);

		insuranceMarkText = (TextView) view.findViewById(R.id.tv_insurance_mark);
		insuranceMarkView = view.findViewById(R.id.ivInsuranceMark);
		// The insurance dot starts hidden until an insurance status is applied.
		insuranceMarkView.setVisibility(View.INVISIBLE);

		insuranceView = view.findViewById(R.id.btnInsurance);
		insuranceView.setOnClickListener(this);
		view.findViewById(R.id.btnMessage).setOnClickListener(this);
		view.findViewById(R.id.btnIndustryMap).setOnClickListener(this);
		view.findViewById(R.id.btnFeedback).setOnClickListener(this);
		view.findViewById(R.id.btnMyGarage).setOnClickListener(this);
		view.findViewById(R.id.btnSet).setOnClickListener(this);
		view.findViewById(R.id.btnMyOrder).setOnClickListener(this);
		view.findViewById(R.id.btnTaobaoOrder).setOnClickListener(this);

		view.findViewById(R.id.btnLogin).setOnClickListener(this);
		view.findViewById(R.id.btnRegiste).setOnClickListener(this);
		headView.setOnClickListener(this);

		// Each feature the app reports as disabled keeps its button visible but unclickable.
		if (app.getFuncDisabledMessage("userfeedback") != null) {
			view.findViewById(R.id.btnFeedback).setEnabled(false);
		}
		if (app.getFuncDisabledMessage("insurance") != null) {
			insuranceView.setEnabled(false);
		}

		if (app.getFuncDisabledMessage("myorders") != null) {
			view.findViewById(R.id.btnMyOrder).setEnabled(false);
		}
		
		if (app.getFuncDisabledMessage("profile") != null) {
			view.findViewById(R.id.ivHead).setEnabled(false);
		}

		messageDao = new MessageDao(activity);

		// Registration here and removal in onDestroyView tie the listener's life to the view's.
		LocalBroadcast.getInstance().register(localListener);

		// Runs after every view field above is bound, because refreshUserInfo and the layout
		// switches write to them.
		refreshUserInfo();
		return view;
	}

	private void updateInsureStatus(InsureStatusMark mark) {
		// A null status clears both the dot and the label.
		if (mark == null) {
			insuranceMarkView.setVisibility(View.INVISIBLE);
			insuranceMarkText.setText(null);
		} else {
			insuranceMarkView.setVisibility(mark.hasInsureMark() ? View.VISIBLE
					: View.INVISIBLE);
			// The label appears only when hasUnclaimed is true; otherwise it is cleared.
			insuranceMarkText.setText(mark.hasUnclaimed() ? "免费领取" : null);
		}
	}

	private void refreshUserInfo() {
		userInfo = UserInfoStorage.getInstance().getUserInfo();
		if (userInfo == null) {
			showLoggedOut();
			nickNameView.setText(null);
			userNameView.setText(null);
		} else {
			// userInfo is assigned first because showLoggedIn reads the user id from it.
			showLoggedIn();
			nickNameView.setText(userInfo.getUser_info().getNick_name());
			userNameView.setText(AppUtil.maskPhoneNumber(userInfo
					.getUser_info().getPhone_num()));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcast.getInstance().unregister(localListener);
	}

	private void showLoggedOut() {
		loginLayout.setVisibility(View.VISIBLE);
		loadHeadImage();

		messageMarkView.setVisibility(View.INVISIBLE);
		messageView.setText(null);

		updateInsureStatus((InsureStatusMark) null);
	}

	private void showLoggedIn() {
		loginLayout.setVisibility(View.GONE);
		loadHeadImage();

		AppStorage storage = AppStorage.getInstance(activity);
		// The new-message flag comes from the per-user count kept in AppStorage; any count above
		// zero shows the dot.
		updateMessageMark(storage.getNewMessages(userInfo.getUser_info()
				.getUser_id()) > 0);

		// Shows the cached insurance status at once, then requests the current one.
		updateInsureStatus(UserInfoStorage.getInstance().getInsureStatus());
		loadInsureStatus();
	}

	private void loadInsureStatus() {
		HttpMethods.getInstance(activity).getInsuranceOrderByStatus(
				InsureStatusEvent.getStatusCodes(), new HttpListener() {
					@Override
					public void onResult(String result) {

					}

					@Override
					public void onPrepare() {
					}
				});
	}

	/**
	 * The dot and the number are independent: the dot follows hasNewMessage, the number comes from
	 * the database.
	 */
	private void updateMessageMark(boolean hasNewMessage) {
		int unRead = 0;
		try {
			// If counting throws, the number stays at 0.
			unRead = messageDao.countUnread(activity);
		} catch (com.b.a.d.b e) {
			e.printStackTrace();
		}
		messageMarkView.setVisibility(hasNewMessage ? View.VISIBLE
				: View.INVISIBLE);
		// Counts of 100 or more show as 99+; for example 120 shows 99+ and 99 shows 99.
		messageView.setText(unRead < 100 ? String.valueOf(unRead) : "99+");
	}

	private void loadHeadImage() {
		// With no user or no icon URL, the default head is shown in both views, and the background
		// is swapped for a blurred copy on a later turn of the UI thread.
		if (userInfo == null || TextUtils.isEmpty(userInfo.getUser_info() .getIcon())) {
			final int defalutHead = defaultHeadRes();
			headView.setImageResource(defalutHead);
			headBgView.setImageResource(defalutHead);
			headBgView.post(new Runnable() {
				@Override
				public void run() {
					// The runnable runs later, so isAdded guards getResources and activity in case
					// the fragment has left by then.
					if (isAdded()) {
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(), defalutHead);
						headBgView.setImageBitmap(BlurHelper
								.blurBitmap(activity, bitmap, 10));
					}
				}
			});
		} else {
			final int defalutHead = defaultHeadRes();
			// Picasso keeps targets weakly, so the target is set as the view's tag to keep it
			// alive until the load finishes.
			Target target = new Target() {
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap,
						Picasso.LoadedFrom from) {
					headView.setImageBitmap(bitmap);
					headBgView.setImageBitmap(BlurHelper.blurBitmap(activity,
							bitmap, 10));
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					// On failure both views fall back to the default head, but only while
					// attached, since getResources needs a host.
					if (isAttached()) {
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(), defalutHead);
						headView.setImageBitmap(bitmap);
						headBgView.setImageBitmap(BlurHelper.blurBitmap(
								activity, bitmap, 10));
					}
				}
			};
			// The default head stays in place while the remote icon loads.
			headView.setImageResource(defalutHead);
			headView.setTag(target);
			ImageLoader.getInstance().loadWithPlaceholderTarget(app,
					userInfo.getUser_info().getIcon(), defalutHead, target);
		}
	}

	private int defaultHeadRes() {
		if (userInfo == null) {
			// Logged out always uses the generic male drawable; otherwise the user model supplies
			// one.
			return R.drawable.ic_defalut_man;
		} else {
			return userInfo.getDefalutSexResid();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMessage:
			MessageActivity.start(this, REQUEST_CODE);
			// The mark is hidden as soon as the message screen opens; onActivityResult also hides
			// it on RESULT_OK.
			messageMarkView.setVisibility(View.INVISIBLE);
			break;
		case R.id.btnInsurance:
			if (HttpMethods.getInstance(activity).isLoggedIn()) {
				startActivity(new Intent(activity, MyInsureActivity2.class));
			} else {
				goToLogin();
			}
			break;
		case R.id.btnLogin:
			goToLogin();
			break;
		case R.id.btnRegiste:
			Intent intent = new Intent(activity, RegisteActivity.class);
			intent.putExtra("param_login_fun", 0);
			startActivity(intent);
			break;
		case R.id.ivHead:// 用户信息--》个人信息编辑
			if (HttpMethods.getInstance(activity).isLoggedIn()) {
				UserInfoEditActivity2.start(activity);
			} else {
				goToLogin();
			}
			break;
		case R.id.btnMyOrder://我的订单
			if (HttpMethods.getInstance(activity).isLoggedIn()) {
				MyOrderListActivity.start(activity);
			}else{
				goToLogin();
			}
			break;
		case R.id.btnFeedback:// 意见反馈
			showFeedbackDialog();
			break;
		case R.id.btnSet:// 设置
			SetActivity.launch(activity);
			break;
		case R.id.btnIndustryMap:// 同道地图
			if (HttpMethods.getInstance(activity).isLoggedIn()) {
				Intent mapIntent = new Intent();
				mapIntent.putExtra("param_title", "门店列表");
				// The map page URL is built from UrlBuilder and turned into a full web URL by
				// AppConfig, then opened in the web option screen with its title.
				mapIntent
						.putExtra(
								"param_url",
								AppConfig
										.getInstance()
										.getWebUrl(
												new UrlBuilder()
														.buildIndustryMapUrl(
																activity, 0)));
				OptionActivity.startWebWithIntent(activity, mapIntent);
			} else {
				goToLogin();
			}
			break;
		case R.id.btnMyGarage:// 我的车库
			if (HttpMethods.getInstance(activity).isLoggedIn()) {
				// Started for a result with REQUEST_CODE, so a RESULT_OK return also hides the
				// message mark in onActivityResult.
				startActivityForResult(new Intent(activity,
						MyGarageActivity.class), REQUEST_CODE);
			} else {
				goToLogin();
			}
			break;
		case R.id.btnTaobaoOrder://淘宝订单
			TbOrderListActivity.start(activity);
			break;
		default:
			break;
		}
	}

	/**
	 * 跳转登陆
	 */
	private void goToLogin() {
		Intent intent;
		intent = new Intent(activity, LoginActivity.class);
		startActivity(intent);
	}

	private void showFeedbackDialog() {
		new CustomDialog.Builder(activity)
				.setTitle("提醒")
				.setMessage(
						(CharSequence) String.format("请搜索添加公众号 示例出行 或者客服微信（微信号：%s）进行反馈。",
								getString(R.string.wx_public_number)))
				.setPositiveButton("我知道了", null).create().show();
	}

	@NonNull
	@Override
	public LayoutInflater onGetLayoutInflater(
			@Nullable Bundle savedInstanceState) {
		// getLayoutInflater, which showMileageWarning uses, returns the activity window's inflater
		// because of this override.
		return activity.getWindow().getLayoutInflater();
	}

	private void showMileageWarning() {
		View view = getLayoutInflater().inflate(R.layout.dialog_mileage_warn,
				null);
		new CustomDialog.Builder(activity).setView(view)
				.setPositiveButton("我知道了", null).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the message and garage screens return under REQUEST_CODE, so either one hides the
		// dot here.
		if (Activity.RESULT_OK == resultCode && REQUEST_CODE == requestCode) {
			updateMessageMark(false);
		}
	}

	public void onLoginChanged() {
		// Login and logout both just re-read the stored user and redraw.
		refreshUserInfo();
	}

	public void onLogoutChanged() {
		refreshUserInfo();
	}

	public void setInsuranceVisible(boolean visible) {
		// GONE takes the insurance row out of the layout instead of leaving an empty gap.
		insuranceView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public String getTitle() {
		return TAG;
	}

}
