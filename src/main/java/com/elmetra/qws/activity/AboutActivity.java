package com.elmetra.qws.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.DeviceUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.StorageUtils;
import com.elmetra.submarine.R;

import java.io.File;
import java.io.IOException;

public class AboutActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TextView copyrightText;
    private TextView versionText;

    private HeaderBar titleBar = new HeaderBar();

    /**
     * Tap counter for the version label; resetClickRunnable sets it back to 0 500 ms after the
     * latest tap.
     */
    int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        titleBar.bindActivityHeader(this);
        titleBar.setTitleRes(R.string.title_about);
        titleBar.setBackButton(this);

        copyrightText = (TextView) findViewById(R.id.tvCopyright);
        versionText = (TextView) findViewById(R.id.tvAppVerName);

        findViewById(R.id.btnWeiBo).setOnClickListener(this);
        findViewById(R.id.btnWx).setOnClickListener(this);
        findViewById(R.id.btnQwsWeb).setOnClickListener(this);
        findViewById(R.id.btnPhoneService).setOnClickListener(this);
        findViewById(R.id.btnWxService).setOnClickListener(this);
        findViewById(R.id.btnVipQQ).setOnClickListener(this);

        copyrightText.setText(AppUtil.getCopyright());
        View appVer = findViewById(R.id.tvAppVerName);
        appVer.setOnClickListener(this);
        // The stored environment flag is passed straight through, so true renders the plain
        // version label and false adds the extra suffix.
        updateVersionText(BaseInfoStorage.getInstance().getEnvironment());
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * Called at startup and after each toggle, so the label follows the flag most recently written
     * by toggleDevMode.
     */
    public void updateVersionText(boolean isReleaseVersion) {
        if (isReleaseVersion) {
            versionText.setText(String.format("版本  %s", AppUtil.getVersionName(context)));
        } else {
            versionText.setText(String.format("版本  %s  公测模式", AppUtil.getVersionName(context)));
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View arg0) {
        int id = arg0.getId();
        if (id == R.id.btnWeiBo) {
            AppUtil.openUrl(context, context.getString(R.string.url_qws_weibo));
        } else if (id == R.id.btnQwsWeb) {
            AppUtil.openUrl(context, context.getString(R.string.url_qws_web));
        } else if (id == R.id.btnPhoneService) {
            AppUtil.dialPhone(context, context.getString(R.string.phone_service));
        } else if (id == R.id.btnVipQQ) {
            // From Honeycomb on the android.content clipboard with a ClipData is used; older
            // releases fall back to the android.text ClipboardManager and its plain setText.
            if (DeviceUtils.hasHoneycomb()) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("qq", context.getString(R.string.lable_vip_qq));
                clipboard.setPrimaryClip(clip);
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(context.getString(R.string.lable_vip_qq));
            }
            AppUtil.makeGeneralToast(this, "QQ群已复制");
        } else if (id == R.id.btnWx) {
            showWechatQrDialog();
        } else if (id == R.id.btnWxService) {
            // Copies whatever text the on-screen tvWxService view currently shows, not a resource
            // string.
            TextView tvWxService = (TextView) findViewById(R.id.tvWxService);
            if (DeviceUtils.hasHoneycomb()) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("wxserver", tvWxService.getText());
                clipboard.setPrimaryClip(clip);
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(tvWxService.getText());
            }
            AppUtil.makeGeneralToast(this, "客服微信号已复制");
        } else if (id == R.id.tvAppVerName) {
            toggleDevMode();
        }
    }

    // 连续点击版本号三次切换开发环境
    private void toggleDevMode() {
        // Each tap cancels and re-posts the reset, so taps must come within 500 ms of each other.
        // For example, taps at 0, 300 and 700 ms reach 3 and toggle, while any gap over 500 ms
        // drops the count back to 0. A fourth quick tap makes the count 4 and does nothing.
        clickCount++;
        app.getHandler().removeCallbacks(resetClickRunnable);
        app.getHandler().postDelayed(resetClickRunnable, 500);
        if (clickCount != 3) {
            return;
        }
        // The flag is read once, and its negation is written to both the stored info and the
        // server config so the two stay in step.
        final boolean inDev = BaseInfoStorage.getInstance().getEnvironment();
        BaseInfoStorage.getInstance().setEnvironment(!inDev);
        app.getServerConfig().setEnvironment(context, !inDev);

        String msg = inDev ? "已进入开发环境" : "已关闭开发环境";
        AppUtil.makeGeneralToast(context, msg);

        updateVersionText(!inDev);
    }

    /**
     * Posted on the app handler; it runs only if no later tap removes it first.
     */
    private Runnable resetClickRunnable = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    private void showWechatQrDialog() {
        View wechatView = LayoutInflater.from(context).inflate(R.layout.dialog_wechatno, null);
        // The long-press listener is attached before the dialog is shown; returning true consumes
        // the press so no click follows.
        wechatView.findViewById(R.id.ivWechatno).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                new CustomDialog.Builder(context).setTitle("保存二维码").setMessage("保存微信公众号至本地")
                        .setNegativeButton(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setPositiveButton("保存", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Falls back to the app cache directory when external storage is
                                // not mounted.
                                boolean externalStorageMounted = StorageUtils.isExternalStorageMounted();
                                File picDir = externalStorageMounted ? new File(StorageUtils.getExternalStoragePath()) : context
                                        .getCacheDir();
                                if (!picDir.exists()) {
                                    picDir.mkdirs();
                                }
                                File pic = new File(picDir, "安途微信公众号二维码.jpg");
                                // Any earlier file of the same name is removed first, so each save
                                // replaces the previous copy.
                                if (pic.exists()) {
                                    pic.delete();
                                }
                                try {
                                    pic.createNewFile();
                                    // Decodes the bundled drawable and rewrites it as JPEG. Only
                                    // an IOException is caught: it shows the failure toast and
                                    // returns before the success toast.
                                    Bitmap pngbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_wechatno);
                                    BitmapUtil.saveAsJpeg(pic, pngbitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    AppUtil.makeGeneralToast(context, "微信公众号二维码图片保存失败！");
                                    return;
                                }
                                AppUtil.makeGeneralToast(context, "保存成功！");
                            }
                        }).create().show();
                return true;
            }
        });

        // The outer dialog has no buttons; it only shows the inflated image view over a
        // transparent background.
        new CustomDialog.Builder(context).setView(wechatView).setTransparentBackground().create().show();
    }

}
