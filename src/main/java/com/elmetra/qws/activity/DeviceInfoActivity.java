/*
 * Shows the details of one bound bike, read from UserInfoStorage by the id in the "param_id"
 * extra, and lets the user rename it, edit its brand, features and vendor phone, show its QR code
 * and unbind it. Every static start helper checks a feature switch before it launches the screen.
 * onCreate first fills the views from the cached bike, then asks the server for fresh data. When
 * that request succeeds and the cover has changed, a "cover_set" broadcast goes out, and this
 * screen's own listener receives it too. The edit screens report back through onActivityResult,
 * which re-reads the bike from storage and passes RESULT_OK on to this screen's caller.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.event.CoverSetEvent;
import com.elmetra.qws.event.DevInfoEvent;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.UpdateBikeProfileModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.submarine.R;
import com.google.zxing.WriterException;

public class DeviceInfoActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * These request codes tell onActivityResult which child screen has returned.
     */
    public static final int REQUEST_UNBIND = 1;
    public static final int REQUEST_EDIT_PHONE = 2;
    public static final int REQUEST_DEV_FEATURE = 3;
    public static final int REQUEST_EDIT_BRAND = 4;
    public static final int REQUEST_REFRESH = 5;
    private int lastResultCode;

    /**
     * Read from the intent in onCreate, with -1 when the extra is missing. It is used again for
     * the server refresh and when a "cover_set" event arrives.
     */
    private int bikeId;
    /**
     * Replaced as a whole, never edited in place: it is re-read from storage after the server
     * refresh, after cover events and after child results.
     */
    private BikeInfoModel bike;

    private TextView userPhoneView;
    private TextView brandView;
    private TextView vendorPhoneView;
    private TextView featureView;
    private TextView bindUsersView;
    private TextView lostRecordView;
    private TextView unbindButton;
    private TextView devNameView;
    private TextView titleView;
    private ImageView devImage;
    private ImageView noImageView;
    private RelativeLayout batteryLayout;
    private View alphaLayer;
    /**
     * Taken from the bike only once, in onCreate. The battery button needs it to be non-null.
     */
    private DeviceInfoModel mainDevice;

    private UserInfoModel currentUser;
    /**
     * Events that arrive while the screen is finishing are dropped, so no views are touched after
     * it starts closing.
     */
    private LocalBroadcast.OnEvent onEventListener = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            if(isFinishing()){
                return;
            }
            if("action_dev_info".equals(action)) {
                DevInfoEvent event = (DevInfoEvent) param;
                // Only type-1 events for this bike change the shown name; events for other bikes
                // are ignored.
                if(bike.bike_id == event.getBikeId() && event.getType() == 1) {
                    setDeviceName(event.getName());
                }
            } else if("cover_set".equals(action)) {
                // The bike is reloaded before the fallback, so an empty cover in the event falls
                // back to the newly stored cover rather than the old one.
                bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
                String cover = ((CoverSetEvent) param).getCover();
                if (TextUtils.isEmpty(cover)) {
                    cover =  bike.feature.cover_picture;
                }
                loadCover(cover);
            }
        }

        @Override
        public String[] registerActions() {
            return new String[]{
                    "action_bike_un_bind",
                    "action_dev_info",
                    "delete_user",
                    "cover_set"
            };
        }
    };

    /**
     * Shows the loading indicator before the delete request and hides it on any reply. Only a
     * successful reply shows the toast and leaves the screen.
     */
    private HttpListener unbindCallback = new HttpListener() {

        @Override
        public void onPrepare() {
            showLoading2();
        }

        @Override
        public void onResult(String result) {
            hideLoading2();
            ResultV2 resultV2 = new ResultV2(result);
            if(resultV2.checkSuccess(context)) {
                AppUtil.makeGeneralToast(context, "车辆解绑成功！");
                onBackPressed();
            }
        }
    };

    /**
     * A bike that is not bound is ignored without any message, but only after the access check has
     * passed.
     */
    public static void startWithModel(Context context, BikeInfoModel bike) {
        if(!isAccessAllowed(context)) {
            return;
        }
        if(bike.isBinded()) {
            Intent intent = new Intent(context, DeviceInfoActivity.class);
            intent.putExtra("param_id", bike.bike_id);
            context.startActivity(intent);
        }
    }

    public static void startWithId(Context context, int bikeId) {
        if(!isAccessAllowed(context)) {
            return;
        }
        Intent intent = new Intent(context, DeviceInfoActivity.class);
        intent.putExtra("param_id", bikeId);
        context.startActivity(intent);
    }

    public static void startForResultFromActivity(Activity activity, int bikeId, int requestCode) {
        if(!isAccessAllowed(activity)) {
            return;
        }
        Intent intent = new Intent(activity, DeviceInfoActivity.class);
        intent.putExtra("param_id", bikeId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starting through the fragment sends the result to the fragment's onActivityResult rather
     * than the activity's.
     */
    public static void startForResultFromFragment(Fragment fragment, int bikeId, int requestCode) {
        FragmentActivity activity = fragment.getActivity();
        if(!isAccessAllowed(activity)) {
            return;
        }
        Intent intent = new Intent(activity, DeviceInfoActivity.class);
        intent.putExtra("param_id", bikeId);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * A non-null message from the application means the detail feature is switched off. The
     * message is then toasted and false is returned. The application context must be a
     * BoltApplication, or the cast fails.
     */
    private static boolean isAccessAllowed(Context context) {
        BoltApplication app = (BoltApplication) context.getApplicationContext();
        String disabledMessage = app.getFuncDisabledMessage("mybikes_bikedetail");
        if (disabledMessage != null) {
            AppUtil.makeGeneralToast(context, disabledMessage);
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devinfo);
        currentUser = UserInfoStorage.getInstance().getUserInfo();
        bikeId = getIntent().getIntExtra("param_id", -1);
        bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        // Without a cached bike the screen cannot fill its views. The return stops onCreate before
        // any view code dereferences null.
        if(bike == null) {
            AppUtil.makeGeneralToastFromResource(DeviceInfoActivity.this, R.string.error_bike_unbind);
            finish();
            return;
        }
        mainDevice = bike.getMainDevice();
        titleView = (TextView)findViewById(R.id.tvTitle);
        findViewById(R.id.ibtnLeft).setOnClickListener(this);
        HeaderBar.applyStatusBarPadding(this, findViewById(R.id.layoutHeader));

        lostRecordView = (TextView)findViewById(R.id.tvLevoseRecord);
        noImageView = (ImageView) findViewById(R.id.ivNotImage);
        vendorPhoneView = (TextView)findViewById(R.id.tvVendorPhone);
        bindUsersView = (TextView)findViewById(R.id.tvBindUsers);
        brandView = (TextView) findViewById(R.id.tvDevBrand);
        devImage = (ImageView)findViewById(R.id.ivDev);
        devNameView = (TextView)findViewById(R.id.tvDevName);
        userPhoneView = (TextView)findViewById(R.id.tvPhone);
        unbindButton = (TextView)findViewById(R.id.btnUnbind);
        featureView = (TextView) findViewById(R.id.tvDevFeature);
        batteryLayout = (RelativeLayout) findViewById(R.id.btnBatt);
        alphaLayer = findViewById(R.id.layoutAlpha);


        unbindButton.setOnClickListener(this);
        // Renaming is wired only for the master user and only when the rename switch is on.
        // Otherwise the name view gets right drawable 0 and no click listener.
        if(bike.isMaster() && app.getFuncDisabledMessage("mybikes_bikedetail_rename") == null) {
            findViewById(R.id.ibtnEditDevName).setOnClickListener(this);
        } else {
            ViewUtils.setRightDrawable(context, 0, devNameView);
        }

        findViewById(R.id.ibtnDevCode).setOnClickListener(this);
        findViewById(R.id.btnBindUsers).setOnClickListener(this);
        findViewById(R.id.btnDevFeature).setOnClickListener(this);
        findViewById(R.id.btnVendorPhone).setOnClickListener(this);
        findViewById(R.id.btnBatt).setOnClickListener(this);

        // Unregistered in onDestroy.
        LocalBroadcast.getInstance().register(onEventListener);

        // The cached data is drawn first so the screen is not blank; refreshBike then fetches
        // current data.
        refreshViews();
        refreshBike(bikeId);
    }

    /**
     * The cached cover is shown at once. When the server reply succeeds, the old cover is compared
     * with the cover now in storage. For example, old null and new "b" broadcasts "b". Old "a" and
     * new "b" broadcasts "b". Old "a" and new null also broadcasts, because "a".equals(null) is
     * false. Old null and new null sends nothing.
     */
    private void refreshBike(final int bikeId) {
        loadCover(bike.feature.cover_picture);

        HttpMethods.getInstance(context).getBikeListForId(bikeId, new HttpListener() {
            @Override
            public void onResult(String json) {
                // The reply can arrive after the user has left, so a finishing screen ignores it.
                if(isFinishing()){
                    return;
                }
                ResultV2 result = new ResultV2(json);
                if (result.checkSuccess(context)) {
                    BikeInfoModel bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId);
                    // Notify other screens when the cover picture has changed
                    if (bike.feature.cover_picture == null) {
                        if (bikeInfo.feature.cover_picture != null) {
                            LocalBroadcast.getInstance().sendWithParam("cover_set", new CoverSetEvent(bikeInfo.feature.cover_picture, bikeInfo.bike_id));
                        }
                    } else if (!bike.feature.cover_picture.equals(bikeInfo.feature.cover_picture)) {
                                LocalBroadcast.getInstance().sendWithParam("cover_set", new CoverSetEvent(bikeInfo.feature.cover_picture, bikeInfo.bike_id));
                    }

                    // The bike is swapped after the comparison, because the comparison needs the
                    // old cover. Only a non-master bike redraws all views here.
                    bike = bikeInfo;
                    if(!bike.isMaster()) {
                        refreshViews();
                    }
                }
            }

            @Override
            public void onPrepare() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcast.getInstance().unregister(onEventListener);
    }

    /**
     * The header mirrors the name. An empty or null name goes to the name view as is, while the
     * header gets the fixed fallback text.
     */
    private void setDeviceName(String name) {
        devNameView.setText(name);

        if(!TextUtils.isEmpty(name)) {
            titleView.setText(name);
        } else {
            titleView.setText("");
        }
    }

    /**
     * Rebuilds every field from the current bike. It runs in onCreate and again after a non-master
     * refresh.
     */
    private void refreshViews() {

        String vendorPhone = bike.getVendorPhone(context);
        vendorPhoneView.setText(vendorPhone);
        lostRecordView.setText(String.valueOf(bike.lost_count));
        brandView.setText(bike.brand.getBrand());
        // The brand row can be clicked only while the bike has no brand and the user is master;
        // otherwise it gets right drawable 0 and no listener is added.
        if(!bike.hasBrand() && bike.isMaster()) {
            findViewById(R.id.btnDevBrand).setOnClickListener(this);
        } else {
            ViewUtils.setRightDrawable(context, 0, brandView);
        }
        featureView.setText(String.format("", bike.feature.integrity + "%"));
        loadCover(bike.feature.cover_picture);
        setDeviceName(bike.name);
        // The current user's phone is masked by AppUtil.maskPhoneNumber, placed into a string
        // resource and rendered as HTML.
        userPhoneView.setText(Html.fromHtml(getString(R.string.lable_curr_user, AppUtil.maskPhoneNumber(currentUser.getUser_info().getPhone_num()))));
        unbindButton.setText("");

        // The master gets the longer unbind warning and a crown beside the title.
        if(bike.isMaster()) {
            ((TextView)findViewById(R.id.tvUnbindWarn)).setText("所有设备都将解绑，所有副用户也将会解绑");
            ViewUtils.setRightDrawable(context, R.drawable.ic_crown2, titleView);
        } else {
            ((TextView)findViewById(R.id.tvUnbindWarn)).setText("");
        }
        // The battery row is hidden for motorbikes. Nothing makes it visible again.
        if(bike.isMotoBike()) {
            batteryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between the placeholder view and the image view. The store icon serves as both the
     * loading placeholder and the error image.
     */
    private void loadCover(String coverPicture) {
        if (!TextUtils.isEmpty(coverPicture)) {
            noImageView.setVisibility(View.GONE);
            devImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().loadWithErrorAndPlaceholder(context, coverPicture, R.drawable.ic_store, R.drawable.ic_store, devImage);
        } else {
            noImageView.setVisibility(View.VISIBLE);
            devImage.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the id of the clicked view. Each id is bound to this listener in onCreate or
     * refreshViews.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnUnbind) {
            unbindBike();
        } else if (viewId == R.id.ibtnEditDevName) {
            EditBikeNameActivity.startEditBikeName(this, bike.bike_id, devNameView.getText().toString());
        } else if (viewId == R.id.ibtnDevCode) {
            showQrCode();
        } else if (viewId == R.id.btnBindUsers) {
            Intent intent = new Intent(context, DevBindUsersActivity.class);
            intent.putExtra("param", bike);
            startActivity(intent);
        } else if (viewId == R.id.btnDevFeature) {
            Intent intent = new Intent(context, DevFeatureActivity.class);
            intent.putExtra("param", bike);
            startActivityForResult(intent, REQUEST_DEV_FEATURE);
        } else if(viewId == R.id.btnVendorPhone) {
            // phone is final so the dialog listeners can use it. A non-master can only dial, and
            // only when a phone is set. A master with no phone goes straight to the editor;
            // otherwise a master sees a dialog to edit, call or cancel.
            final String phone = bike.getVendorPhone(context);
            if(!bike.isMaster()) {
                if(!TextUtils.isEmpty(phone))
                AppUtil.dialPhone(context, phone);
            } else {
                if (TextUtils.isEmpty(phone)) {
                    Intent data = new Intent(context, EditPhoneActivity.class);
                    data.putExtra("param_bike_id", bike.bike_id);
                    startActivityForResult(data, REQUEST_EDIT_PHONE);
                } else {
                    // Each of the three dialog buttons dismisses the dialog after it acts.
                    View dialogPhone = LayoutInflater.from(context).inflate(R.layout.dialog_phone, null);
                    final Dialog dialog = new CustomDialog.Builder(context).setView(dialogPhone).create();

                    dialogPhone.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent data = new Intent(context, EditPhoneActivity.class);
                            data.putExtra("param_bike_id", bike.bike_id);
                            data.putExtra("param_phone", phone);
                            startActivityForResult(data, REQUEST_EDIT_PHONE);

                            dialog.dismiss();
                        }
                    });
                    dialogPhone.findViewById(R.id.btnCallPhone).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtil.dialPhone(context, phone);

                            dialog.dismiss();
                        }
                    });
                    dialogPhone.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        }
        else if(viewId == R.id.btnDevBrand) {
            // This repeats the master check, because refreshViews can wire this row more than
            // once.
            if(bike.isMaster()) {
                Intent intent = new Intent(context, EditDevBrandActivity.class);
                intent.putExtra("param", bike);
                startActivityForResult(intent, REQUEST_EDIT_BRAND);
            }
        } else if(viewId == R.id.ibtnLeft) {
            onBackPressed();
        } else if(viewId == R.id.btnBatt) {
            // Battery options need the main device id; without one the screen only shows a toast.
            if(mainDevice != null) {
                Intent intent = new Intent();
                intent.putExtra("param_bike_id", bike.bike_id);
                intent.putExtra("param_dev_id", mainDevice.device_id);
                OptionActivity.start(context, intent, 9);
            } else {
                showToast("没有绑定设备");
            }

        }
    }

    /**
     * The QR feature is checked on the user model, not through the application switch used
     * elsewhere. The code is drawn at two thirds of the screen width in integer pixels, so a
     * 1080-pixel-wide screen gives 720. If encoding throws a WriterException, the stack trace is
     * printed and no dialog is shown.
     */
    private void showQrCode() {
        UserInfoModel user = app.getUserInfo();
        if(!user.funcEnable("mybikes_bikedetail_qr")) {
            AppUtil.makeGeneralToast(context, user.getFuncDisabledInfo());
            return;
        }
        try {
            final Bitmap mBitmap = BitmapUtil.createQrCode(
                    (DensityUtil.getInstance(context).getScreenWidth() * 2 / 3), bike.getBikeQr(context));
            View layoutDlg = LayoutInflater.from(context).inflate(R.layout.dialog_bindcode, null);
            TextView tvDevName = (TextView) layoutDlg.findViewById(R.id.tvDevName);
            ImageView ivImg = (ImageView) layoutDlg.findViewById(R.id.ivQrImage);
            ivImg.setImageBitmap(mBitmap);
            tvDevName.setText(bike.name);

            new CustomDialog.Builder(context).setView(layoutDlg).create().show();

        } catch (WriterException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Shows the profile's integrity value with a percent sign appended.
     */
    private void updateIntegrity(UpdateBikeProfileModel profile) {
        featureView.setText(String.format("", profile.featureintegrity + "%"));
    }

    /**
     * Only RESULT_OK replies are handled. Each branch sets RESULT_OK in turn so that this screen's
     * caller knows data changed, and most branches re-read the bike from storage. The phone,
     * feature and brand editors must return an UpdateBikeProfileModel under "param".
     * REQUEST_REFRESH forwards the child's data to this screen's caller unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            if(REQUEST_EDIT_PHONE == requestCode) {
                setResult(RESULT_OK);
                UpdateBikeProfileModel profile = (UpdateBikeProfileModel) data.getSerializableExtra("param");
                updateIntegrity(profile);
                vendorPhoneView.setText(data.getStringExtra("param_phone"));
                bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
            } else if(REQUEST_UNBIND == requestCode) {
                setResult(RESULT_OK);
                onBackPressed();
            } else if(REQUEST_DEV_FEATURE == requestCode) {
                setResult(RESULT_OK);
                UpdateBikeProfileModel profile = (UpdateBikeProfileModel) data.getSerializableExtra("param");
                updateIntegrity(profile);
                brandView.setText(data.getStringExtra("param_brand"));
                bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                loadCover(bike.feature.cover_picture);
            } else if(REQUEST_EDIT_BRAND == requestCode) {
                setResult(RESULT_OK);
                UpdateBikeProfileModel profile = (UpdateBikeProfileModel) data.getSerializableExtra("param");
                updateIntegrity(profile);
                bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                brandView.setText(bike.brand.getBrand());
            } else if(REQUEST_REFRESH == requestCode) {
                bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                setResult(RESULT_OK, data);
            }
        }
    }

    /**
     * Runs only when the unbind switch is on. A master goes through the agreement screen and its
     * REQUEST_UNBIND result. Any other user confirms in a dialog, which starts the delete request
     * with unbindCallback and keeps the returned request in helper.
     */
    private void unbindBike() {
        String msg = app.getFuncDisabledMessage("mybikes_bikedetail_unbind");
        if(msg != null) {
            AppUtil.makeGeneralToast(DeviceInfoActivity.this, msg);
            return;
        }
        if(bike.isMaster()) {
            Intent intent = new Intent(context, UnbindAgreementActivity.class);
            intent.putExtra("param_bike_id", bike.bike_id);
            startActivityForResult(intent, REQUEST_UNBIND);
        } else {
            new CustomDialog.Builder(context)
                    .setTitle("")
                    .setMessage("")
                    .setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            helper = HttpMethods.getInstance(context).deleteBike(bike.bike_id, unbindCallback);
                        }
                    }).setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
        }
    }
}
