/*
 * Lets the user bind and unbind Sina, QQ and Weixin accounts through three switches. On creation
 * it loads the current bindings from the server into partnerModel and sets the switches without
 * firing their listener. A toggle first puts the switch back, then either authorises through the
 * Umeng login and binds the account on the server, or unbinds it using the stored account id. The
 * switches change only after the server confirms, and every successful change sets RESULT_OK so
 * the calling screen can see that something changed.
 */
package com.elmetra.qws.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.login.PartnerModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.ShareHelper;
import com.elmetra.qws.view.ksw.SwitchButton;
import com.elmetra.submarine.R;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

/**
 * 第三方账号绑定解绑的界面
 */
public class ThirdLoginActivity extends BaseFragmentActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Created in onCreate; onActivityResult forwards every result to it so the third-party
     * authorisation can return its outcome.
     */
    private UMShareAPI shareApi = null;//友盟登录组件
    private HeaderBar toolbarHelper = new HeaderBar();
    private ShareHelper loginHelper = new ShareHelper();
    private SwitchButton sinaSwitch;
    private SwitchButton qqSwitch;
    private SwitchButton weixinSwitch;
    private TextView sinaText;
    private TextView qqText;
    private TextView weixinText;
    //已绑定的第三方账户信息
    private PartnerModel partnerModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_login);

        shareApi = UMShareAPI.get(getApplicationContext());

        toolbarHelper.bindActivityHeader(this);
        toolbarHelper.setTitle("");
        toolbarHelper.setBackButton(this);

        //初始化控件
        sinaText = (TextView) findViewById(R.id.tvSina);
        qqText = (TextView) findViewById(R.id.tvQQ);
        weixinText = (TextView) findViewById(R.id.tvWeixin);

        sinaSwitch = (SwitchButton) findViewById(R.id.sboxSina);
        qqSwitch = (SwitchButton) findViewById(R.id.sboxQQ);
        weixinSwitch = (SwitchButton) findViewById(R.id.sboxWeixin);

        sinaSwitch.setOnCheckedChangeListener(this);
        qqSwitch.setOnCheckedChangeListener(this);
        weixinSwitch.setOnCheckedChangeListener(this);

        // Trial users, and users for whom the profile_otheraccount function returns a disabled
        // message, cannot toggle the QQ and Sina switches; the Weixin switch is not disabled by
        // this check.
        if (UserInfoStorage.getInstance().getUserInfo().isAppPrototype() || app.getFuncDisabledMessage("profile_otheraccount") != null) {
            //试用用户 或 绑定过其他用户的绑定第三方账号，始终禁止绑定
            qqSwitch.setEnabled(false);
            sinaSwitch.setEnabled(false);
        }

        // The switch for the account type used for the current login is disabled and its label
        // marked as online, so that account cannot be toggled from here.
        String loginType = UserInfoStorage.getInstance().getLoginType();
        if (loginType != null) {
            if ("qq".equals(loginType)) {
                qqSwitch.setEnabled(false);
                qqText.setText(qqText.getText() + " （当前在线）");
            } else if ("".equals(loginType)) {
                weixinSwitch.setEnabled(false);
                weixinText.setText(weixinText.getText() + " （当前在线）");
            } else if ("sina".equals(loginType)) {
                sinaSwitch.setEnabled(false);
                sinaText.setText(sinaText.getText() + " （当前在线）");
            }
        }

        loginHelper.init(this);

        loadPartnerInfo();
    }

    /**
     * 发起接口请求，获取已绑定的第三方账号信息
     */
    private void loadPartnerInfo() {
        // On success the switches are set silently, so showing the server's state does not start a
        // bind or unbind; on failure partnerModel and the switches keep their previous values.
        helper = HttpMethods.getInstance(context).getPartnerRelation(new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String json) {
                hideLoading2();
                ResultV2 result = new ResultV2(json);
                if (result.checkSuccess(context)) {
                    //解析绑定结果并进行界面的显示
                    partnerModel = JsonUtils.parseJsonObject(result.getData(), PartnerModel.class);
                    //根据绑定结果修改switch开关的状态
                    setSwitchSilently(sinaSwitch, partnerModel.hasBind("sina"));
                    setSwitchSilently(qqSwitch, partnerModel.hasBind("qq"));
                    setSwitchSilently(weixinSwitch, partnerModel.hasBind(""));
                }
            }
        });
    }

    /**
     * 进行第三方账号的授权
     *
     * @param type 第三方账户对应的约定类型
     */
    private void authorize(final String type) {
        // Maps the agreed type string to the Umeng platform; any other type returns without
        // starting an authorisation.
        SHARE_MEDIA loginType;
        if (type.equals("qq")) {
            loginType = SHARE_MEDIA.QQ;
        } else if (type.equals("")) {
            loginType = SHARE_MEDIA.WEIXIN;
        } else if (type.equals("sina")) {
            loginType = SHARE_MEDIA.SINA;
        } else {
            return;
        }
        //第三方登录授权
        loginHelper.login(shareApi, loginType, new ShareHelper.LoginCallback() {
            @Override
            public void onStart() {
                showLoading2();
            }

            @Override
            public void onFinish() {
                hideLoading2();
            }

            @Override
            public void onResult(int errorCode, String errorMessage, SHARE_MEDIA loginType, String nickname, String oid) {
                hideLoading2();
                // An errorCode of 200 is treated as success, and only then is the obtained
                // nickname and oid sent to the server for binding.
                if (errorCode == 200) {
                    //授权成功时发起接口请求绑定授权的第三方账户信息
                    bindAccount(type, nickname, oid);
                } else {
                    //授权失败时弹出失败的提示信息
                    AppUtil.makeGeneralToast(context, errorMessage);
                }
            }
        });
    }

    /**
     * After a successful bind the switch is not set directly; loadPartnerInfo reloads the bindings
     * and turns the switch on from the server's answer.
     */
    private void bindAccount(String type, String nickname, String oid) {
        HttpMethods.getInstance(context).bindPartnerRelation(type, nickname, oid, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String json) {
                hideLoading2();
                ResultV2 result = new ResultV2(json);
                if (result.checkSuccess(context)) {
                    //绑定成功时设置返回状态为成功
                    setResult(RESULT_OK);
                    //绑定成功后重新加载第三方绑定的信息
                    loadPartnerInfo();
                }
            }
        });
    }

    /**
     * 解除当前绑定的第三方账号信息
     *
     * @param switchButton 第三方账号的按键
     * @param type         第三方账号对应的约定类型
     */
    private void unbindAccount(final SwitchButton switchButton, final String type) {
        // Unbinding needs the account id from the last loaded bindings; without bindings or
        // without an id for this type it only shows a toast, and the switch keeps the state
        // restored in onCheckedChanged.
        if (partnerModel == null) {
            AppUtil.makeGeneralToast(this, "解除第三方账户关系失败，请重试！");
            return;
        }

        String oid = partnerModel.getPartnerAccount(type);
        if (oid == null) {
            AppUtil.makeGeneralToast(this, "解除第三方账户关系失败，请重试！");
            return;
        }

        //发起接口请求解除第三方账户的绑定关系
        HttpMethods.getInstance(context).unbindPartnerRelation(type, oid, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String json) {
                hideLoading2();
                ResultV2 result = new ResultV2(json);
                if (result.checkSuccess(context)) {
                    //绑定解除成功时修改返回状态为生效
                    setResult(RESULT_OK);
                    //绑定解除成功后修改对应第三方账号的switch控件为关闭状态
                    setSwitchSilently(switchButton, false);
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Results with request code 1 reload the bindings, while shareApi still receives every
            // result, whatever its code.
            if (requestCode == 1) {
                loadPartnerInfo();
            }
        }
        shareApi.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置switch控件的状态，不触发状态变化的侦听
     *
     * @param switchButton switch控件
     * @param on           switch控件的状态
     */
    private void setSwitchSilently(SwitchButton switchButton, boolean on) {
        // The listener is detached around setChecked so that a programmatic change does not call
        // onCheckedChanged again and start a bind or unbind.
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(on);
        switchButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //先恢复点击前的状态，绑定或解绑成功后再更新开关
        setSwitchSilently((SwitchButton) buttonView, !isChecked);

        if (buttonView == sinaSwitch) {
            if (!isChecked) {
                //解除绑定新浪微博账号
                unbindAccount(sinaSwitch, "sina");
            } else {
                authorize("sina");//授权
            }
        } else if (buttonView == qqSwitch) {
            if (!isChecked) {
                unbindAccount(qqSwitch, "qq");//解除绑定qq账号
            } else {
                authorize("qq");//授权qq账号
            }
        } else if (buttonView == weixinSwitch) {
            if (!isChecked) {
                // If any bike has Weixin notifications, unbinding asks for confirmation first; the
                // negative button does nothing, so the switch stays on.
                if (hasWeixinNotify()) {
                    // 有设备开通了微信报警服务。提示用户解绑后将无法收到微信报警
                    new CustomDialog.Builder(context)
                            .setTitle("")
                            .setMessage("您已开通微信报警服务，如果解绑微信账号，将无法收到微信报警")
                            .setNegativeButton("", null)
                            .setPositiveButton("", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //解除绑定微信账号
                                    unbindAccount(weixinSwitch, "");
                                }
                            })
                            .create()
                            .show();
                } else {
                    // 直接解除绑定微信账号
                    unbindAccount(weixinSwitch, "");
                }
            } else {
                authorize("");//授权微信账号
            }
        }
    }

    /**
     * 是否存在绑定设备开通了微信报警
     */
    private boolean hasWeixinNotify() {
        // A null bike list counts as no bike with Weixin notifications.
        List<BikeInfoModel> bikeList = UserInfoStorage.getInstance().getBikeList();
        if (bikeList != null) {
            for (BikeInfoModel bike : bikeList) {
                if (bike.isWxNotify()) {
                    return true;
                }
            }
        }
        return false;
    }
}
