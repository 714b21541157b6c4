/*
 * Collects a bike's details and feature photos, then registers the bike with the server. Feature
 * photos sit in a grid adapter, and each photo goes through three steps: ImageSelectDialog picks
 * an album or camera image, handlePhotoResult opens ImageEditActivity, and loadPhoto decodes the
 * edited file into the adapter. selectedPosition is set when a grid item is tapped and read later
 * in loadPhoto, so it decides whether the photo is appended or replaces an existing one. submit
 * builds a feature model and a brand model from the fields, requires a name, and calls saveBike,
 * which adds the bike and then reloads the bike list before finishing.
 */
package com.elmetra.qws.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter.FeatureAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.event.BikeUnbindEvent;
import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.model.bike.AddBikeModel;
import com.elmetra.qws.model.bike.BikeFeatureModel;
import com.elmetra.qws.model.bike.BrandInfoModel;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.params.BikeInfoParams;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.ImageSelectDialog;
import com.elmetra.qws.ui.PhotoEditDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.view.list.RecyclerItemClickListener;
import com.elmetra.qws.view.list.SwipeDragCallback;
import com.elmetra.submarine.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 添加车辆
 */
public class AddBikeFeatureActivity extends BaseFragmentActivity implements View.OnClickListener {
    private HeaderBar titleBar = new HeaderBar();

    /**
     * Read from the "param" extra in onCreate. It prefills the name field and is sent as the
     * device token in saveBike.
     */
    private String bikeId;

    private RecyclerView featureList;
    private FeatureAdapter adapter;

    private EditText otherFeatureEdit;
    private TextView devTypeView;
    private TextView phoneView;
    private EditText frameNumberEdit;
    private EditText motorNumberEdit;
    private EditText brandEdit;
    private EditText plateNumberEdit;
    private EditText nameEdit;

    public static final int REQUEST_PHONE = 1;
    public static final int REQUEST_FEATURE_LIST = 2;
    public static final int REQUEST_IMAGE_EDIT = 6;


    private PhotoEditDialog featureEditDialog;
    private ImageSelectDialog photoDialog;
    /**
     * Camera target Uri restored from saved state. It is used only when photoDialog is null, as
     * happens after the activity is recreated.
     */
    private Uri cameraUri;

    /**
     * Set to -1 when the add tile is tapped, so the next edited photo is appended; otherwise it
     * holds the tapped index so loadPhoto replaces that picture.
     */
    private int selectedPosition;

    /**
     * The caller's string travels under "param", which onCreate reads into bikeId.
     */
    public static void launch(Activity activity, String title, int requestCode) {
        Intent intent = new Intent(activity, AddBikeFeatureActivity.class);
        intent.putExtra("param", title);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("camera_uri");
        }
        setContentView(R.layout.activity_add_bike_feature);

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);
        titleBar.setRightText("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        bikeId = getIntent().getStringExtra("param");
        featureList = (RecyclerView) this.findViewById(R.id.recyclerView);

        // Four columns. The span lookup gives position 0 all four spans, so it fills its own row
        // and later items sit four to a row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                //第一个条目占4个位置
                if (position == 0)
                    return 4;
                return 1;
            }
        });

        gridLayoutManager.setSmoothScrollbarEnabled(true);
        gridLayoutManager.setAutoMeasureEnabled(true);
        featureList.setHasFixedSize(true);
        featureList.setNestedScrollingEnabled(false);
        featureList.setLayoutManager(gridLayoutManager);
        featureList.setItemAnimator(new DefaultItemAnimator());

        adapter = new FeatureAdapter(context, featureList);


        featureList.setAdapter(adapter);

        // Reordering goes through SwipeDragCallback, but a drag only starts from the long-press
        // handler below.
        final ItemTouchHelper.Callback callback = new SwipeDragCallback(adapter);
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(featureList);
        featureList.addOnItemTouchListener(new RecyclerItemClickListener(featureList) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
                //最后一个条目不可拖动
                if (vh.getLayoutPosition() != adapter.getItems().size()) {
                    itemTouchHelper.startDrag(vh);
                }
            }
        });

        otherFeatureEdit = (EditText) findViewById(R.id.etElseFeature);
        devTypeView = (TextView) findViewById(R.id.tvDevType);
        nameEdit = (EditText) findViewById(R.id.etDevName);
        brandEdit = (EditText) findViewById(R.id.etDevBrand);

        phoneView = (TextView) findViewById(R.id.tv_phoneNum);

        plateNumberEdit = (EditText) findViewById(R.id.etDevPlateNumber);
        motorNumberEdit = (EditText) findViewById(R.id.etMotorNumber);
        frameNumberEdit = (EditText) findViewById(R.id.etFrameNumber);

        findViewById(R.id.layoutDevType).setOnClickListener(this);
        findViewById(R.id.layoutPhoneNum).setOnClickListener(this);

        // One Intent is shared by the watcher, so each edit overwrites "param" and sets RESULT_OK
        // again. The caller gets the latest name even if the user leaves without submitting.
        final Intent intent = new Intent();
        nameEdit.setText(bikeId);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                intent.putExtra("param", null == s ? "" : s.toString());
                setResult(Activity.RESULT_OK, intent);
            }
        });


        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tagged view marks the add tile. It opens the source picker instead of the edit
                // dialog.
                if (view.getTag() != null) {  //添加按钮不需要弹框编辑
                    selectedPosition = -1;
                    photoDialog = new ImageSelectDialog();
                    photoDialog.showDialog(AddBikeFeatureActivity.this, "").show();
                } else {
                    selectedPosition = i;
                    featureEditDialog = new PhotoEditDialog();
                    // PhotoEditDialog gets the adapter and index, so it can act on that picture
                    // directly.
                    featureEditDialog.show(AddBikeFeatureActivity.this, adapter, i).show();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutDevType:
                // The list comes from R.array.DevTypes. The chosen string is shown in devTypeView
                // and later mapped to a type code in buildFeatureModel.
                final ArrayAdapter<String> devTypeAdapter = createDevTypeAdapter();
                new CustomDialog.Builder(context).
                        setTitle("").
                        setAdapter(devTypeAdapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                devTypeView.setText(devTypeAdapter.getItem(which));
                            }
                        }
                ).create().show();
                break;
            case R.id.layoutPhoneNum:
                Intent intent = new Intent(context, EditPhoneActivity.class);
                // The current number is passed in. EditPhoteActivity returns the edited one under
                // "param_phone", which the REQUEST_PHONE branch writes back.
                intent.putExtra("type", 1);
                intent.putExtra("param_phone", phoneView.getText());
                startActivityForResult(intent, REQUEST_PHONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child activity leaves the grid, the fields and the phone unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_FEATURE_LIST: {
                // Replaces the adapter's picture paths with the returned list as a whole.
                ArrayList<String> pictures = data.getStringArrayListExtra("param");
                adapter.setPicturePaths(pictures);
            }
            break;
            case REQUEST_IMAGE_EDIT: {       //编辑图片结束
                loadPhoto(data);
            }
            break;
            case REQUEST_PHONE: {
                String phone = data.getStringExtra("param_phone");
                phoneView.setText(phone);
            }
            break;
            // Album and camera results share one handler, which differs only in where the Uri
            // comes from.
            case ImageSelectDialog.REQUEST_ALBUM:
            case ImageSelectDialog.REQUEST_CAMERA:
                handlePhotoResult(requestCode, data);
                break;
        }
    }

    //加载图片
    private void loadPhoto(final Intent data) {

        // Storage permission is requested before the edited image file is read.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
            @Override
            public void onPermissionsGranted(String[] permissions) {
                try {
                    // ImageEditActivity returns the edited image as a File under "param_img".
                    File imgFile = (File) data.getSerializableExtra("param_img");

                    // The image is decoded with sampling bounded by 1242×480. The adapter keeps
                    // both the file path and a Base64 copy of this bitmap.
                    Bitmap bitmap = BitmapUtil.decodeSampledFile(imgFile.getAbsolutePath(), 1242, 480);

                    if (selectedPosition == -1)
                        adapter.addPicture(imgFile.getAbsolutePath(), BitmapUtil.toBase64(bitmap));
                    else
                        adapter.replacePicture(selectedPosition, imgFile.getAbsolutePath(), BitmapUtil.toBase64(bitmap));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppUtil.makeGeneralToast(context, "");
                    ex.printStackTrace();
                }
            }

            @Override
            public void onPermissionsDenied(String[] permissions) {
                // If access is denied, the photo is dropped and a dialog offers to open the app
                // settings.
                new CustomDialog.Builder(context).
                        setTitle("").
                        setMessage("我们需要获得\"存储空间\"权限才能为您提供服务").
                        setPositiveButton(R.string.btn_to_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtil.openAppSettings(context);
                            }
                        }).create().show();

            }
        });
    }

    private BikeFeatureModel buildFeatureModel() {
        BikeFeatureModel params = new BikeFeatureModel();
        params.pictures = adapter.getPictures();

        // The type is set only when the shown text differs from the view's tag; otherwise
        // params.type keeps the model's default.
        if (!devTypeView.getTag().toString().equals(devTypeView.getText().toString()))
            params.type = DevFeatureModel.getTypeByTypeName(devTypeView.getText().toString());
        params.name = nameEdit.getText().toString();
        params.plate_number = plateNumberEdit.getText().toString();
        params.other_feature = otherFeatureEdit.getText().toString();
        params.motor_number = motorNumberEdit.getText().toString();
        // The frame-number field feeds the vin field.
        params.vin = frameNumberEdit.getText().toString();
        return params;
    }

    private BrandInfoModel buildBrandModel() {
        BrandInfoModel params = new BrandInfoModel();
        params.name = brandEdit.getText().toString();
        params.service_num = phoneView.getText().toString();
        return params;
    }


    private void submit() {
        //上传车辆信息
        BikeFeatureModel params = buildFeatureModel();
        BrandInfoModel brandInfoModel = buildBrandModel();

        // The name is the only field checked. When it is empty, no request is sent.
        if (TextUtils.isEmpty(params.name)) {
            AppUtil.makeGeneralToast(this, "");
            return;
        }

        // bikeId is sent as the device token.
        saveBike(bikeId, params, brandInfoModel);
    }

    /**
     * 保存车辆
     */
    private void saveBike(String deviceToken, final BikeFeatureModel params, BrandInfoModel brandInfoModel) {
        // Saving takes two calls in sequence, and the loading indicator stays up across both. If
        // the add fails, it is hidden and the screen stays open. If the add succeeds, the bike
        // list is fetched and the activity finishes whatever that fetch returns.
        final HttpMethods httpAPI = HttpMethods.getInstance(context);
        BikeInfoParams infoParams = new BikeInfoParams(deviceToken, params, brandInfoModel);
        httpAPI.addBikeWithParams(infoParams, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String data) {
                ResultV2 resultV2 = new ResultV2(data);
                if (resultV2.checkSuccess(context)) {
                    // Parsed before the list request so the new bike_id is available in the nested
                    // callback.
                    final AddBikeModel model = JsonUtils.parseJsonObject(resultV2.getData(), AddBikeModel.class);

                    HttpMethods.getInstance(context).getBikeList(new HttpListener() {
                        @Override
                        public void onPrepare() {

                        }

                        @Override
                        public void onResult(String data) {
                            hideLoading2();

                            if (new ResultV2(data).checkSuccess(context)) {
                                AppUtil.makeGeneralToast(context, "添加车辆成功");
                                // Sends a BikeUnbindEvent with 1 and the new bike id on
                                // "action_bike_un_bind".
                                LocalBroadcast.getInstance().sendWithParam("action_bike_un_bind", new BikeUnbindEvent(1, model.bike_info.bike_id));
                                setResult(Activity.RESULT_OK);
                            } else {
                                AppUtil.makeGeneralToast(context, "添加车辆成功，刷新本地数据失败，请重新打开骑卫士！");
                            }
                            // The activity finishes even when the list refresh fails. Only the
                            // success path sets RESULT_OK here.
                            finish();
                        }

                    });
                } else {
                    hideLoading2();
                }
            }
        });
    }

    private ArrayAdapter<String> createDevTypeAdapter() {
        Resources res = getResources();
        String[] array = res.getStringArray(R.array.DevTypes);
        // Each type string is rendered into tvItem of item_text.
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(context, R.layout.item_text, R.id.tvItem, array);
        return mAdapter;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the Uri the dialog prepared, or the previously restored one, so a camera result
        // can still be resolved after the activity is recreated.
        outState.putParcelable("camera_uri", photoDialog != null ? photoDialog.getImageUri() : cameraUri);
    }

    //编辑所选图片
    private void handlePhotoResult(int requestCode, Intent data) {
        Uri uri;
        if (requestCode == ImageSelectDialog.REQUEST_CAMERA) {
            // A camera result takes the Uri from the dialog or the restored state; an album result
            // takes it from the returned data.
            uri = photoDialog != null ? photoDialog.getImageUri() : cameraUri;
        } else {
            uri = data.getData();
        }
        // The edit result comes back as REQUEST_IMAGE_EDIT and is handed to loadPhoto.
        startActivityForResult(ImageEditActivity.createIntent(context, uri, 2.0F), REQUEST_IMAGE_EDIT);
    }

}
