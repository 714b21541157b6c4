/*
 * Shows and edits one bike's detailed profile: name, brand, type, plate, frame and motor numbers,
 * other features, photos and vendor phone. onCreate reads the BikeInfoModel passed as "param" and
 * an optional "type" extra, sets up the photo grid, then bindDeviceInfo fills the form from
 * bikeInfo and fetches the remaining fields from the server. Masters get editable fields and photo
 * dialogs, while other users get a disabled form. Photo picks go through ImageSelectDialog or
 * PhotoEditDialog, then onActivityResult and ImageEditActivity, and land in photoAdapter at
 * pendingPictureIndex. Saving builds params from the views, validates them, posts the update,
 * broadcasts events, sets a result and finishes.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter.FeatureAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.contacts.VibrationHelper;
import com.elmetra.qws.dao.DevFeatureDao;
import com.elmetra.qws.event.CoverSetEvent;
import com.elmetra.qws.event.DevInfoEvent;
import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.model.UpdateBikeProfileModel;
import com.elmetra.qws.model.bike.BikeFeatureModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BrandInfoModel;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.params.UpdateBikeProfileParamsV2;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.ImageSelectDialog;
import com.elmetra.qws.ui.PhotoEditDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.ClearFoucsEditText;
import com.elmetra.qws.view.list.RecyclerItemClickListener;
import com.elmetra.qws.view.list.SwipeDragCallback;
import com.elmetra.qws.view.tip.LoadingDialog;
import com.elmetra.qws.view.tip.NoticeAnimation;
import com.elmetra.qws.view.tip.NoticeStyle;
import com.elmetra.submarine.R;

import java.io.File;

/**
 * 设备资料、车辆资料；
 */
public class DevFeatureActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * onActivityResult tests these request codes first and only then falls through to the album
     * and camera codes from ImageSelectDialog.
     */
    public static final int REQUEST_UNBIND = 1;// 解绑
    public static final int REQUEST_EDIT_PHONE = 3;
    public static final int REQUEST_PHOTOS = 4; // 选择照片
    public static final int REQUEST_IMAGE_EDIT = 6;

    /**
     * Created only when the user taps the add-photo cell, and read for the camera image URI both
     * when saving state and when the camera result arrives.
     */
    private ImageSelectDialog photoDialog;
    private PhotoEditDialog picturePickerDialog;
    /**
     * Filled only from the saved "camera_uri" after recreation, and used as the camera URI
     * whenever photoDialog is null.
     */
    private Uri photoUri;

    /**
     * Starts as the Intent's copy and is re-read from UserInfoStorage after a phone edit and after
     * a successful save, so later reads see the stored state.
     */
    private BikeInfoModel bikeInfo;

    // 车辆详细资料
    private DevFeatureModel devFeatureModel;
    /**
     * Shows bikeInfo.feature.integrity as progress. It is set once in bindDeviceInfo and not
     * refreshed after a save.
     */
    private ProgressBar progressBar;
    private FeatureAdapter photoAdapter;
    private RecyclerView recyclerView;
    private EditText etDevBrand, etDevPlateNumber, etElseFeature, etDevName;
    // 车型
    private TextView tvDevType;
    /**
     * The motor number field gets END truncation only while it is empty, as set by
     * setupEllipsizeWatcher.
     */
    private ClearFoucsEditText etFrameNumber, etMotorNumber;
    private TextView tv_unbind;
    /**
     * Local cache of DevFeatureModel keyed by the bike id as a string. Only its pictures are
     * updated after a successful save.
     */
    private DevFeatureDao devFeatureDao;
    private TextView tv_phoneNum;
    /**
     * Set to the length of the fetched pictures array once the feature request succeeds.
     */
    private int pictureCount;
    /**
     * 该Intent传入的type 是2，则是显示电动车的form
     */
    private int type;
    /**
     * 电动车车型
     */
    public static final int TYPE_MOTO = 2;
    /**
     * 默认车型
     */
    public static final int TYPE_DEFAULT = 5;

    /**
     * Passes the model as "param" and sets no "type" extra, so onCreate falls back to
     * TYPE_DEFAULT.
     */
    public static void start(Context context, BikeInfoModel bikeInfo) {
        Intent intent = new Intent(context, DevFeatureActivity.class);
        intent.putExtra("param", bikeInfo);
        context.startActivity(intent);
    }

    /**
     * Looks the model up by id in UserInfoStorage. The id must be one the storage knows, because
     * bindDeviceInfo reads bikeInfo fields straight away.
     */
    public static void startWithBikeId(Context context, int bikeId) {
        Intent intent = new Intent(context, DevFeatureActivity.class);
        BikeInfoModel bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        intent.putExtra("param", bikeInfo);
        context.startActivity(intent);
    }

    /**
     * Same lookup as startWithBikeId, but the fragment receives the result. On a successful save
     * that result carries the profile data and the edited text fields.
     */
    public static void startForResult(Fragment fragment, int bikeId, int requestCode) {
        FragmentActivity activity = fragment.getActivity();
        Intent intent = new Intent(activity, DevFeatureActivity.class);
        BikeInfoModel bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        intent.putExtra("param", bikeInfo);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Bound to this activity's header in onCreate before the title, back button and save action
     * are set.
     */
    private HeaderBar actionBarHelper = new HeaderBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_feature);
        // Restores the camera URI so a camera result that arrives after recreation can still find
        // the captured image.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("camera_uri");
        }
        // Any value other than TYPE_MOTO (2) keeps the default form. None of the three start
        // helpers above sets this extra.
        type = getIntent().getIntExtra("type", TYPE_DEFAULT);
        bikeInfo = (BikeInfoModel) getIntent().getSerializableExtra("param");
        actionBarHelper.bindActivityHeader(this);
        actionBarHelper.setTitle("车辆详细资料");
        actionBarHelper.setBackButton(this);
        // The header's right-hand "save" text is the only trigger for saveBikeProfile.
        actionBarHelper.setRightText("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBikeProfile();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.pBar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Four-column grid. Position 0 takes all four spans and every other item takes one, so
        // items 1 to 4 share the second row and item 5 starts the third.
        GridLayoutManager lm = new GridLayoutManager(this, 4);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return 4;
                } else {
                    return 1;
                }
            }
        });
        lm.setSmoothScrollbarEnabled(true);
        lm.setAutoMeasureEnabled(true);
        // 让RecyclerView不可上下滑动
        recyclerView.setHasFixedSize(true);
        // Nested scrolling is off so the grid moves with the outer scrolling layout instead of
        // scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(lm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // context is the base activity's field. The adapter also receives the RecyclerView.
        photoAdapter = new FeatureAdapter(context, recyclerView);
        recyclerView.setAdapter(photoAdapter);
        // The drag callback works on photoAdapter. Drags start only from the long-press handler
        // below.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeDragCallback(photoAdapter));
        touchHelper.attachToRecyclerView(recyclerView);
        // Plain item taps do nothing here. Photo taps go through the adapter's own listener, which
        // bindDeviceInfo sets only for masters.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
                // Vibrates for 200 ms as feedback, then hands the pressed holder to the touch
                // helper to begin reordering.
                VibrationHelper.vibrate(DevFeatureActivity.this, 200L);
                touchHelper.startDrag(vh);
            }
        });

        etElseFeature = (EditText) findViewById(R.id.etElseFeature);
        tvDevType = (TextView) findViewById(R.id.tvDevType);
        etDevName = (EditText) findViewById(R.id.etDevName);
        tv_phoneNum = (TextView) findViewById(R.id.tv_phoneNum);
        tv_unbind = (TextView) findViewById(R.id.tv_unbind);
        etDevBrand = (EditText) findViewById(R.id.etDevBrand);
        etDevPlateNumber = (EditText) findViewById(R.id.etDevPlateNumber);
        etMotorNumber = (ClearFoucsEditText) findViewById(R.id.etMotorNumber);
        etFrameNumber = (ClearFoucsEditText) findViewById(R.id.etFrameNumber);

        // Registered for every user. For TYPE_MOTO the button is hidden right after.
        findViewById(R.id.tv_unbind).setOnClickListener(this);
        /**
         * 设置不同的显示form
         */
        if (type == TYPE_MOTO) {
            // The electric-bike form hides unbind and marks the type and brand labels with "*".
            // This matches the extra type and brand checks that saveBikeProfile runs for
            // TYPE_MOTO.
            tv_unbind.setVisibility(View.GONE);
            TextView tvLableDevType = (TextView) findViewById(R.id.lableDevType);
            tvLableDevType.setText(tvLableDevType.getText() + "*");
            TextView tvLableDevBrand = (TextView) findViewById(R.id.lableDevBrand);
            tvLableDevBrand.setText(tvLableDevBrand.getText() + "*");
        }
        // Created before bindDeviceInfo, but first used only in the save callback.
        devFeatureDao = new DevFeatureDao(context);

        // All views are looked up above first, because both this call and bindDeviceInfo
        // dereference them.
        setupEllipsizeWatcher();

        bindDeviceInfo();
    }

    /**
     * Adds a watcher that switches the motor number field between END truncation when empty and no
     * truncation once it has text.
     */
    private void setupEllipsizeWatcher() {
        // 电机号省略号
        etMotorNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. Clearing the field restores END truncation, and typing
                // one character removes it so the full value is shown.
                if (TextUtils.isEmpty(s)) {
                    etMotorNumber.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    etMotorNumber.setEllipsize(null);
                }
            }
        });
    }

    /**
     * Chooses the read-only or editable setup by isMaster, fills the fields known from bikeInfo at
     * once, then loads the rest through getBikeFeature.
     */
    private void bindDeviceInfo() {
        // Non-master branch: shows the limits tip, clears hints and disables every text field,
        // blanks the type text and removes its right drawable by passing 0. The type and phone
        // rows get no click listeners here.
        if (!bikeInfo.isMaster()) {
            showLimitsTip();
            // 访客
            etElseFeature.setHint(null);
            etElseFeature.setEnabled(false);

            etDevName.setHint(null);
            etDevName.setEnabled(false);

            etDevBrand.setHint(null);
            etDevBrand.setEnabled(false);

            etDevPlateNumber.setHint(null);
            etDevPlateNumber.setEnabled(false);

            etMotorNumber.setHint(null);
            etMotorNumber.setEnabled(false);

            etFrameNumber.setHint(null);
            etFrameNumber.setEnabled(false);

            tvDevType.setText(null);
            ViewUtils.setRightDrawable(context, 0, tvDevType);

        } else {
            // Only masters get click handling on the type and phone rows, both routed to onClick.
            findViewById(R.id.layoutDevType).setOnClickListener(this);
            findViewById(R.id.layoutPhoneNum).setOnClickListener(this);
            showBikeFeatureTip();
            // A preset brand (id above 0) is locked. Only a free-text brand is editable, and
            // buildUpdateParams copies the field's text only in that case.
            if (bikeInfo.brand.brand_id > 0) {
                etDevBrand.setEnabled(false);
            } else {
                etDevBrand.setEnabled(true);
            }
            photoAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A view with a non-null tag opens ImageSelectDialog in add mode (index -1).
                    // Any other view opens PhotoEditDialog for the picture at that position, and
                    // the index is kept for loadPhotoFromIntent.
                    if (view.getTag() != null) {
                        pendingPictureIndex = -1;
                        photoDialog = new ImageSelectDialog();
                        photoDialog.showDialog(DevFeatureActivity.this, "照片设置").show();

                    } else {
                        pendingPictureIndex = position;

                        picturePickerDialog = new PhotoEditDialog();
                        picturePickerDialog.show(DevFeatureActivity.this, photoAdapter, position).show();
                    }
                }
            });
        }
        // Integrity, brand, name and phone come from the passed model. Type, plate, features,
        // numbers and photos wait for the server reply below.
        progressBar.setProgress(bikeInfo.feature.integrity);//车辆信息完整度
        etDevBrand.setText(bikeInfo.brand.name);//品牌
        etDevName.setText(bikeInfo.name);//车辆名称
        tv_phoneNum.setText(bikeInfo.getVendorPhone(this));
        // Loading shows in onPrepare and hides in onResult. Fields are filled only when
        // checkSuccess passes and the data parses to a non-null model.
        HttpMethods.getInstance(context).getBikeFeature(bikeInfo.bike_id, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String response) {
                hideLoading2();
                ResultV2 result = new ResultV2(response);
                if (result.checkSuccess(context)) {
                    devFeatureModel = JsonUtils.parseJsonObject(result.getData(), DevFeatureModel.class);
                    if (devFeatureModel != null) {
                        String strDevType = devFeatureModel.getDevType();
                        // Masters see a prompt text when no type is set, and other users see the
                        // bare value. Either text is what buildUpdateParams later converts with
                        // getTypeByTypeName.
                        if (bikeInfo.isMaster()) {
                            tvDevType.setText(strDevType == null ? "请选择车型" : strDevType);
                        } else {
                            tvDevType.setText(strDevType);
                        }
                        etDevPlateNumber.setText(devFeatureModel.plate_number);
                        etElseFeature.setText(devFeatureModel.other_feature);
                        etMotorNumber.setText(devFeatureModel.motor_number);
                        etFrameNumber.setText(devFeatureModel.vin);
                        photoAdapter.setPictures(devFeatureModel.pictures);
                        // Reads the length without a null check, so the parsed model must contain
                        // a pictures array.
                        pictureCount = devFeatureModel.pictures.length;
                    }
                }
            }
        });
    }

    // 设备详细资料初始界面的tip提示
    private void showBikeFeatureTip() {
        // Master tip stays 10000 ms and is drawn inside R.id.layoutContent. The visitor tip below
        // uses the same style for 3000 ms.
        NoticeStyle noticeStyle = new NoticeStyle.TipStyleBuilder().setColor(Color.parseColor("#FF811F")).build();
        NoticeAnimation noticAnimation = new NoticeAnimation.TipDurationBuilder().setDuration(10000).build();
        LoadingDialog.show(this, getString(R.string.prompt_bike_feature), noticeStyle, R.id.layoutContent, noticAnimation);
    }

    // 访问者的tip提示
    private void showLimitsTip() {
        NoticeStyle noticeStyle = new NoticeStyle.TipStyleBuilder().setColor(Color.parseColor("#FF811F")).build();
        NoticeAnimation noticAnimation = new NoticeAnimation.TipDurationBuilder().setDuration(3000).build();
        LoadingDialog.show(this, getString(R.string.prompt_limits_info), noticeStyle, R.id.layoutContent, noticAnimation);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Prefers the live dialog's URI and falls back to the restored one, so the camera URI
        // survives any number of recreations.
        outState.putParcelable("camera_uri", photoDialog != null ? photoDialog.getImageUri() : photoUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels tips still showing for this activity, such as the 10-second master tip, so none
        // outlive it.
        LoadingDialog.cancelAll(DevFeatureActivity.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The list comes from buildDevTypeAdapter, and the chosen text is written into
            // tvDevType. It becomes a numeric type only when the profile is built for saving.
            case R.id.layoutDevType:// 车型
                final ArrayAdapter<String> adapter = buildDevTypeAdapter();
                new CustomDialog.Builder(context).setTitle("车型").setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvDevType.setText(adapter.getItem(which));
                    }
                }).create().show();
                break;


            // For non-masters the phone is only dialed, and only if it is not empty. Masters with
            // no phone go straight to EditPhoneActivity. Otherwise a dialog offers edit, call or
            // cancel.
            case R.id.layoutPhoneNum:// 设备电话
                final String phone = bikeInfo.getVendorPhone(context);
                if (!bikeInfo.isMaster()) {
                    if (!TextUtils.isEmpty(phone)) {
                        AppUtil.dialPhone(context, phone);
                    }
                } else {
                    if (TextUtils.isEmpty(phone)) {
                        Intent intent = new Intent(context, EditPhoneActivity.class);
                        intent.putExtra("param_bike_id", bikeInfo.bike_id);
                        startActivityForResult(intent, REQUEST_EDIT_PHONE);
                    } else {
                        View dlgView = LayoutInflater.from(context).inflate(R.layout.dialog_phone, null);
                        // The dialog is created before its button listeners so each handler can
                        // dismiss it after acting.
                        final Dialog dialog = new CustomDialog.Builder(context).setView(dlgView).create();
                        View btnEdit = dlgView.findViewById(R.id.btnEdit);
                        btnEdit.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, EditPhoneActivity.class);
                                intent.putExtra("param_bike_id", bikeInfo.bike_id);
                                intent.putExtra("param_phone", phone);
                                startActivityForResult(intent, REQUEST_EDIT_PHONE);
                                dialog.dismiss();
                            }
                        });

                        View btnCallPhone = dlgView.findViewById(R.id.btnCallPhone);
                        btnCallPhone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtil.dialPhone(context, phone);
                                dialog.dismiss();
                            }
                        });

                        View btnCancel = dlgView.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
                break;
            case R.id.tv_unbind: // 解绑按钮
                onUnbindClicked();
                break;

            default:
                break;
        }
    }

    private void onUnbindClicked() {
        // A non-null message means the unbind function is turned off, so it is shown as a toast
        // and nothing else happens.
        String unbindAlert = app.getFuncDisabledMessage("mybikes_bikedetail_unbind");
        if (unbindAlert != null) {
            AppUtil.makeGeneralToast(this, unbindAlert);
            return;
        }

        // 直接跳设置车辆主的界面
        if (bikeInfo.isMaster()) {
            // Masters go through the agreement screen. A RESULT_OK reply with REQUEST_UNBIND leads
            // onActivityResult to refreshCoverAndFinish.
            Intent intent = new Intent(context, UnbindAgreementActivity.class);
            intent.putExtra("param_bike_id", bikeInfo.bike_id);
            startActivityForResult(intent, REQUEST_UNBIND);

        } else {
            //车辆使用者解绑
            DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
                // Only the confirm button sends deleteBike. The returned handle is kept in the
                // base class's helper field, and the reply goes to responseCallback.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 移除设备；
                    helper = HttpMethods.getInstance(context).deleteBike(bikeInfo.bike_id, responseCallback);
                }
            };

            DialogInterface.OnClickListener onNegative = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            };
            new CustomDialog.Builder(context).setTitle("删除车辆").setMessage((CharSequence) "删除后将解绑该车辆").setPositiveButton(onPositive).setNegativeButton(onNegative).create().show();
        }
    }

    /**
     * 请求解除绑定；
     */
    private HttpListener responseCallback = new HttpListener() {
        // Shared reply handler for deleteBike. On success it toasts and calls onBackPressed
        // without setting a result.
        @Override
        public void onPrepare() {
            showLoading2();
        }

        @Override
        public void onResult(String response) {
            hideLoading2();
            ResultV2 result = new ResultV2(response);
            if (result.checkSuccess(context)) {
                AppUtil.makeGeneralToast(context,"车辆解绑成功！");
                onBackPressed();
            }
        }
    };

    /**
     * Reloads the bike list after a master unbind and broadcasts "cover_set" only if that
     * succeeds. It hides the loading indicator and finishes either way.
     */
    private void refreshCoverAndFinish() {
        HttpMethods.getInstance(this).getBikeList(new HttpListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onResult(String s) {
                ResultV2 r = new ResultV2(s);
                if (r.isSuccess(DevFeatureActivity.this)) {
                    LocalBroadcast.getInstance().sendWithParam("cover_set", new CoverSetEvent(null, bikeInfo.bike_id));
                }
                hideLoading2();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are handled, so a cancelled picker, editor or agreement leaves
        // the screen unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (REQUEST_PHOTOS == requestCode) {
                // Appends the returned list of image paths to the adapter. This path does not use
                // pendingPictureIndex.
                photoAdapter.addImagePaths(data.getStringArrayListExtra("param"));
            } else if (REQUEST_EDIT_PHONE == requestCode) {
                tv_phoneNum.setText(data.getStringExtra("param_phone"));
                // Reloads the stored model so later getVendorPhone calls return the number just
                // saved.
                bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id);
            } else if (REQUEST_IMAGE_EDIT == requestCode) {
                loadPhotoFromIntent(data);
            } else if (REQUEST_UNBIND == requestCode) {
                refreshCoverAndFinish();
            } else {
                // Album and camera replies both go to startImageEdit, which works out the image
                // URI differently for each.
                switch (requestCode) {
                    case ImageSelectDialog.REQUEST_ALBUM: // 相册
                    case ImageSelectDialog.REQUEST_CAMERA: // 拍照
                        startImageEdit(requestCode, data);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the edited File from "param_img", decodes a downsampled bitmap, and stores its path
     * plus Base64 text. It adds a picture when pendingPictureIndex is -1 and otherwise replaces
     * the one at that index. Any exception leaves the adapter unchanged and shows an error toast.
     */
    private void loadPhotoFromIntent(Intent intent) {
        try {
            File imgFile = (File) intent.getSerializableExtra("param_img");
            Bitmap bmp = BitmapUtil.decodeSampledFile(imgFile.getAbsolutePath(), 1242, 480);
            if (pendingPictureIndex == -1) {
                photoAdapter.addPicture(imgFile.getAbsolutePath(), BitmapUtil.toBase64(bmp));
            } else {
                photoAdapter.replacePicture(pendingPictureIndex, imgFile.getAbsolutePath(), BitmapUtil.toBase64(bmp));
            }
        } catch (Exception e) {
            AppUtil.makeGeneralToast(this, "选择图片出错，请重新选择其他照片！");
            e.printStackTrace();
        }
    }

    /**
     * Copies the form into a new BikeFeatureModel while keeping the old integrity value, and
     * starts params from bikeInfo. A null brand gets a fresh BrandInfoModel. Only a brand with id
     * 0 or less takes the typed name; a preset brand keeps its stored name.
     */
    private UpdateBikeProfileParamsV2 buildUpdateParams() {
        BikeFeatureModel feature = new BikeFeatureModel();
        feature.name = etDevName.getText().toString();// 车辆名称
        feature.type = DevFeatureModel.getTypeByTypeName(tvDevType.getText().toString());// 车型
        feature.plate_number = etDevPlateNumber.getText().toString();// 车牌号
        feature.other_feature = etElseFeature.getText().toString();// 特征
        feature.vin = etFrameNumber.getText().toString();// 车架号
        feature.motor_number = etMotorNumber.getText().toString();// 电机号
        feature.pictures = photoAdapter.getPictures();

        feature.integrity = bikeInfo.feature.integrity;// 车辆信息完整度
        UpdateBikeProfileParamsV2 params = new UpdateBikeProfileParamsV2(bikeInfo);
        params.feature = feature;
        params.name = etDevName.getText().toString();
        if (params.brand == null) {
            params.brand = new BrandInfoModel();
        }
        if (params.brand.brand_id <= 0) {
            //没有预设置品牌数据，使用用户自己输入的品牌。
            params.brand.name = etDevBrand.getText().toString();
        }
        return params;
    }

    /**
     * Checks run in order and stop at the first failure with a toast. For TYPE_MOTO, type 0 wins
     * over an empty name. The limits are brand 30 (free-text only), features 30, motor 40 and
     * frame 20; for example, a 21-character frame number fails last.
     */
    private void saveBikeProfile() {
        UpdateBikeProfileParamsV2 params = buildUpdateParams();
        //电动车检查
        if (type == TYPE_MOTO) {
            if (params.feature.type == 0) {//车型
                AppUtil.makeGeneralToast(this, "请选择车型！");
                return;
            } else if (params.brand.brand_id <= 0 && TextUtils.isEmpty(params.brand.name)) {//品牌
                AppUtil.makeGeneralToast(this, "请输入电动车品牌！");
                return;
            }
        }
        if (TextUtils.isEmpty(params.name)) {
            AppUtil.makeGeneralToast(this, "车辆名称不能为空！");
            return;
        }
        // A preset brand (id above 0) skips the length check because its name was not typed.
        if (params.brand.brand_id <= 0 && params.brand.name != null && params.brand.name.length() > 30) {
            AppUtil.makeGeneralToast(this, "品牌名不能超过30个字符！");
            return;
        }
        if (params.feature.other_feature.length() > 30) {
            AppUtil.makeGeneralToast(this, "特征不能超过30个字符！");
            return;
        }
        if (params.feature.motor_number.length() > 40) {
            AppUtil.makeGeneralToast(this, "电机号不能超过40个字符！");
            return;
        }
        if (params.feature.vin.length() > 20) {
            AppUtil.makeGeneralToast(this, "车架号不能超过20个字符！");
            return;
        }
        // The request is sent only after every check above passes. Loading shows in onPrepare and
        // hides on the reply.
        HttpMethods.getInstance(context).updateBikeProfile(params, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String xmlString) {
                hideLoading2();
                ResultV2 result = new ResultV2(xmlString);
                if (result.checkSuccess(context)) {
                    // Re-reads the stored model after success, so the returned integrity and
                    // pictures come from storage while the text extras come straight from the
                    // views.
                    bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id);
                    UpdateBikeProfileModel data = new UpdateBikeProfileModel();// 车辆资料保存后返回完整度和图片参数
                    data.featureintegrity = bikeInfo.feature.integrity;
                    data.picture = bikeInfo.feature.pictures;
                    Intent intent = new Intent();
                    intent.putExtra("param", data);
                    intent.putExtra("param_brand", etDevBrand.getText().toString());
                    intent.putExtra("param_platenumber", etDevPlateNumber.getText().toString());
                    intent.putExtra("param_labledevtype", tvDevType.getText().toString());
                    intent.putExtra("param_bike_name", etDevName.getText().toString());
                    // 设置保存后的车辆信息更新 回去绑定
                    DevInfoEvent event = new DevInfoEvent(bikeInfo.bike_id);
                    event.setName(bikeInfo.name);
                    LocalBroadcast.getInstance().sendWithParam("action_dev_info", event);
                    // The result is set before finish so the caller receives the profile data and
                    // the edited fields.
                    setResult(Activity.RESULT_OK, intent);
                    AppUtil.makeGeneralToast(context, "保存成功");
                    // Only the cached pictures change. The caught library exception is printed and
                    // does not stop the save flow.
                    try {
                        DevFeatureModel model = devFeatureDao.find(String.valueOf(bikeInfo.bike_id));
                        model.pictures = data.picture;
                        devFeatureDao.save(String.valueOf(bikeInfo.bike_id), model);
                    } catch (com.b.a.d.b e) {
                        e.printStackTrace();
                    }
                    // "cover_set" is broadcast for this bike id before closing, as
                    // refreshCoverAndFinish does after an unbind.
                    LocalBroadcast.getInstance().sendWithParam("cover_set", new CoverSetEvent(null, bikeInfo.bike_id));
                    finish();
                }
            }
        });
    }

    /**
     * Picks the motor-type list or the general type list by bikeInfo.isMotoBike, not by the "type"
     * extra. Both use the same item layout.
     */
    private ArrayAdapter<String> buildDevTypeAdapter() {
        if (!bikeInfo.isMotoBike()) {
            String[] items = getResources().getStringArray(R.array.DevType);
            return new ArrayAdapter<>(context, R.layout.item_text, R.id.tvItem, items);
        } else {
            String[] items = getResources().getStringArray(R.array.MotoTypes);
            return new ArrayAdapter<>(context, R.layout.item_text, R.id.tvItem, items);
        }
    }

    /**
     * -1 表示新增照片，否则为要替换的照片位置
     */
    private int pendingPictureIndex;

    /**
     * Opens ImageEditActivity on the chosen image with 2f as its extra argument. The edited file
     * comes back under REQUEST_IMAGE_EDIT to loadPhotoFromIntent.
     */
    private  void  startImageEdit(int requestCode,Intent data){
        // 拍照或相册选择照片的数据获取不同
        Uri uri = null;
        // Camera and gallery results carry the image differently. For the camera, the URI is taken
        // from photoDialog, which only the add path creates, or after a recreation from the saved
        // state. For the gallery, it comes from the returned Intent.
        if (requestCode == ImageSelectDialog.REQUEST_CAMERA) {
            uri = photoDialog != null ? photoDialog.getImageUri() : photoUri;
        } else {
            // An album reply carries the picked image's URI as the Intent data.
            uri =data.getData();
        }

        startActivityForResult(ImageEditActivity.createIntent(context, uri, 2f), REQUEST_IMAGE_EDIT);
    }
}
