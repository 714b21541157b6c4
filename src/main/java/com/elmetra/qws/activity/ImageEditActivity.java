/*
 * Lets the user crop one image and returns the crop as a file. The static createIntent methods put
 * the crop ratio and output size into extras; the image comes either as intent data or, with a
 * type extra, from the camera photo that CameraPermission holds. onCreate reads those extras and
 * decodes a bitmap bounded by the screen size into the CropView. Any load failure is kept in
 * errorMessage. When the confirm button is tapped, saveCrop checks errorMessage before it crops
 * and writes the file, then finishes with RESULT_OK.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elmetra.qws.contacts.CameraPermission;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.CacheFileUtil;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.IoUtils;
import com.elmetra.submarine.R;
import com.lyft.android.scissors.CropView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implements OnClickListener so that both header buttons are routed through the single onClick
 * switch.
 */
public class ImageEditActivity extends BaseFragmentActivity implements View.OnClickListener{
    public static final String TAG = "ImageEditActivity";

    private Uri imageUri;
    private TextView leftButton;
    private TextView rightButton;
    private CropView cropView;

    /** 输出的图片宽 */
    private int calculateWidth;
    /** 输出的图片高 */
    private int calculateHeight;
    /** 裁剪区域比例 */
    private float cropRatio;
    /** 初始化隐患错误 **/
    private String errorMessage = null;
    /**
     * The default of -1 means the image is decoded from the intent's Uri. The no-Uri createIntent
     * sets 1, and any value other than -1 makes onCreate read the camera photo from
     * CameraPermission instead.
     */
    private int type = -1;

    /**
     * Defaults to a square viewport (ratio 1) and a 480 by 480 output size.
     */
    public static Intent createIntent(Context context, Uri imageUri) {
        return createIntent(context, imageUri, 1f, 480, 480);
    }

    public static Intent createIntent(Context context, Uri imageUri, float cropRatio) {
        return createIntent(context, imageUri, cropRatio, 480, 480);
    }

    /**
     * Sets no data Uri, so it writes the "type" extra to point onCreate at the camera photo.
     */
    public static Intent createIntent(Context context) {
        return createIntent(context, 1f, 480, 480);
    }

    public static Intent createIntent(Context context, float cropRatio, int calculateWidth, int calculateHeight) {
        Intent intent = new Intent();
        intent.setClass(context, ImageEditActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("Crop_Ratio", cropRatio);
        intent.putExtra("Calculate_Width", calculateWidth);
        intent.putExtra("Calculate_Height", calculateHeight);
        return intent;
    }

    /**
     * Writes no "type" extra, so onCreate falls back to -1 and decodes the Uri passed as data.
     */
    public static Intent createIntent(Context context, Uri imageUri, float cropRatio, int calculateWidth, int calculateHeight) {
        Intent intent = new Intent();
        intent.setClass(context, ImageEditActivity.class);
        intent.setData(imageUri);
        intent.putExtra("Crop_Ratio", cropRatio);
        intent.putExtra("Calculate_Width", calculateWidth);
        intent.putExtra("Calculate_Height", calculateHeight);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_edit);

        imageUri = getIntent().getData();
        // These fallback values match the createIntent defaults, so a bare intent still yields a
        // square 480 by 480 setup.
        cropRatio = getIntent().getFloatExtra("Crop_Ratio", 1f);
        calculateWidth = getIntent().getIntExtra("Calculate_Width", 480);
        calculateHeight = getIntent().getIntExtra("Calculate_Height", 480);
        type = getIntent().getIntExtra("type",-1);

        HeaderBar.applyStatusBarPadding(context, findViewById(R.id.rootView));
        leftButton = (TextView) findViewById(R.id.btnLeft);
        rightButton = (TextView) findViewById(R.id.btnRight);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        cropView = (CropView) findViewById(R.id.crop_view);
        //将布局传过来的比例传给剪切框
        cropView.setViewportRatio(cropRatio);

        try {
            //根据屏幕大小 sample加载图片 避免oom
            DensityUtil instance = DensityUtil.getInstance(context);
            int width = instance.getScreenWidth();
            int height = instance.getScreenHeight();
            Bitmap bitmap = null;
            // The screen width and height are passed as the decode bounds, so the bitmap is
            // sampled to roughly screen size rather than full resolution.
            if(type == -1){
                bitmap = BitmapUtil.decodeSampledUri(getContentResolver(), imageUri, width, height);
            }else {
                try {
                    // The stream opened on photoUri is passed to readStream before decodeBitmap
                    // reads photoPath. A missing file is only logged here, so decoding is still
                    // attempted.
                    CameraPermission.getInstance("").readStream(getContentResolver().openInputStream(CameraPermission.photoUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                bitmap = CameraPermission.getInstance("").decodeBitmap(CameraPermission.photoPath);
            }
            if (bitmap != null) {
                cropView.setImageBitmap(bitmap);
            } else {
                // Turns a null bitmap into an exception, so the catch below records errorMessage
                // for both failure kinds.
                throw new IOException();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A non-null errorMessage is what saveCrop checks. After a failed load, the confirm
            // button repeats this toast instead of cropping an empty view.
            errorMessage = "选择图片出错，请检查应用\"存储空间\"权限后重试！";
            AppUtil.makeGeneralToast(this, errorMessage);
        }

    }

    @Override
    public void onClick(View v) {
        // btnLeft finishes without calling setResult, so the caller gets the activity's default
        // cancelled result.
        switch (v.getId()) {
            case R.id.btnLeft:
                finish();
                break;
            case R.id.btnRight:
                saveCrop();
                break;
        }
    }

    /** 保存 */
    private void saveCrop() {
        if(errorMessage != null) {
            AppUtil.makeGeneralToast(this, errorMessage);
            return;
        }

        // Takes the bitmap under the current crop viewport.
        Bitmap bitmap = cropView.crop();

        File file = CacheFileUtil.getCropFile(context);
        try {
            // Creates missing parent directories first, because createNewFile fails with an
            // IOException when the parent directory does not exist.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // The boolean result is ignored, so an existing file at the crop path is simply
            // reused.
            file.createNewFile();
            IoUtils.saveBitmap(bitmap, file);
        } catch (IOException e) {
            // On a write failure it shows a toast and returns without a result, leaving the
            // activity open.
            AppUtil.makeGeneralToast(this, "");
            return;
        }

        Intent data = new Intent();
        // File is Serializable, so the caller reads it back under "param_img" with
        // getSerializableExtra.
        data.putExtra("param_img", file);
        setResult(RESULT_OK, data);
        finish();
    }
}
