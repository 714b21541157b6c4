/*
 * Runs a timed confirmation screen for an alarm-notification test in one of three modes, app,
 * weixin or phone, chosen by the "param_from" extra. refreshState reads the passed flag, bike id
 * and start time from AppStorage and sets up the views and a 30-second countdown that enables the
 * not-received button. Not received opens a help web page through OptionActivity for a result.
 * When that page returns, app mode broadcasts the test as passed. Weixin and phone modes instead
 * resend the test through submitReceipt, which records a new start time, schedules the alarm with
 * SecurityFragment2 and restarts the countdown. The button handlers and the confirmation dialog go
 * through cancelAlarm, which cancels any pending alarm, sets RESULT_OK and clears the stored test
 * state.
 */
package com.elmetra.qws.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.event.SimpleEvent;
import com.elmetra.qws.fragment.SecurityFragment2;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.view.CountDownView;
import com.elmetra.submarine.R;

/**
 * App拨号测试界面
 */
public class AppTestActivity extends BaseFragmentActivity implements View.OnClickListener{
    private TextView descText;
    private ImageView phoneIcon;
    private CountDownView countDownView;
    private View notReceivedButton;
    private HeaderBar titleBar = new HeaderBar();
    /**
     * Extra key for the mode. Its value is compared with "action_app_test", "action_weixin_test"
     * and "action_phone_test", and the same string becomes the broadcast action in
     * notifyTestPassed.
     */
    public final static String extraFrom = "param_from";
    private String fromAction;
    /**
     * Bike id of the running test, read from AppStorage in refreshState and sent with
     * sendTestAlarm.
     */
    private int testId;
    /**
     * 帮助，返回结果
     */
    private static final int requestCodeApp = 1;
    private static final int requestCodeWeixin = 2;
    private static final int requestCodePhone = 3;

    public static void start(Context context, String from) {
        startNewTask(context, false, from);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required by Android when startActivity is called from a Context
     * that is not an Activity; callers pass newTask true in that case.
     */
    public static void startNewTask(Context context, boolean newTask, String from) {
        Intent intent = new Intent(context, AppTestActivity.class);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(extraFrom, from);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_test);

        titleBar.bindActivityHeader(this);
        countDownView = (CountDownView) findViewById(R.id.countDownView);
        descText = (TextView) findViewById(R.id.tvDesc);
        notReceivedButton = findViewById(R.id.btnNotReceived);
        notReceivedButton.setOnClickListener(this);
        phoneIcon = (ImageView) findViewById(R.id.iv_call_phone);

        findViewById(R.id.btnHaveReceived).setOnClickListener(this);

        findViewById(R.id.btnCancel).setOnClickListener(this);

        // 30 seconds, the same window that refreshState checks against the stored start time and
        // that submitReceipt restarts.
        countDownView.setMaxCountDown(30);
        countDownView.setOnCountDownListener(new CountDownView.OnCountDownListener() {
            @Override
            public void onCountDownTick(int countdown) {

            }

            @Override
            public void onCountDownFinished() {
                // Once the wait is over, the user is allowed to report that no notification
                // arrived.
                notReceivedButton.setEnabled(true);
            }
        });

        refreshState(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running instance can switch the mode, so the whole state is
        // rebuilt from it.
        refreshState(intent);
    }

    private void refreshState(Intent intent) {
        boolean testPassed = AppStorage.getInstance(context).isAppTestSuccess();
        testId = AppStorage.getInstance(context).getAppTestBikeId();

        fromAction = intent.getStringExtra(extraFrom);

        // The have-received button is hidden only in app mode, where the user leaves through not
        // received or cancel.
        findViewById(R.id.btnHaveReceived).setVisibility("action_app_test".equals(fromAction) ? View.GONE : View.VISIBLE);

        if ("action_app_test".equals(fromAction)) {
            titleBar.setTitle("");
            descText.setText("");
            // In app mode not received starts disabled until the countdown ends or the
            // elapsed-time check below enables it; the other modes leave it as it was.
            notReceivedButton.setEnabled(false);
            phoneIcon.setVisibility(View.GONE);
        } else if ("action_weixin_test".equals(fromAction)) {
            titleBar.setTitle("");
            descText.setText("\u8bf7\u7a0d\u7b49\u7247\u523b\uff0c\u7136\u540e\u786e\u8ba4\u662f\u5426\u5df2\u6536\u5230(\u5fae\u4fe1)\u7684\u62a5\u8b66\u901a\u77e5\uff1f");
            countDownView.setVisibility(View.GONE);
            phoneIcon.setVisibility(View.GONE);
        } else if ("action_phone_test".equals(fromAction)) {
            titleBar.setTitle("");
            descText.setText("\u8bf7\u7a0d\u7b49\u7247\u523b\uff0c\u7136\u540e\u786e\u8ba4\u662f\u5426\u5df2\u6536\u5230\u9a91\u536b\u58eb\u5b89\u5168\u63d0\u9192\u7535\u8bdd\uff1f");
            countDownView.setVisibility(View.GONE);
            phoneIcon.setVisibility(View.VISIBLE);
        }

        // When AppStorage already marks the test as passed, the dialog is shown and the countdown
        // is zeroed instead of timing.
        if (testPassed) {
            showDialog();
            countDownView.setCountDown(0);
        } else {
            long now = System.currentTimeMillis();
            long startTime = AppStorage.getInstance(context).getAppTestStartTime();
            // Elapsed time decides the countdown. If at least 30 seconds have passed, the button
            // is enabled now. Otherwise the remaining seconds are 30 - now/1000 + startTime/1000;
            // with startTime 1000000 ms and now 1012500 ms that is 30 - 1012 + 1000 = 18.
            if (now - startTime >= 30 * 1000) {
                notReceivedButton.setEnabled(true);
                countDownView.setCountDown(0);
            } else {
                countDownView.setCountDown((int) (30 - now / 1000 + startTime / 1000));
            }
        }
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btnHaveReceived) {
            cancelAlarm();
            finish();

        } else if (i == R.id.btnNotReceived) {
            cancelAlarm();
            // Each mode picks its own help URL and request code, so onActivityResult can tell
            // which test the help page confirmed.
            if ("action_app_test".endsWith(fromAction)) {
                Intent intent = new Intent();
                intent.putExtra("param_close_and_agree", true);
                intent.putExtra("param_title", "");
                intent.putExtra("param_url", AppConfig.getInstance().getWebUrl(
                        getString(R.string.url_app_help)));
                // The help page is opened with param_close_and_agree set, and an OK result from it
                // comes back to onActivityResult under the chosen request code.
                OptionActivity.startWebActivityForResult(this, intent, requestCodeApp);
            } else if ("action_weixin_test".endsWith(fromAction)) {
                Intent intent = new Intent();
                intent.putExtra("param_close_and_agree", true);
                intent.putExtra("param_title", "");
                intent.putExtra("param_url", AppConfig.getInstance().getWebUrl(
                        getString(R.string.url_weixin_help)));
                OptionActivity.startWebActivityForResult(this, intent, requestCodeWeixin);
            } else if ("action_phone_test".endsWith(fromAction)) {
                Intent intent = new Intent();
                intent.putExtra("param_close_and_agree", true);
                intent.putExtra("param_title", "");
                intent.putExtra("param_url", AppConfig.getInstance().getWebUrl(
                        getString(R.string.url_phone_help)));
                OptionActivity.startWebActivityForResult(this, intent, requestCodePhone);
            }

        } else if (i == R.id.btnCancel) {
            cancelAlarm();
            finish();

        }

    }

    /**
     * Cancels the alarm stored in app.pendingIntent when one exists. It then always marks this
     * screen's result OK and clears the stored test, so a later refreshState finds no test
     * running.
     */
    private void cancelAlarm() {
        if (app.pendingIntent != null) {
            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            manager.cancel(app.pendingIntent);
        }

        setResult(RESULT_OK);
        AppStorage.getInstance(context).clearAppTest();
    }

    /**
     * Empty body disables back, leaving the on-screen buttons and the dialog as the ways to close
     * the screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void showDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        // The dialog cannot be cancelled or closed with back, so its positive button is the way
        // out. That button runs cancelAlarm, and the dismiss listener then finishes the activity.
        builder
                .setCancelable(false)
                .setCancelOnBack(false)
                .setTitle("").setMessage("")
                .setPositiveButton("\u597d\u7684\uff0c\u6211\u77e5\u9053\u4e86", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAlarm();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCodeApp == requestCode) {
                // App mode: the user confirmed through the help page, so the test is reported as
                // passed and the screen closes.
                notifyTestPassed();
            } else if (requestCodeWeixin == requestCode) {
                submitReceipt(requestCodeWeixin);
            } else if(requestCodePhone == requestCode){
                submitReceipt(requestCodePhone);
            }
        }
    }

    private void notifyTestPassed() {

        // Broadcasts under the current mode's own action string, so only listeners registered for
        // that mode receive the SimpleEvent.
        LocalBroadcast.getInstance().sendWithParam(fromAction, new SimpleEvent());

        finish();
    }

    /**
     * 反馈类型
     */
    private void submitReceipt(final int type) {
        HttpMethods.getInstance(context).sendTestAlarm(testId, type, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String json) {
                hideLoading2();
                ResultV2 result = new ResultV2(json);

                if (result.checkSuccess(context)) {
                    String action = null;
                    // Maps the request code back to its action string; any other type falls back
                    // to the app action.
                    if (requestCodeWeixin == type) {
                        action = "action_weixin_test";
                    } else if (requestCodePhone == type) {
                        action = "action_phone_test";
                    } else {
                        action = "action_app_test";
                    }

                    // Stores a fresh start time, so refreshState measures the new 30-second window
                    // from this moment.
                    AppStorage.getInstance(context).setAppTest(action, testId, System.currentTimeMillis());
                    SecurityFragment2.scheduleAppTestAlarm(context, action);
                    // Only app mode locks not received until the countdown ends; the other modes
                    // leave it usable at once.
                    if ("action_app_test".equals(fromAction)) {
                        notReceivedButton.setEnabled(false);
                    } else {
                        notReceivedButton.setEnabled(true);
                    }


                    // Restarts the visible countdown for the resent test.
                    countDownView.setCountDown(30);

                }

            }

        });
    }
}
