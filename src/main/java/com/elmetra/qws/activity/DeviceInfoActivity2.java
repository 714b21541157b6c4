/*
 * Shows one bound bike's details, its users and its tracking devices, and lets a managing user
 * edit or remove the other users. The static start methods check a feature gate and pass only the
 * bike id. onCreate re-reads the bike and the current user from UserInfoStorage and closes if
 * either is missing. It then fills the header and starts three requests in parallel: features and
 * pictures, the user list, and the device list. Each callback fills its own views or adapter. A
 * local broadcast listener, registered in onCreate and removed in onDestroy, re-runs these loads
 * when related events arrive. onActivityResult refreshes after child screens and sets RESULT_OK so
 * the caller knows data changed. The canManageUsers flag, set by the user load, controls both how
 * user rows are styled and whether tapping them does anything.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.adapter.ImagePagerAdapter;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.event.CoverSetEvent;
import com.elmetra.qws.event.DevInfoEvent;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.model.DevUsersModel;
import com.elmetra.qws.model.DevUsersModel.BikeUserModel;
import com.elmetra.qws.model.UpdateBikeProfileModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikesInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.model.viewmodel.BikeUserViewModel;
import com.elmetra.qws.params.user.UserInfoParams;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.CirclePageIndicator;
import com.elmetra.qws.view.round.RoundedImageView;
import com.elmetra.submarine.R;

/**
 * Implements both listener interfaces so that one onClick serves the two buttons and one
 * onItemClick serves both lists.
 */
public class DeviceInfoActivity2 extends BaseFragmentActivity
		implements OnClickListener, OnItemClickListener {

	/**返回标志*/
	public static final int REQUEST_BACK = 1;
	public static final int REQUEST_AVATAR = 2;
	/**车辆资料*/
	public static final int REQUEST_DEV_FEATURE = 3;
	/**品牌更新*/
	public static final int REQUEST_BRAND_UPDATE = 4;
	/**
	 * On RESULT_OK, the child's data intent is handed on unchanged as this screen's own result.
	 */
	public static final int REQUEST_RESULT_INTENT = 5;
	/**返回GpsMgr请求标识*/
	public static final int REQUEST_GPS_MGR = 6;
	public static final int REQUEST_RECHARGE = 7;
	/**
	 * Used by the recharge button in device rows; a successful return reloads the device list.
	 */
	public static final int REQUEST_DEVICE_REFRESH = 8;
	/**
	 * Used for the battery option screen opened from the battery button; a successful return
	 * reloads the features.
	 */
	public static final int REQUEST_OPTION = 9;

	/**当前的车辆信息*/
	private BikeInfoModel bike;
	/**当前的主设备*/
	private DeviceInfoModel mainDevice;
	/**当前的用户信息*/
	private UserInfoModel currentUser;
	/**用户列表*/
	private ListView userListView;
	/**
	 * Rows come from DevUsersModel.getAllData() in loadUsers and are replaced on every reload.
	 */
	private UserAdapter userAdapter;
	/**设备列表*/
	private ListView devListView;
	/**
	 * Filled with the devices of the first bike in the getBikeListForId response, and cleared when
	 * that bike has none.
	 */
	private DeviceAdapter deviceAdapter;
	/**标题栏*/
	private HeaderBar titleBar = new HeaderBar();
	/**车辆无封面时为，提示标签*/
	private ImageView noImageView;
	/**车辆车牌号*/
	private TextView plateNumberView;
	/**车辆类型*/
	private TextView devTypeView;
	/**电池类型*/
	private TextView battTypeView;
	/**电池电压*/
	private TextView battVoltageView;
	/**品牌*/
	private TextView brandView;
	/**车辆名*/
	private TextView devNameView;
	/**车辆资料完整度*/
	private TextView featureView;
	/**图片轮播*/
	private ViewPager devImagePager;
	/**
	 * Receives its picture URLs from each successful loadDevFeature response.
	 */
	private ImagePagerAdapter imagePagerAdapter;
	private CirclePageIndicator pageIndicator;
	/**
	 * Holds the last parsed feature response; it stays null until the first successful load.
	 */
	private DevFeatureModel devFeature;
	private int unusedIndex;
	/**电池信息*/
	private View battLayout;
	/**设备列表*/
	private View devListLayout;
	/**当前用户能管理用户的*/
	private boolean canManageUsers;

	/**
	 * Returns silently for a bike that is not bound. Only the id travels in the intent, so the
	 * bike must also be present in UserInfoStorage, or onCreate shows an error toast and closes.
	 */
	public static void startWithBike(Context context, BikeInfoModel bike) {
		if (!canOpen(context)) {
			return;
		}
		if (!bike.isBinded()) {
			return;
		}
		Intent intent = new Intent(context, DeviceInfoActivity2.class);
		intent.putExtra("param_id", bike.bike_id);
		context.startActivity(intent);
	}
	
	/**
	 * Unlike startWithBike, this does no bound check; an unknown id is caught later by the null
	 * check in onCreate.
	 */
	public static void startWithId(Context context,int bike_id) {
		if (!canOpen(context)) {
			return;
		}
		Intent intent = new Intent(context, DeviceInfoActivity2.class);
		intent.putExtra("param_id", bike_id);
		context.startActivity(intent);
	}
	
	/**
	 * The result is delivered to the calling activity's onActivityResult under reqCode.
	 */
	public static void startWithIdForResult(Activity activity,int bike_id,int reqCode) {
		if (!canOpen(activity)) {
			return;
		}
		Intent intent = new Intent(activity, DeviceInfoActivity2.class);
		intent.putExtra("param_id", bike_id);
		activity.startActivityForResult(intent, reqCode);
	}
	
	/**
	 * The result goes to the fragment's own onActivityResult. The fragment must be attached,
	 * because its activity is the context used for the gate check.
	 */
	public static void startFromFragment(Fragment fragment,int bike_id,int reqCode){
		FragmentActivity activity = fragment.getActivity();
		if (!canOpen(activity)) {
			return;
		}
		Intent intent = new Intent(activity, DeviceInfoActivity2.class);
		intent.putExtra("param_id", bike_id);
		fragment.startActivityForResult(intent, reqCode);
	}
	
	/**
	 * The feature counts as disabled when the application returns a non-null message for the
	 * "mybikes_bikedetail" key. In that case the message is toasted and false is returned, so no
	 * start method opens the screen.
	 */
	private static boolean canOpen(Context context){
		BoltApplication app = (BoltApplication) context.getApplicationContext();
		String funcDisabledMessage = app.getFuncDisabledMessage("mybikes_bikedetail");
		if (funcDisabledMessage!=null) {
			AppUtil.makeGeneralToast(context, funcDisabledMessage);
			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devinfo2);
		// The id is the only input; every bike field shown later comes from the stored copy, not
		// from the caller.
		int bike_id = getIntent().getIntExtra("param_id", -1);
		bike = UserInfoStorage.getInstance().getBikeInfo(bike_id);

		currentUser = UserInfoStorage.getInstance().getUserInfo();
		// The user is checked before the bike, so a logged-out user is sent to login instead of
		// seeing the unbound-bike toast.
		if (currentUser == null) {
			LoginManager.login(context);
			finish();
			return;
		}
		if (bike == null) {
			AppUtil.makeGeneralToastFromResource(this, R.string.error_bike_unbind);
			finish();
			return;
		}
		// Read once here; reloadBike and the broadcast handlers replace bike but never update this
		// field, and the battery button relies on it.
		mainDevice = bike.getMainDevice();
		titleBar.bindActivityHeader(this);
		titleBar.setTitle(bike.name);
		titleBar.setBackButton(this);
		titleBar.setRightIcon(R.drawable.ic_code, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showQrCode();
			}
		});
		noImageView = (ImageView) findViewById(R.id.ivNotImage);
		plateNumberView = (TextView) findViewById(R.id.tvDevPlateNumber);
		devTypeView = (TextView) findViewById(R.id.tvDevType);
		battTypeView = (TextView) findViewById(R.id.tvBattType);
		battVoltageView = (TextView) findViewById(R.id.tvBattVoltage);
		battLayout = findViewById(R.id.layoutBatt);
		devListLayout = findViewById(R.id.layoutDevList);
		brandView = (TextView) findViewById(R.id.tvDevBrand);
		devNameView = (TextView) findViewById(R.id.tvDevName);
		featureView = (TextView) findViewById(R.id.tvDevFeature);
		devImagePager = (ViewPager) findViewById(R.id.pagerDeviceImg);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// 使用时做一下焦点转移
		RelativeLayout lay = (RelativeLayout) findViewById(R.id.layout);
		lay.setFocusable(true);
		lay.setFocusableInTouchMode(true);
		lay.requestFocus();
		findViewById(R.id.btnDevFeature).setOnClickListener(this);
		findViewById(R.id.btnBatt).setOnClickListener(this);
		devImagePager.setOnClickListener(this);
		imagePagerAdapter = new ImagePagerAdapter(this);
		devImagePager.setAdapter(imagePagerAdapter);
		imagePagerAdapter.setItemClickListener(this);
		pageIndicator.setViewPager(devImagePager);
		pageIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Tapping the picture pager opens DevFeatureActivity with the whole bike; its result is
		// handled under REQUEST_DEV_FEATURE.
		devImagePager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DevFeatureActivity.class);
				intent.putExtra("param", bike);
				startActivityForResult(intent, REQUEST_DEV_FEATURE);
			}
		});
		devListView = (ListView) findViewById(R.id.devList);
		deviceAdapter = new DeviceAdapter(context);
		devListView.setAdapter(deviceAdapter);
		devListView.setOnItemClickListener(this);
		userListView = (ListView) findViewById(R.id.userList);
		userAdapter = new UserAdapter(context);
		userListView.setAdapter(userAdapter);
		userListView.setOnItemClickListener(this);
		// Registered before the loads start, so events sent while they are running are still
		// handled; onDestroy removes it.
		LocalBroadcast.getInstance().register(localEvent);
		// refreshBikeInfo fills views from the stored bike and starts the feature load itself; the
		// user and device requests run alongside it, and each shows and hides the loading
		// indicator on its own.
		refreshBikeInfo();
		loadUsers();
		loadDeviceList();
	}
	
	/**
	 * Requests the list for this bike id and uses only the first bike in the response. For
	 * example, a bike with two devices shows the device section with two rows, while an empty
	 * bikes array hides the section and clears the rows.
	 */
	private void loadDeviceList(){
		updateCoverVisibility(bike.feature.cover_picture);
		HttpMethods.getInstance(context).getBikeListForId(bike.bike_id, new HttpListener() {

			@Override
			public void onResult(String json) {
				// The indicator is hidden before the isFinishing check, so it is cleared even when
				// the screen is closing and the result is dropped.
				hideLoading2();
				ResultV2 res = new ResultV2(json);
				// Skips view updates when the screen is already closing; a failed check is
				// reported by checkSuccess, and the views keep their old state.
				if (isFinishing()) {
					return;
				}
				if (!res.checkSuccess(context)) {
					return;
				}
				BikesInfoModel bikesModel = JsonUtils.parseJsonObject(
						res.getData(), BikesInfoModel.class);
				if (bikesModel.size() > 0
						&& bikesModel.bikes[0].getDeviceSize() > 0) {
					devListLayout.setVisibility(View.VISIBLE);
					deviceAdapter.setItems(bikesModel.bikes[0].devices);
				} else {
					devListLayout.setVisibility(View.GONE);
					deviceAdapter.clearItems();
				}
			}

			@Override
			public void onPrepare() {

				showLoading2();
			}
		});
	}

	/**
	 * Replaces the user rows, then recomputes canManageUsers from the same response, so the flag
	 * always matches the latest list.
	 */
	private void loadUsers() {
		HttpMethods.getInstance(context).getBikeUsers(bike.bike_id,
				new HttpListener() {
					@Override
					public void onResult(String json) {
						hideLoading2();
						ResultV2 res = new ResultV2(json);
						if (isFinishing()) {
							return;
						}
						if (!res.checkSuccess(context)) {
							return;
						}
						DevUsersModel data = JsonUtils.parseJsonObject(
								res.getData(), DevUsersModel.class);
						userAdapter.setItems(data.getAllData());
						canManageUsers = isCurrentUserMaster(data.bikeusers);
					}

					@Override
					public void onPrepare() {
						showLoading2();
					}
				});
	}

	/**
	 * Returns true only when some entry is marked master and its phone number equals the current
	 * user's phone. The match is by phone, not by user id. For example, if the master's phone is
	 * the same as the logged-in user's, rows become manageable; a vice user with a matching phone
	 * does not count.
	 */
	private boolean isCurrentUserMaster(BikeUserModel[] bikeusers) {
		String ph = currentUser.getUser_info().getPhone_num();
		String phone;
		for (int i = 0; i < bikeusers.length; i++) {
			if (bikeusers[i].isMaster()) {
				phone = bikeusers[i].phone_num;
				if (phone.equals(ph)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * On success, the response body is not parsed; the bike is read again from UserInfoStorage.
	 * The old and new cover pictures are then compared, and "cover_set" is broadcast when they
	 * differ, including when the old one was null and the new one is set. For example, an old
	 * cover of null and a new cover "x.jpg" sends the event, while null to null sends nothing.
	 */
	private void reloadBike(final int dev_id) {
		updateCoverVisibility(bike.feature.cover_picture);
		HttpMethods.getInstance(context).getBikeListForId(dev_id,
				new HttpListener() {

					@Override
					public void onResult(String json) {
						ResultV2 res = new ResultV2(json);
						if (isFinishing()) {
							return;
						}
						if (!res.checkSuccess(context)) {
							return;
						}
						BikeInfoModel bikeNew = UserInfoStorage.getInstance()
								.getBikeInfo(dev_id);
						if (bike.feature.cover_picture == null) {
							if (bikeNew.feature.cover_picture != null) {
								LocalBroadcast
										.getInstance()
										.sendWithParam(
												"cover_set",
												new CoverSetEvent(
														bikeNew.feature.cover_picture,
														bikeNew.bike_id));
							}
						} else {
							if (!bike.feature.cover_picture
									.equals(bikeNew.feature.cover_picture)) {
								LocalBroadcast
										.getInstance()
										.sendWithParam(
												"cover_set",
												new CoverSetEvent(
														bikeNew.feature.cover_picture,
														bikeNew.bike_id));
							}
						}
						// The newer stored bike replaces the field. The views are rebuilt here
						// only for a non-master bike; otherwise they keep the values set from the
						// result intent.
						bike = bikeNew;
						if (!bike.isMaster())
							refreshBikeInfo();
					}

					@Override
					public void onPrepare() {
					}
				});
	}

	/**
	 * Routes local events by action. Each branch reloads only the part the event affects, and
	 * events after the screen starts finishing are ignored.
	 */
	private LocalBroadcast.OnEvent localEvent = new LocalBroadcast.OnEvent() {
		@Override
		public void onEvent(Context context, String action,
				LocalBroadcast.BroadcastParam broadcastParam) {
			if (isFinishing()) {
				return;
			}
			if ("action_dev_info".equals(action)) {
				DevInfoEvent event = (DevInfoEvent) broadcastParam;
				// Events for other bikes are ignored; only type 1 changes the title here.
				if (bike.bike_id != event.getBikeId()) {
					return;
				}
				if (event.getType() == 1) {
					updateTitle(event.getName());
				}
			} else if ("cover_set".equals(action)) {
				CoverSetEvent e = (CoverSetEvent) broadcastParam;
				// The event's mode value is compared with this bike's id. On a match, the stored
				// bike is re-read before the features reload, so the new cover is used.
				if (e.getMode() != bike.bike_id)
					return;
				bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
				loadDevFeature();
			} else if ("delete_user".equals(action)) {
				// Both user-related events trigger a full reload of the user list, which also
				// recomputes canManageUsers.
				loadUsers();
			} else if ("BindApplyEvent".equals(action)) {
				loadUsers();
			} else if ("action_bike_un_bind".equals(action)) {
				// 解绑之后刷新设备列表
				loadDeviceList();
			}
		}

		// Lists exactly the actions branched on in onEvent, so a new branch also needs its action
		// added here.
		@Override
		public String[] registerActions() {
			return new String[] { "action_bike_un_bind",
					"action_dev_info",
					"delete_user", "cover_set",
					"BindApplyEvent" };
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcast.getInstance().unregister(localEvent);
	}

	/**
	 * An empty or null name falls back to a default bike-information title. The crown icon marks a
	 * master bike, and resource 0 removes it for other bikes, so a reused title view does not keep
	 * a stale icon.
	 */
	private void updateTitle(String name) {
		if (!TextUtils.isEmpty(name)) {
			titleBar.setTitle(name);
		} else {
			titleBar.setTitle("车辆信息");
		}
		if (bike.isMaster()) {
			ViewUtils.setRightDrawable(context, R.drawable.ic_crown2,
					titleBar.getTitleView());
		} else {
			ViewUtils.setRightDrawable(context, 0, titleBar.getTitleView());
		}
	}

	/**
	 * Fills the header fields from the stored bike. For example, an integrity of 80 shows as
	 * "完整度80%", while 0 or less shows a prompt to complete the details instead. It ends by
	 * starting the feature load for the pictures and the detail fields.
	 */
	private void refreshBikeInfo() {
		brandView.setText(bike.brand.getBrand());
		if (!TextUtils.isEmpty(bike.name)) {
			devNameView.setText(bike.name);
		} else {
			devNameView.setText("未填写");
		}
		int rate = bike.feature.integrity;
		if (rate > 0) {
			featureView.setText(String.format("完整度%s", rate + "%"));
		} else {
			featureView.setText("快来补全信息吧");
		}
		updateCoverVisibility(bike.feature.cover_picture);
		updateTitle(bike.name);
		// The battery section is only ever hidden here and never shown again, so it stays as the
		// layout defines it for other bikes.
		if (bike.isMotoBike()) {
			battLayout.setVisibility(View.GONE);
		}
		loadDevFeature();
	}

	/**
	 * Fills the picture pager and the plate, type and battery fields from the feature response. A
	 * voltage of 0 shows a not-filled placeholder; 48 shows as "48V". A null parse result leaves
	 * every view unchanged.
	 */
	private void loadDevFeature() {
		HttpMethods.getInstance(context).getBikeFeature(bike.bike_id,
				new HttpListener() {
					@Override
					public void onPrepare() {
						showLoading2();
					}

					@Override
					public void onResult(String result) {
						hideLoading2();
						ResultV2 res = new ResultV2(result);
						if (!res.checkSuccess(context)) {
							return;
						}
						devFeature = JsonUtils.parseJsonObject(res.getData(),
								DevFeatureModel.class);
						if (devFeature != null) {
							imagePagerAdapter.setImageUrls(devFeature.pictures);
							plateNumberView.setText(devFeature.getPlateNumber());
							if (devFeature.getDevType() != null) {
								devTypeView.setText(devFeature.getDevType());
							} else {
								devTypeView.setText("未填写");
							}
							battTypeView.setText(String.valueOf(devFeature
									.getBattType()));
							if (devFeature.batt_vol != 0) {
								battVoltageView.setText(String
										.valueOf(devFeature.batt_vol) + "V");
							} else {
								battVoltageView.setText("未填写");
							}
						}
					}
				});
	}

	/**
	 * The placeholder image is shown for a null or empty path, with its artwork chosen by bike
	 * type; any cover path hides it.
	 */
	private void updateCoverVisibility(String path) {
		if (!TextUtils.isEmpty(path)) {
			noImageView.setVisibility(View.GONE);
		} else {
			noImageView.setVisibility(View.VISIBLE);
			if (bike.isMotoBike()) {
				noImageView.setBackgroundResource(R.drawable.ic_not_image3);
			} else {
				noImageView.setBackgroundResource(R.drawable.ic_not_image2);
			}
		}
	}

	/**
	 * Only the feature and battery buttons reach here. The battery screen needs the main device
	 * read in onCreate; without one, a no-device toast is shown instead. The screen is opened as
	 * type 9 under REQUEST_OPTION, with both ids and a result flag.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnDevFeature) {
			Intent intent = new Intent(context, DevFeatureActivity.class);
			intent.putExtra("param", bike);
			startActivityForResult(intent, REQUEST_DEV_FEATURE);
		} else if (id == R.id.btnBatt) {
			if (mainDevice != null) {
				Intent intent=new Intent();
				intent.putExtra("param_bike_id", bike.bike_id);
				intent.putExtra("param_dev_id", mainDevice.device_id);
				intent.putExtra("param_result_ok", true);
				OptionActivity.startWebActivityWithType(this, intent, REQUEST_OPTION, 9);
			} else {
				showToast("没有绑定设备");
			}
		}
	}

	/**
	 * Gated by the user's "mybikes_bikedetail_qr" feature. The QR side is two thirds of the screen
	 * width in integer math; for example, 1080 px gives 720 px. Any exception is printed and
	 * swallowed, so a failure just shows no dialog.
	 */
	private void showQrCode() {
		UserInfoModel user = app.getUserInfo();
		if(!user.funcEnable("mybikes_bikedetail_qr")) {
			AppUtil.makeGeneralToast(context, user.getFuncDisabledInfo());
			return;
		}
		try {
			DensityUtil densityUtil = DensityUtil.getInstance(context);
			int width = densityUtil.getScreenWidth() * 2 / 3;
			String bikeQr = bike.getBikeQr(context);
			Bitmap bmp = BitmapUtil.createQrCode(width, bikeQr);
			View view = LayoutInflater.from(context).inflate(
					R.layout.dialog_bindcode, null);
			TextView devNameView = (TextView) view
					.findViewById(R.id.tvDevName);
			ImageView qrImageView = (ImageView) view
					.findViewById(R.id.ivQrImage);
			qrImageView.setImageBitmap(bmp);
			devNameView.setText(bike.name);
			CustomDialog dlg = new CustomDialog.Builder(context)
					.setView(view).create();
			dlg.show();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Always shows a percentage, even 0, unlike refreshBikeInfo, which shows a prompt for 0.
	 */
	private void updateIntegrity(UpdateBikeProfileModel result) {
		featureView.setText(String
				.format("完整度%s", result.featureintegrity + "%"));
	}

	/**
	 * Only RESULT_OK returns are handled. Every branch that changes bike data also sets RESULT_OK,
	 * so the caller of this screen can refresh in turn.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Passes the success on to the caller and closes this screen too.
			if (REQUEST_BACK == requestCode) {
				setResult(Activity.RESULT_OK);
				onBackPressed();
			} else if (REQUEST_DEV_FEATURE == requestCode) {
				setResult(Activity.RESULT_OK);// 车辆资料有变化
				// Expects a non-null data intent whose "param" extra is an UpdateBikeProfileModel.
				// The text extras are written straight into the views, and the bike is then
				// re-read and reloaded so cover changes are broadcast.
				UpdateBikeProfileModel result = (UpdateBikeProfileModel) data
						.getSerializableExtra("param");
				updateIntegrity(result);
				if (!TextUtils.isEmpty(data.getStringExtra("param_brand"))) {
					brandView.setText(data.getStringExtra("param_brand"));
				} else {
					brandView.setText("未填写");
				}
				devNameView.setText(data.getStringExtra("param_bike_name"));
				plateNumberView.setText(data
						.getStringExtra("param_platenumber"));
				devTypeView.setText(data.getStringExtra("param_labledevtype"));
				bike = UserInfoStorage.getInstance().getBikeInfo(
						bike.bike_id);
				reloadBike(bike.bike_id);
			} else if (REQUEST_BRAND_UPDATE == requestCode) {
				setResult(Activity.RESULT_OK);// 车辆资料有变化
				UpdateBikeProfileModel result = (UpdateBikeProfileModel) data
						.getSerializableExtra("param");
				updateIntegrity(result);
				// The brand view is set from the re-read stored bike, not from the result intent.
				bike = UserInfoStorage.getInstance().getBikeInfo(
						bike.bike_id);
				brandView.setText(bike.brand.getBrand());
			} else if (REQUEST_RESULT_INTENT == requestCode) {
				bike = UserInfoStorage.getInstance().getBikeInfo(
						bike.bike_id);
				setResult(Activity.RESULT_OK, data);
			} else if (REQUEST_GPS_MGR == requestCode) {
				setResult(Activity.RESULT_OK);// 车辆资料有变化
				// Both device-related returns reload the device list, because service or binding
				// may have changed.
				loadDeviceList();
			} else if(REQUEST_DEVICE_REFRESH==requestCode){
				setResult(Activity.RESULT_OK);//车辆资料有变化
				loadDeviceList();
			} else if (REQUEST_OPTION == requestCode) {
				setResult(Activity.RESULT_OK);
				loadDevFeature();
			}
		}
	}

	/**
	 * Opens a dialog that cannot be cancelled, showing the user's name, phone, bind time and an
	 * editable note with the cursor at its end. Save passes this dialog to saveComment, which
	 * dismisses it only after success. Delete asks for confirmation before calling the server.
	 */
	private void showUserDialog(final BikeUserModel user) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_delete_user, null);
		final CustomDialog userDialog = new CustomDialog.Builder(this)
				.setCancelable(false).setView(view).setTransparentBackground()
				.create();
		final EditText etName = (EditText) view.findViewById(R.id.etName);
		TextView tvPhone = (TextView) view.findViewById(R.id.tvPhone);
		TextView tvUserName = (TextView) view.findViewById(R.id.tvUserName);
		TextView tvBindedTime = (TextView) view.findViewById(R.id.tvBindedTime);
		tvUserName.setText(user.nick_name);
		tvPhone.setText(user.phone_num);
		tvBindedTime.setText(user.created_time);
		etName.setText(user.comment);
		etName.setSelection(etName.getText().length());
		view.findViewById(R.id.btnSave).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = etName.getText().toString();
						saveComment(user.user_id, bike.bike_id, name,
								userDialog);
					}
				});
		view.findViewById(R.id.btnDelete).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						new CustomDialog.Builder(context).setTitle("提醒")
								.setMessage("删除用户后，用户" + user.nick_name
												+ "将不能使用您的车辆")
								.setPositiveButton(
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													final DialogInterface dialog,
													int which) {
												// On success, this toasts, broadcasts "delete_user"
												// and closes this whole screen as well as the
												// confirmation dialog; on failure, isSuccess leaves
												// everything open.
												HttpMethods
														.getInstance(
																DeviceInfoActivity2.this)
														.deleteBikeUser(bike.bike_id,
																user.user_id,
																new HttpListener() {

																	@Override
																	public void onResult(
																			String json) {
																		ResultV2 res = new ResultV2(
																				json);
																		if (!res.isSuccess(context)) {
																			return;
																		}
																		showToast("用户删除成功！");
																		LocalBroadcast
																				.getInstance()
																				.send("delete_user");
																		finish();
																		dialog.dismiss();
																	}

																	@Override
																	public void onPrepare() {

																	}
																});

											}
										})
								.setNegativeButton(
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create().show();
					}
				});
		view.findViewById(R.id.iv_close).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Offers to save only when the note is non-empty and differs from the
						// stored comment; for example, clearing the note closes without asking.
						// The user dialog is dismissed either way, so a save from the prompt
						// dismisses only the prompt.
						final String name = etName.getText().toString();
						if (!TextUtils.isEmpty(name)
								&& !name.equals(user.comment)) {
							new CustomDialog.Builder(context)
									.setTitle("保存本次编辑")
									.setPositiveButton(
											"保存",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													saveComment(user.user_id,
															bike.bike_id, name,
															dialog);
												}
											})
									.setNegativeButton(
											"不保存",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).create().show();
						}
						userDialog.dismiss();
					}
				});
		userDialog.show();
	}

	/**
	 * Uses the view-holder tag to reuse rows. Every branch below sets color, text and background
	 * again, so recycled rows never keep the previous user's look.
	 */
	private class UserAdapter extends BaseListAdapter<BikeUserViewModel> {
		public UserAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserViewHolder holder;
			if (convertView == null) {
				holder = new UserViewHolder();
				convertView = inflater.inflate(R.layout.item_dev_user2, null);
				holder.avatarView = (RoundedImageView) convertView
						.findViewById(R.id.ivHead);
				holder.nickNameView = (TextView) convertView
						.findViewById(R.id.tvNickName);
				holder.userStateView = (TextView) convertView
						.findViewById(R.id.tvUserState);
				convertView.setTag(holder);
			} else {
				holder = (UserViewHolder) convertView.getTag();
			}
			BikeUserViewModel user = getItemAt(position);
			ImageLoader.getInstance().loadWithPlaceholder(app, user.getIcon(),
					user.getSex(), holder.avatarView);
			// The logged-in user's own row is highlighted by matching user ids.
			if (currentUser.getUser_info().getUser_id() == user.getData().user_id) {
				holder.nickNameView.setTextColor(getResources().getColor(
						R.color.common_color));
			} else {
				holder.nickNameView.setTextColor(Color.BLACK);
			}
			// A master shows the plain name; others show the vice name, labeled as vice user, or
			// in orange as awaiting approval while their application is pending.
			if (user.isMaster()) {
				holder.nickNameView.setText(user.getName());
				holder.userStateView.setText("主用户");
				holder.userStateView.setTextColor(getResources().getColor(
						R.color.gray3));
			} else {
				holder.nickNameView.setText(user.getViceName());
				if (!user.isApply()) {
					holder.userStateView.setText("副用户");
					holder.userStateView.setTextColor(getResources().getColor(
							R.color.gray3));
				} else {
					holder.userStateView.setText("副用户审核");
					holder.userStateView.setTextColor(getResources().getColor(
							R.color.orange));
				}
			}
			// Must stay in step with onItemClick: only non-master rows are actionable, and only
			// when the current user can manage users. Those rows get the pressable background and
			// an arrow.
			if (canManageUsers && !user.isMaster()) {
				convertView.setBackgroundResource(R.drawable.btn_bg2);
				ViewUtils.setRightDrawable(context, R.drawable.ic_arrow2,
						holder.userStateView);
			} else {
				convertView.setBackgroundColor(Color.WHITE);
				ViewUtils.setRightDrawable(context, 0, holder.userStateView);
			}
			return convertView;
		}

		class UserViewHolder {
			RoundedImageView avatarView;
			TextView nickNameView;
			TextView userStateView;
		}
	}

	private class DeviceAdapter extends BaseListAdapter<DeviceInfoModel> {

		public DeviceAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_device2, null);
				holder = new DeviceViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (DeviceViewHolder) convertView.getTag();
			}
			holder.bindDevice(position);
			return convertView;
		}

		class DeviceViewHolder {
			TextView deviceNameView;
			TextView deviceTypeView;
			TextView serviceDayView;
			TextView warrantyView;
			TextView remainTimeView;
			View rechargeButton;
			View applyButton;
			View serviceDayLayout;
			TextView applyProcessView;
			View arrowView;

			public DeviceViewHolder(View convertView) {
				deviceNameView = (TextView) convertView
						.findViewById(R.id.tvDeviceName);
				deviceTypeView = (TextView) convertView
						.findViewById(R.id.tvDeviceType);
				serviceDayView = (TextView) convertView
						.findViewById(R.id.serviceDay);
				warrantyView = (TextView) convertView
						.findViewById(R.id.tv_warranty_time);
				remainTimeView = (TextView) convertView
						.findViewById(R.id.tv_remain_time);
				rechargeButton = convertView.findViewById(R.id.btnRecharge);
				applyButton = convertView.findViewById(R.id.btnApply);
				serviceDayLayout = convertView
						.findViewById(R.id.layoutServiceDay);
				applyProcessView = (TextView) convertView
						.findViewById(R.id.tvApplyProcess);
				arrowView = convertView.findViewById(R.id.ivArrow);
			}

			/**
			 * Resets the state a recycled row may carry before applying this device's status. The
			 * visibility of the service-day view and the click listener on its area are cleared
			 * first, and each branch then sets the recharge button's visibility again.
			 */
			public void bindDevice(int position) {
				final DeviceInfoModel device = getItemAt(position);
				warrantyView.setText(device.warranty);
				serviceDayView.setVisibility(View.VISIBLE);
				serviceDayLayout.setOnClickListener(null);
				serviceDayLayout.setClickable(false);
				// Devices the first check flags skip the service-status chain entirely. For the
				// rest, the order decides the label: expired first, then stopped service, then the
				// orange warning, then the plain count of days left.
				if (!device.isChinaMobileDev()) {
					if (device.isServiceDueTo()) {
						remainTimeView.setText("已过期");
						remainTimeView.setTextColor(Color.RED);
						rechargeButton.setVisibility(View.VISIBLE);
					} else if (device.isServiceNotUse()) {
						remainTimeView.setText("请致电客服重新开通服务");
						remainTimeView.setTextColor(Color.RED);
						rechargeButton.setVisibility(View.GONE);
						serviceDayView.setVisibility(View.GONE);
						// Only stopped-service rows make the service area tappable; a confirm
						// dialog then calls the after-sales number from resources.
						serviceDayLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// 询问是否拨打售后电话
								new CustomDialog.Builder(context)
										.setTitle("400-000-0000")
										.setNegativeButton(
												R.string.btn_cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												})
										.setPositiveButton(
												R.string.btn_call,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														AppUtil.callPhone(context,
																getString(R.string.phone_aftermarket));
														dialog.dismiss();
													}
												}).create().show();
							}
						});
					} else if (device.isServiceDay()) {
						remainTimeView.setText(device.service.left_days + "天");
						remainTimeView.setTextColor(getResources().getColor(
								R.color.orange));
						rechargeButton.setVisibility(View.VISIBLE);
					} else {
						remainTimeView.setText(device.service.left_days + "天");
						remainTimeView.setTextColor(Color.BLACK);
						rechargeButton.setVisibility(View.VISIBLE);
					}
				} else {
					remainTimeView.setText("移动特供机");
					remainTimeView.setTextColor(Color.BLACK);
					rechargeButton.setVisibility(View.VISIBLE);
				}
				if (device.isMainDevice()) {
					deviceTypeView.setText("主设备");
				} else {
					deviceTypeView.setText("副设备");
				}
				if (!TextUtils.isEmpty(device.name)) {
					// Rows are numbered from 1. For example, position 0 named "A" shows "1.A", and
					// an empty name falls back to a default locator label.
					deviceNameView.setText(String.format("%d.%s", position + 1,
							device.name));
				} else {
					deviceNameView.setText(String.format("%d.%s", position + 1,
							"GPS定位器"));
				}
				// Normal devices open service purchase for this device under
				// REQUEST_DEVICE_REFRESH, so a successful purchase reloads the list; flagged
				// devices only show a SIM-card notice.
				rechargeButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!device.isChinaMobileDev()) {
							CreateOrderActivity.launchBuyServiceActivity(
									DeviceInfoActivity2.this, bike.bike_id,
									device.device_id, REQUEST_DEVICE_REFRESH);
						} else {
							new CustomDialog.Builder(context)
									.setMessage(
											"使用期间请确保SIM卡不要欠费,SIM卡资费使用情况咨询当地运营商")
									.setPositiveButton(
											"我知道了",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).create().show();
						}
					}
				});
			}
		}
	}

	/**
	 * User rows act only when canManageUsers is true. A pending applicant opens TransActivity with
	 * their details, another vice user opens the edit dialog, and the master row does nothing. A
	 * device row always opens GPS management for that device under REQUEST_GPS_MGR.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == userListView && canManageUsers) {
			BikeUserViewModel model = userAdapter.getItemAt(position);
			if (model.isApply()) {
				BikeUserModel u = model.getData();
				TransActivity.startWithParams(context, u.nick_name,
						u.phone_num, u.created_time, u.user_id, bike.bike_id);
			} else if (!model.isMaster()) {
				showUserDialog(model.getData());
			}
		} else if (parent == devListView) {
			Intent intent = new Intent(context, GpsMgrActivity.class);
			intent.putExtra("param_bike_id", bike.bike_id);
			DeviceInfoModel obj = deviceAdapter.getItemAt(position);
			intent.putExtra("param_dev_id", obj.device_id);
			startActivityForResult(intent, REQUEST_GPS_MGR);
		}
	}

	/**
	 * Sends the new note for the given user and bike. On success, it returns the note as this
	 * screen's result, toasts, dismisses the dialog passed in and reloads the users so the row
	 * shows the new name. On failure, the dialog stays open for another try.
	 */
	private void saveComment(final int user_id, int bike_id, final String name,
			final DialogInterface dialog) {
		UserInfoModel info = UserInfoStorage.getInstance().getUserInfo();
		final UserInfoParams params = new UserInfoParams(info.getUser_info());
		params.setComment(name);
		helper = HttpMethods.getInstance(context).commentUser(user_id,
				bike_id, name, new HttpListener() {

					@Override
					public void onResult(String json) {
						hideLoading2();
						ResultV2 res = new ResultV2(json);
						if (!res.checkSuccess(context)) {
							return;
						}
						Intent ne = new Intent();
						ne.putExtra("param", name);
						setResult(Activity.RESULT_OK, ne);
						AppUtil.makeGeneralToast(context, "保存成功");
						dialog.dismiss();
						loadUsers();
					}

					@Override
					public void onPrepare() {
						showLoading2();
					}
				});

	}

}
