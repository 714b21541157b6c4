/*
 * Shows a single order and pays for it through Pingpp with the channel picked from three mutually
 * exclusive checkboxes. The flow runs in order: onCreate binds the order; the Pay button opens a
 * confirm dialog; Confirm calls requestPayment, which fetches a charge from the server and hands
 * it to Pingpp.createPayment. Pingpp's screen answers in onActivityResult. On "success" that
 * method tells the server, refreshes the bike data, switches to the completed layout and returns
 * RESULT_OK with the bike id. An "action_pay_server" local broadcast also switches to the
 * completed layout; its listener is registered in onCreate and removed in finish.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.OrdersModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;
import com.pingplusplus.android.Pingpp;
import com.pingplusplus.android.PingppLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click and checked-change listener, so one onClick handles btnPay, btnComplete
 * and the dialog's btnConfirm.
 */
public class PayServerActivity extends BaseFragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "PayServerActivity";
    /**
     * These are the lower-case "pay_result" strings that onActivityResult compares against as
     * literals.
     */
    public static final String PAY_RESULT_FAIL = "fail";
    public static final String PAY_RESULT_INVALID = "invalid";
    public static final String PAY_RESULT_SUCCESS = "success";
    public static final String PAY_RESULT_CANCEL = "cancel";

    /**
     * Channel codes sent to the server in requestPayment; selectedChannel only ever takes one of
     * the three codes backed by checkboxes.
     */
    private static final String CHANNEL_WECHAT = "wx";
    private static final String CHANNEL_ALIPAY = "alipay";
    private static final String CHANNEL_UNIONPAY = "upacp";
    private static final String CHANNEL_BFB = "bfb";
    private static final String CHANNEL_JDPAY = "jdpay_wap";

    private static final int STATE_PAYING = 1;
    private static final int STATE_DONE = 2;

    private CheckBox checkAlipay;
    private CheckBox checkUnionPay;
    private CheckBox checkWeixin;
    private HeaderBar titleBarHelper = new HeaderBar();
    private TextView textProductName;
    private TextView textName;
    private TextView textServerDate;
    private TextView textDisDate;
    private TextView textOrderId;
    private BikeInfoModel bike;
    private CustomDialog confirmDialog;
    /**
     * Set only in onCheckedChanged. Because onCreate checks checkAlipay after the listeners are
     * attached, it holds CHANNEL_ALIPAY before the user touches anything.
     */
    private String selectedChannel;
    /**
     * Also used by the Complete button and the payment callback, both of which read its bike_id
     * and order_id.
     */
    private OrdersModel.OrderModel order;
    private View layoutComplete;
    private View layoutPayment;
    private DeviceInfoModel device;
    /**
     * Lets other parts of the app switch this screen to the completed view by sending
     * "action_pay_server".
     */
    private LocalBroadcast.OnEvent eventListener = new LocalBroadcast.OnEvent() {
        @Override
        public String[] registerActions() {
            return new String[]{"action_pay_server"};
        }

        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            if ("action_pay_server".equals(action)) {
                showOrderComplete();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_server);
        // 判断是否在 debug 模式下
        PingppLog.DEBUG = AppConfig.getInstance().isLogcatEnabled();

        titleBarHelper.bindActivityHeader(this);
        titleBarHelper.setTitle("支付");
        titleBarHelper.setBackButton(this);

        // Paired with the unregister in finish.
        LocalBroadcast.getInstance().register(eventListener);

        layoutComplete = findViewById(R.id.layoutOrderComplate);
        layoutPayment = findViewById(R.id.layoutZhiFu);
        checkAlipay = (CheckBox) findViewById(R.id.cbZhiFuBao);
        checkUnionPay = (CheckBox) findViewById(R.id.cbYinlian);
        checkWeixin = (CheckBox) findViewById(R.id.cbWeixin);
        textName = (TextView) findViewById(R.id.tvName);
        textServerDate = (TextView) findViewById(R.id.tvServerDate);
        textDisDate = (TextView) findViewById(R.id.tvDisDate);
        textProductName = (TextView) findViewById(R.id.tvProductName);
        textOrderId = (TextView) findViewById(R.id.tvId);
        checkAlipay.setOnCheckedChangeListener(this);
        checkUnionPay.setOnCheckedChangeListener(this);
        checkWeixin.setOnCheckedChangeListener(this);
        findViewById(R.id.btnPay).setOnClickListener(this);
        findViewById(R.id.btnComplete).setOnClickListener(this);
        // Must come after the listeners above are attached: this call runs onCheckedChanged, which
        // sets selectedChannel. In the reverse order the channel would stay null.
        checkAlipay.setChecked(true);

        // A missing or absent "param" gives null, and the screen shows a toast and backs out.
        order = (OrdersModel.OrderModel) getIntent().getSerializableExtra("param");
        if (null != order) {
            bindOrder(order);
        } else {
            AppUtil.makeGeneralToast(this, "订单信息出错!");
            onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 支付页面返回处理
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            // Only RESULT_OK is handled; a cancelled result or any other code leaves the screen
            // unchanged.
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                if (null != result) {
                    // Lower-casing lets the lower-case literals below match. A null result reaches
                    // the final else and shows the failure toast.
                    result = result.toLowerCase();
                    BoltLogger.debug(TAG, result);
                } else {
                    BoltLogger.debug(TAG, "未知状态");
                }
                /**
                 * 处理返回值
                 * "success" - 支付成功
                 * "fail"    - 支付失败
                 * "cancel"  - 取消支付
                 * "invalid" - 支付插件未安装
                 */
                if ("success".equals(result)) {
                    // Reports the finished payment to the server. When the server confirms, a
                    // second request reloads the bike by order.bike_id, and the loading indicator
                    // is hidden on either path. Only a failure of that reload is reported, by
                    // toast.
                    helper = HttpMethods.getInstance(context).servicePayFinished(order.order_id
                            , new HttpListener() {
                                @Override
                                public void onPrepare() {
                                    showLoading2();
                                }

                                @Override
                                public void onResult(String jsonResult) {
                                    ResultV2 result = new ResultV2(jsonResult);
                                    if (result.checkSuccess(context)) {
                                        helper = HttpMethods.getInstance(context).getBikeListForId(order.bike_id, new HttpListener() {
                                            @Override
                                            public void onPrepare() {
                                            }

                                            @Override
                                            public void onResult(String jsonResult) {
                                                hideLoading2();
                                                ResultV2 result = new ResultV2(jsonResult);
                                                if (!result.isSuccess(context)) {
                                                    AppUtil.makeGeneralToast(context, "更新服务状态数据失败，请重新登陆刷新服务状态！");
                                                }
                                            }
                                        });
                                    } else {
                                        hideLoading2();
                                    }
                                }
                            });
                    // Runs right away, without waiting for the server calls above, so the user
                    // sees the completed view as soon as the payment succeeds.
                    showOrderComplete();
                    // 发送支付成功消息
                    Intent result2 = new Intent();
                    // Returns the bike id so the opener can refresh that bike.
                    result2.putExtra("param_id", order.bike_id);
                    setResult(Activity.RESULT_OK, result2);
                } else if ("invalid".equals(result)) {
                    AppUtil.makeGeneralToast(PayServerActivity.this, "支付软件没有安装，请安装后重试！");
                } else if ("fail".equals(result)) {
                    // Logs the error details that Pingpp returns with a failed payment.
                    Log.e(TAG, data.getExtras().getString("error_msg") + " " + data.getExtras().getString("extra_msg"));
                    AppUtil.makeGeneralToast(PayServerActivity.this, "支付失败，请重试！");
                } else if ("cancel".equals(result)) {
                    // 支付已经被取消
                }else{
                    AppUtil.makeGeneralToast(PayServerActivity.this, "支付失败，请重试！");
                }

            }
        }
    }

    /**
     * Called on payment success and on the broadcast; repeated calls leave the same layout shown.
     */
    private void showOrderComplete() {
        layoutComplete.setVisibility(View.VISIBLE);
        layoutPayment.setVisibility(View.GONE);
    }

    /**
     * Looks up the bike and then its device from the locally stored user info. If either is
     * missing, the screen shows a toast, backs out and returns before any text is filled, so the
     * code below runs only with both present.
     */
    private void bindOrder(OrdersModel.OrderModel ordel) {
        bike = UserInfoStorage.getInstance().getBikeInfo(ordel.bike_id);
        if(null == bike){
            AppUtil.makeGeneralToast(context, "车辆未绑定！");
            onBackPressed();
            return;
        }
        device = bike.getDeviceById(ordel.device_id);
        if(null == device){
            AppUtil.makeGeneralToast(context, "设备未绑定！");
            onBackPressed();
            return;
        }
        textOrderId.setText(getString(R.string.lable_order_id, ordel.order_id));
        textProductName.setText(ordel.product_name);
        textName.setText(getString(R.string.lable_belongs_dev, ordel.bike_name));
        textServerDate.setVisibility(View.VISIBLE);
        if (bike == null) {
            textServerDate.setText(getString(R.string.lable_server_end_date, ordel.showEndServiceDate(new Date())));
        } else {
            // The end date comes from the device's service end date for this order, formatted with
            // the pattern "yyyy-MM-dd".
            textServerDate.setText(getString(R.string.lable_server_end_date,
                                                DateUtils.formatDate(device.getServiceEndDate(ordel)
                                                    ,"yyyy-MM-dd")));
        }
        textDisDate.setText(ordel.showServiceMonths());
    }

    @Override
    public void onClick(View v) {
        // The confirm dialog is built once, on the first Pay click, and reused afterwards. Its
        // btnConfirm is routed back to this method.
        int id = v.getId();
        if (id == R.id.btnPay) {
            if (null == confirmDialog) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View layout2 = inflater.inflate(R.layout.dialog_warn_pay, null);
                layout2.findViewById(R.id.btnConfirm).setOnClickListener(this);
                confirmDialog = new CustomDialog.Builder(context)
                        .setView(layout2)
                        .create();
            }
            confirmDialog.show();
        } else if (id == R.id.btnConfirm) {
            // Pays with whichever channel is checked at the moment Confirm is pressed.
            requestPayment(order, selectedChannel);
            confirmDialog.dismiss();
        } else if (id == R.id.btnComplete) {
            // Leaving from the completed view returns RESULT_OK with the bike id, as the payment did.
            setResult(Activity.RESULT_OK, new Intent().putExtra("param_id", order.bike_id));
            onBackPressed();
        }
    }

    /**
     * Does nothing if no order is bound. Otherwise it sends the order id, channel and
     * getPingppPrice to the server. On success, the "pingpp" field of the returned data goes to
     * Pingpp.createPayment, whose answer arrives in onActivityResult under REQUEST_CODE_PAYMENT. A
     * JSON error shows the failure toast and starts no payment.
     */
    private void requestPayment(OrdersModel.OrderModel order, String chanel) {
        if (this.order == null) {
            return;
        }
        HttpMethods.getInstance(context).payPingPlusPlus(order.order_id, chanel,
                order.getPingppPrice()
                , new HttpListener() {
                    @Override
                    public void onPrepare() {
                        showLoading2();
                    }

                    @Override
                    public void onResult(String jsonResult) {
                        hideLoading2();
                        ResultV2 result = new ResultV2(jsonResult);
                        if (result.checkSuccess(context)) {
                            try {
                                JSONObject obj = new JSONObject(result.getData());
                                Pingpp.createPayment(PayServerActivity.this, obj.getString("pingpp"), String.format("qwallet%s","QQ_APP_ID_PLACEHOLDER"));
                            } catch (JSONException e) {
                                BoltLogger.error(TAG, e);
                                AppUtil.makeGeneralToast(context, "支付失败，请重试！");
                            }
                        }
                    }
                });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Makes the checkboxes act like radio buttons. Checking one unchecks the other two, and
        // each uncheck re-enters here with isChecked false. Because one box is still checked, that
        // re-entry does nothing. Example: Weixin tapped while Alipay is checked gives
        // CHANNEL_WECHAT, then Alipay unchecks quietly. Unchecking the only checked box leaves all
        // three clear, so it is re-checked; that re-enters with true and sets the same channel
        // again.
        if (isChecked) {
            int id = buttonView.getId();
            if (id == R.id.cbZhiFuBao) {
                selectedChannel = CHANNEL_ALIPAY;
                checkUnionPay.setChecked(false);
                checkWeixin.setChecked(false);
            } else if (id == R.id.cbYinlian) {
                selectedChannel = CHANNEL_UNIONPAY;
                checkAlipay.setChecked(false);
                checkWeixin.setChecked(false);
            } else if (id == R.id.cbWeixin) {
                selectedChannel = CHANNEL_WECHAT;
                checkAlipay.setChecked(false);
                checkUnionPay.setChecked(false);
            }
        } else {
            // 不允许全部取消选中
            if (!checkUnionPay.isChecked() && !checkWeixin.isChecked() && !checkAlipay.isChecked()) {
                buttonView.setChecked(true);
            }
        }
    }

    /**
     * Removes the broadcast listener whenever the activity finishes, including the early exits
     * from onCreate and bindOrder.
     */
    @Override
    public void finish() {
        super.finish();
        LocalBroadcast.getInstance().unregister(eventListener);
    }
}
