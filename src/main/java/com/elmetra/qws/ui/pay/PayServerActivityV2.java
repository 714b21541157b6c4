/*
 * Shows one order's id, creation time and price, lets the user choose a payment method from a
 * radio group, and sends the payment through Ping++. onCreate reads the order id from the intent,
 * loads the order over HTTP and labels the channel buttons. The pay button opens a confirm dialog
 * whose confirm button calls pay, which asks the server for a charge and hands it to
 * Pingpp.createPayment. The outcome comes back in onActivityResult: on success the payment is
 * reported to the server, bike data is refreshed and a result web page opens. The order field
 * stays null until loadOrder succeeds, and pay checks for that.
 */
package com.elmetra.qws.ui.pay;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.model.OrdersModel;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DecimalUtils;
import com.elmetra.qws.utils.DeviceUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;
import com.pingplusplus.android.Pingpp;
import com.pingplusplus.android.PingppLog;
import com.unionpay.UPPayAssistEx;
import com.unionpay.UPQuerySEPayInfoCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PayServerActivityV2 extends BaseFragmentActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "PayServerActivity";
    /**
     * Lower-case values of the pay_result extra compared in onActivityResult; two of them also
     * fill the status slot of the result page URL.
     */
    public static final String FAIL_RESULT = "fail";
    public static final String INVALID_RESULT = "invalid";
    public static final String SUCCESS_RESULT = "success";
    public static final String CANCEL_RESULT = "cancel";

    /**
     * Request code for the success web page; when that page returns, onActivityResult finishes
     * this screen.
     */
    private static final int REQUEST_CODE_CLOSE = 1;

    /**
     * Channel keys that getSelectedChannelCode returns and pay sends to the server.
     */
    private static final String UNIONPAY_KEY = "upacp";
    private static final String WECHAT_KEY = "wx";
    private static final String ALIPAY_KEY = "alipay";
    private static final String BFB_KEY = "bfb";
    private static final String JDPAY_KEY = "jdpay_wap";

    private static boolean channelsLoaded = false;

    /**
     * Set by the secure-element query callbacks in initChannels; its icon and name label the
     * rbtn_upmp button.
     */
    public static PayChannels.Channel selectedChannel;

//	view
    private TextView priceText, orderIdText, createTimeText;
    private RadioGroup channelGroup;
    /**
     * Made visible only when the query in initChannels reports a code that matches a known
     * channel.
     */
    private View upmpIcon;
    private CustomDialog warnDialog;

    //	model
    private OrdersModel.OrderModel order;

    private HeaderBar titleBar = new HeaderBar();
    /**
     * True only after the query matched a channel; getSelectedChannelCode then enables
     * secure-element pay for the rbtn_upmp button.
     */
    private boolean seInfoReady = false;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of this screen in the
     * task; onCreate treats an id of zero or less as invalid.
     */
    public static Intent createIntent(Context context, int orderId) {
        Intent intent = new Intent(context, PayServerActivityV2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("param_order_id", orderId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_server_new);

        // Ping++ debug logging follows the app's logcat setting.
        com.pingplusplus.android.PingppLog.DEBUG = AppConfig.getInstance().isLogcatEnabled();

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("请选择支付方式");
        titleBar.setBackButton(this);

        channelGroup = (RadioGroup) findViewById(R.id.rbtn_group);
        orderIdText = (TextView) findViewById(R.id.tv_order_id);
        createTimeText = (TextView) findViewById(R.id.tv_create_time);
        priceText = (TextView) findViewById(R.id.tv_price);
        findViewById(R.id.btnPay).setOnClickListener(this);
        // -1 is the default when the extra is missing, so an absent id takes the error branch
        // below.
        int orderId = getIntent().getIntExtra("param_order_id", -1);
        if (orderId > 0) loadOrder(orderId);
        else {
            AppUtil.makeGeneralToast(this, "订单信息出错!");
            // The method carries on after onBackPressed, so the channel buttons are still set up.
            onBackPressed();
        }

        upmpIcon = findViewById(R.id.rbtn_upmp_ic);
        initChannels();
    }

    /**
     * Fills the shared channel list in a fixed order that the index reads below depend on: with
     * six entries, index 5 (size-1) is code "-1", plain UnionPay, and index 4 (size-2) is code
     * "-2", the flash channel. It then asks UnionPay for the device's secure-element pay info and
     * labels the buttons from the answer.
     */
    private void initChannels() {
        if (!channelsLoaded) {
            PayChannels.channels = new ArrayList<PayChannels.Channel>();
            PayChannels.channels.add(new PayChannels.Channel("Samsung Pay", "02", R.drawable.samsung_pay));
            PayChannels.channels.add(new PayChannels.Channel("Huawei Pay", "04", R.drawable.huawei_pay));
            PayChannels.channels.add(new PayChannels.Channel("Meizu Pay", "27", R.drawable.meizu_pay));
            PayChannels.channels.add(new PayChannels.Channel("Mi Pay", "25", R.drawable.mi_pay));
            PayChannels.channels.add(new PayChannels.Channel("云闪付", "-2", R.drawable.yin_lian_flash_pay));
            PayChannels.channels.add(new PayChannels.Channel("银联支付", "-1", R.drawable.icon_upacp));
        }

        UPPayAssistEx.getSEPayInfo(this, new UPQuerySEPayInfoCallback() {

            @Override
            public void onResult(String resultStatus, String channelCode, int resultCode, Bundle arg3) {
                for (PayChannels.Channel channel : PayChannels.channels) {
                    // A reported code that matches no entry leaves selectedChannel, the buttons
                    // and seInfoReady untouched.
                    if (channel.getCode().equals(channelCode)) {
                        selectedChannel = channel;
                        upmpIcon.setVisibility(View.VISIBLE);
                        setChannelButton(R.drawable.icon_zfb, R.drawable.icon_radio, "支付宝支付", R.id.rbtn_zfb);
                        setChannelButton(R.drawable.icon_wx, R.drawable.icon_radio, "微信支付", R.id.rbtn_wx);
                        setChannelButton(selectedChannel.getIconRes(), R.drawable.icon_radio, selectedChannel.getName(), R.id.rbtn_upmp);
                        seInfoReady = true;
                        break;
                    }
                }
            }

            @Override
            public void onError(String arg0, String arg1, String arg2, String arg3) {
                // Falls back to the last entry, plain UnionPay, and labels the buttons without
                // setting seInfoReady or showing upmpIcon.
                selectedChannel = PayChannels.channels.get(PayChannels.channels.size() - 1);
                setChannelButton(R.drawable.icon_zfb, R.drawable.icon_radio, "支付宝支付", R.id.rbtn_zfb);
                setChannelButton(R.drawable.icon_wx, R.drawable.icon_radio, "微信支付", R.id.rbtn_wx);
                setChannelButton(selectedChannel.getIconRes(), R.drawable.icon_radio, selectedChannel.getName(), R.id.rbtn_upmp);
            }

        });

        // Labels the flash button with the second-to-last entry, code "-2", only when DeviceUtils
        // reports com.unionpay as installed.
        if (DeviceUtils.isAppInstalled(this, "com.unionpay")) {
            setChannelButton(PayChannels.channels.get(PayChannels.channels.size() - 2).getIconRes(),
                    R.drawable.icon_radio,
                    PayChannels.channels.get(PayChannels.channels.size() - 2).getName(),
                    R.id.rbtn_upmp_flash);
        }
    }

    /**
     * Puts the channel icon at the button's left and the check icon at its right, both sized from
     * the channel icon, then sets the label.
     */
    @SuppressWarnings("deprecation")
    private void setChannelButton(int drawableId, int checkIcon, String label, int buttonId) {
        Drawable icon = getResources().getDrawable(drawableId);
        Drawable checkicon = getResources().getDrawable(checkIcon);
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        // The check icon gets a square box whose side is the channel icon's minimum width.
        checkicon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumWidth());
        RadioButton button = ((RadioButton) findViewById(buttonId));
        button.setCompoundDrawables(icon, null, checkicon, null);
        button.setText(label);
    }

    /**
     * Waits for the result page so that its return can close this screen; reads order.order_id, so
     * order must be set.
     */
    private void showPaySuccess() {
        OptionActivity.startWebForResult(this, "支付结果",
                getString(R.string.url_pay_result, order.order_id, SUCCESS_RESULT, 0),
                REQUEST_CODE_CLOSE);
    }

    /**
     * Opens the same page with the fail status but expects no result, so this screen stays open
     * for another try.
     */
    private void showPayFail() {
        OptionActivity.startWebWithTitle(this, "支付结果", getString(R.string.url_pay_result, order.order_id, FAIL_RESULT, 2));
    }

    /**
     * 查询订单信息
     */
    private void loadOrder(int orderId) {
        // The id shows at once; creation time and price appear only after the server answers.
        orderIdText.setText("订单号：" + orderId);
        HttpMethods.getInstance(context).listOrders(new int[]{orderId}, new HttpListener() {

            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String result) {
                hideLoading2();
                ResultV2 resultV2 = new ResultV2(result);
                if (resultV2.checkSuccess(context)) {
                    OrdersModel orders = JsonUtils.parseJsonObject(resultV2.getData(), OrdersModel.class);
                    // An empty list closes the screen, while a failed check leaves order null, so
                    // pay later refuses with a toast.
                    if (orders.size() > 0) {
                        order = orders.orders[0];
                        createTimeText.setText("生成时间：" + order.created_time);
                        priceText.setText(String.format("需支付：%s元", DecimalUtils.format(order.price, "#.##")));
                    } else {
                        finish();
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // btnPay shows the confirm dialog, which is built once and reused; only the dialog's
        // btnConfirm starts the payment.
        switch (v.getId()) {
            case R.id.btnPay:
                if (warnDialog == null) {
                    // This activity also listens to btnConfirm, so both clicks arrive in this
                    // method.
                    View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_warn_pay, null);
                    dialogView.findViewById(R.id.btnConfirm).setOnClickListener(this);
                    warnDialog = new CustomDialog.Builder(context).setView(dialogView).create();
                }
                warnDialog.show();
                break;
            case R.id.btnConfirm:
                pay();
                warnDialog.dismiss();
                break;
        }
    }

    /**
     * 发起支付
     */
    private void pay() {
        // getSelectedChannelCode also sets Pingpp.isPermissionSEPay as a side effect, so it runs
        // before the request is made.
        String channelCode = getSelectedChannelCode();
        if (order == null) showToast("订单信息出错!");
        else if (TextUtils.isEmpty(channelCode)) showToast("请选择支付方式！");
        else
            HttpMethods.getInstance(context).payPingPlusPlus(order.order_id, channelCode, order.getPingppPrice(), new HttpListener() {
                @Override
                public void onResult(String result) {
                    hideLoading2();
                    Log.d("dev", "res:" + result);
                    ResultV2 res = new ResultV2(result);
                    if (res.checkSuccess(context)) {
                        // A missing or malformed pingpp field is logged and shown to the user as a
                        // retry toast.
                        try {
                            JSONObject json = new JSONObject(res.getData());
                            Pingpp.createPayment(PayServerActivityV2.this, json.getString("pingpp"),
                                    String.format("qwallet%s", "YOUR_QQ_APP_ID"));
                        } catch (JSONException e) {
                            BoltLogger.error(TAG, e);
                            AppUtil.makeGeneralToast(context, "支付失败，请重试！");
                        }
                    }
                }

                @Override
                public void onPrepare() {
                    showLoading2();
                }
            });
    }

    /**
     * Maps the checked radio button to a channel key: ALIPAY_KEY, WECHAT_KEY, or UNIONPAY_KEY for
     * both UnionPay buttons, which differ only in Pingpp.isPermissionSEPay. Returns null when no
     * button is checked (checked id -1), and pay reports that as no method chosen.
     */
    public String getSelectedChannelCode() {
        int checkedId = channelGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.rbtn_zfb) return ALIPAY_KEY;
        else if (checkedId == R.id.rbtn_wx) return WECHAT_KEY;
        else if (checkedId == R.id.rbtn_upmp) {
            // If the query never matched, the static flag keeps whatever value it last had, for
            // example false after an earlier tap on the flash button.
            if (seInfoReady) com.pingplusplus.android.Pingpp.isPermissionSEPay = true;
            return UNIONPAY_KEY;
        } else if (checkedId == R.id.rbtn_upmp_flash) {
            // The flash button always turns secure-element pay off.
            com.pingplusplus.android.Pingpp.isPermissionSEPay = false;
            return UNIONPAY_KEY;
        }

        return null;
    }

    /**
     * Only RESULT_OK from the payment request is inspected; the pay_result extra is lower-cased
     * first, so SUCCESS and success both match.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 支付页面返回处理
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            // success reports the payment to the server; invalid shows an install toast; fail and
            // any other value, null included, open the fail page; cancel does nothing.
            if (resultCode == RESULT_OK) {
                // Assumes the returned intent and its extras are non-null.
                String result = data.getExtras().getString("pay_result");
                if (result != null) {
                    result = result.toLowerCase();
                    BoltLogger.debug(TAG, result);
                } else BoltLogger.debug(TAG, "未知状态");

                // handle callback
                if (SUCCESS_RESULT.equals(result)) {
                    // 支付成功
                    HttpMethods.getInstance(context).servicePayFinished(order.order_id, new HttpListener() {
                        @Override
                        public void onResult(String result) {
                            // The success page opens whether or not the server accepts the finish
                            // report. On acceptance, bike data is refreshed first after a 2000 ms
                            // delay, and the page opens when that reply arrives, even if the
                            // refresh failed.
                            ResultV2 resultV2 = new ResultV2(result);
                            if (resultV2.checkSuccess(context)) {
                                //刷新单车数据
                                app.getHandler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // getBikeList's onPrepare does nothing, so the loading
                                        // indicator shown by servicePayFinished's onPrepare stays
                                        // until this reply hides it.
                                        HttpMethods.getInstance(context).getBikeList(new HttpListener() {

                                            @Override
                                            public void onPrepare() {
                                            }

                                            @Override
                                            public void onResult(String result) {
                                                hideLoading2();
                                                showPaySuccess();
                                                ResultV2 resultV2 = new ResultV2(result);
                                                if (!resultV2.isSuccess(context)) {
                                                    AppUtil.makeGeneralToast(context, "数据刷新失败！");
                                                }
                                            }
                                        });
                                    }
                                }, 2 * 1000);
                            } else {
                                hideLoading2();
                                showPaySuccess();
                            }
                        }

                        @Override
                        public void onPrepare() {
                            showLoading2();
                        }
                    });

                    // These steps run right after the finish report is sent, before its reply
                    // arrives: action_close_web goes out through LocalBroadcast, and the caller
                    // gets RESULT_OK with the order.
                    LocalBroadcast.getInstance().send("action_close_web");
                    Intent intent = new Intent();
                    intent.putExtra("param", order);
                    setResult(RESULT_OK, intent);
                } else if (INVALID_RESULT.equals(result)) {
                    // 未安装支付插件
                    AppUtil.makeGeneralToast(this, "支付软件没有安装，请安装后重试！");
                } else if (FAIL_RESULT.equals(result)) {
                    // 支付失败
                    showPayFail();
                } else if (CANCEL_RESULT.equals(result)) {
                    // 支付取消
                } else showPayFail();
            }
        } else if (requestCode == REQUEST_CODE_CLOSE) finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
    }
}
