/*
 * Lets the user add a text record with up to three photos to a bike's lost case. Each of the three
 * ImageViews is a photo slot: tapping an empty slot opens ImageSelectDialog, and tapping a filled
 * one clears it. The picked image goes through ImageEditActivity, and loadPhoto decodes the result
 * into the slot whose tap started the flow, storing its Base64 form as the view's tag. submit
 * sends the trimmed text and the filled tags with the bike and lost ids, then finishes with
 * RESULT_OK on success. A counter next to the text field shows the current length against
 * maxLength.
 */
package com.elmetra.qws.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.ImageSelectDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

import java.io.File;

import org.json.JSONArray;

public class AddCustomRecordActivity extends BaseFragmentActivity implements View.OnClickListener {
    public static final int REQUEST_IMAGE_EDIT = 1;
    /**
     * Passed with the current text length to updateLimit for the counter display.
     */
    private final int maxLength = 48;

    private TextView limitView;
    private EditText contentEdit;

    private ImageView photo1View, photo2View, photo3View;
    private ImageSelectDialog photoDialog;
    private Uri cameraUri;

    /**
     * Read from the "param" extra. It supplies bike_id and lost_id for the upload.
     */
    private BikeInfoModel bikeInfo;

    private HeaderBar titleBar = new HeaderBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("camera_uri");
        }
        setContentView(R.layout.activity_add_custom_record);

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);
        titleBar.setRightText("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        limitView = (TextView) findViewById(R.id.tvLimit);
        contentEdit = (EditText) findViewById(R.id.etCustomRecord);
        photo1View = (ImageView) findViewById(R.id.ivCustom1);
        photo2View = (ImageView) findViewById(R.id.ivCustom2);
        photo3View = (ImageView) findViewById(R.id.ivCustom3);

        photo1View.setOnClickListener(this);
        photo2View.setOnClickListener(this);
        photo3View.setOnClickListener(this);

        bikeInfo = (BikeInfoModel) getIntent().getSerializableExtra("param");

        // Shows the counter for an empty field before any typing.
        updateLimit(0);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLimit(s.length());
            }
        });

        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Editor actions that arrive with an Enter key event are consumed; every other
                // action falls through to default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
    }

    private void updateLimit(int length) {
        limitView.setText(String.format("", length, maxLength));
    }

    private void submit() {
        // The text is trimmed first, so whitespace-only input is rejected like empty input.
        String content = contentEdit.getText().toString().trim();
        if (content.isEmpty()) {
            AppUtil.makeGeneralToast(this, "内容不能为空或者都是空格!");
            return;
        }
        // Slots are read in order 1, 2, 3 and empty ones are skipped. If only slot 3 is filled,
        // the array holds a single entry.
        JSONArray jsonArray = new JSONArray();
        if (null != photo1View.getTag())
            jsonArray.put(photo1View.getTag());
        if (null != photo2View.getTag())
            jsonArray.put(photo2View.getTag());
        if (null != photo3View.getTag())
            jsonArray.put(photo3View.getTag());

        HttpMethods.getInstance(context).addFindLostRecord(bikeInfo.bike_id, bikeInfo.lost_id, content, jsonArray, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String data) {
                hideLoading2();

                ResultV2 resultV2 = new ResultV2(data);

                if (resultV2.checkSuccess(context)) {
                    // On a failed check the screen stays open with its input intact.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCustom1:
                pickPhoto((ImageView) v);
                break;
            case R.id.ivCustom2:
                pickPhoto((ImageView) v);
                break;
            case R.id.ivCustom3:
                pickPhoto((ImageView) v);
                break;
        }
    }

    /**
     * The slot that opened the picker. loadPhoto writes the decoded image into it, so it must be
     * set before ImageSelectDialog is shown.
     */
    private ImageView pendingPhotoView;

    private void pickPhoto(ImageView imageView) {
        // A null tag means the slot is empty. A filled slot is reset to the add icon with its tag
        // cleared, so submit skips it.
        if (null == imageView.getTag()) {
            pendingPhotoView = imageView;
            photoDialog = new ImageSelectDialog();
            photoDialog.showDialog(this, "").show();
        } else {
            imageView.setTag(null);
            imageView.setImageResource(R.drawable.ic_pic_add);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target Uri across recreation, as in handlePhotoResult's fallback.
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
        startActivityForResult(ImageEditActivity.createIntent(context, uri), REQUEST_IMAGE_EDIT);
    }


    //加载图片
    private void loadPhoto(final Intent data) {

        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
            @Override
            public void onPermissionsGranted(String[] permissions) {
                try {
                    File imgFile = (File) data.getSerializableExtra("param_img");
                    // The file is decoded at full size without sampling. The same bitmap is shown
                    // in the slot and stored as Base64 in its tag.
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    pendingPhotoView.setImageBitmap(bitmap);
                    pendingPhotoView.setTag(BitmapUtil.toBase64(bitmap));
                } catch (Exception ex) {
                    // On failure the slot keeps its previous image and tag.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and edits leave every slot unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }


        // Album and camera results go on to the editor, and the editor's result is loaded into the
        // pending slot.
        switch (requestCode) {
            case REQUEST_IMAGE_EDIT: {       //编辑图片结束
                loadPhoto(data);
            }
            break;
            case ImageSelectDialog.REQUEST_ALBUM:
            case ImageSelectDialog.REQUEST_CAMERA:
                handlePhotoResult(requestCode, data);
                break;
        }
    }

}
