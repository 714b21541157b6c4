/*
 * Shows a bike device's extra alert settings: the push-ignore time, the ACC notification switch,
 * the remind type and the speed-limit label. onCreate reads a bike id and a device index from the
 * intent, loads the bike from UserInfoStorage and fills the views from it and from local storage.
 * Clicks either start a child screen for a result or, for the ACC box, call the server.
 * onActivityResult then refreshes only the section tied to the returning request code, by
 * rereading local storage rather than the returned intent. The fields bike and device hold the
 * current selection and are replaced after the push-ignore screen returns.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class MoreSetActivity extends BaseFragmentActivity implements
                View.OnClickListener {
          
        /**
         * Request codes 1, 2 and 0 must stay distinct, because onActivityResult switches on them
         * and each one refreshes a different section.
         */
        public static final int REQUEST_RING_LENGTH = 1;
        /**
         * 推送忽略
         */
        public static final int REQUEST_WARN_IGNORE = 2;
        public static final int REQUEST_SPEED = 0;
        private TextView warnIgnoreText;
        private CheckBox accWarnCheckBox;
        private TextView remindSetText;
        /**
         * Loaded in onCreate; once onCreate gets past the null check, every click and result
         * handler relies on it being non-null.
         */
        private BikeInfoModel bike;
        private View openAccAlertLayout;
        private View openAccAlertView;
        private View speedView;
        private TextView speedText;

        /**
         * Taken from bike.devices by index at start, but looked up again by device_id after the
         * push-ignore screen returns.
         */
        private DeviceInfoModel device;
        /**
         * Index into bike.devices, or -1 when the extra is absent; it is forwarded unchanged to
         * WarnIgnoreActivity.
         */
        private int devicePosition;

        private HeaderBar titleBar = new HeaderBar();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.activity_more_set);

                titleBar.bindActivityHeader(this);
                titleBar.setTitle("更多提醒设置");
                titleBar.setBackButton(this);

                warnIgnoreText = (TextView) findViewById(R.id.tvWarnIgnore);
                accWarnCheckBox = (CheckBox) findViewById(R.id.cbAccWarn);
                remindSetText = (TextView) findViewById(R.id.tvRemindSet);
                openAccAlertLayout = findViewById(R.id.layoutOpenAccAlert);
                openAccAlertView = findViewById(R.id.viewOpenAccAlert);
                findViewById(R.id.ll_speedSet).setOnClickListener(this);
                speedView = findViewById(R.id.tv_speed);

                findViewById(R.id.layoutRemindSet).setOnClickListener(this);
                accWarnCheckBox.setOnClickListener(this);

                // "param" carries the bike id, with -1 when it is missing; getBikeInfo then
                // decides whether a bike is found.
                int bikeId = getIntent().getIntExtra("param", -1);
                devicePosition = getIntent().getIntExtra("param_dev_position",-1);

                bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
                // With no bound bike the screen shows a toast and closes; the return keeps the
                // remaining lines, which all dereference bike, from running.
                if(bike == null) {
                        AppUtil.makeGeneralToastFromResource(context,R.string.error_bike_unbind);
                        this.finish();
                        return;
                }

                // The device is chosen by its position in the bike's device array, using the index
                // from the intent.
                device = bike.devices[devicePosition];
                warnIgnoreText.setText(device.getPushIgoreTime());
                accWarnCheckBox.setChecked(device.isAccNotify());

                // The remind type is read from app-wide AppStorage, not from the bike, and the
                // same read is repeated when RingLengthActivity returns.
                AppStorage storage = AppStorage.getInstance(context);
                updateRemindText(storage.getType());

                findViewById(R.id.layoutWarnIgnore).setOnClickListener(this);

                // For an alertor device both the ACC switch row and its separator view are hidden,
                // so the switch cannot be reached.
                if (device.isAlertor()) {
                        openAccAlertLayout.setVisibility(View.GONE);
                        openAccAlertView.setVisibility(View.GONE);
                }

                // speedText has to be assigned before refreshSpeedText, which writes to it.
                speedText = (TextView) findViewById(R.id.tv_speed);
                refreshSpeedText();
        }

        /**
         * Picks the label branch from whether BaseInfoStorage reports the max speed limit as open
         * for this bike; it runs at creation and again after SpeedActivity returns.
         */
        private void refreshSpeedText() {
                if (BaseInfoStorage.getInstance().isMaxSpeedOpen(bike.bike_id)) {
                        speedText.setText("");
                } else {
                        speedText.setText("");
                }
        }

        /**
         * Sets the remind label for types 3, 5, 10, 0 and 1; any other value leaves the label as
         * it was.
         */
        public void updateRemindText(int type) {
                switch (type) {
                        case 3:{
                                remindSetText.setText("");;
                                break;
                        }
                        case 5:{
                                remindSetText.setText("");
                                break;
                        }
                        case 10:{
                                remindSetText.setText("");
                                break;
                        }
                        case 0:{
                                remindSetText.setText("");
                                break;
                        }
                        case 1:{
                                remindSetText.setText("");
                                break;
                        }
                }
        }

        /**
         * One listener serves the remind row, the ignore row, the ACC box and the speed row,
         * dispatched by view id.
         */
        @Override
        public void onClick(View view) {

                switch (view.getId()) {
                        case R.id.layoutRemindSet:
                                // RingLengthActivity gets no extras; its choice is picked up
                                // afterwards from AppStorage in onActivityResult.
                                startActivityForResult(new Intent(context, RingLengthActivity.class), REQUEST_RING_LENGTH);
                                break;
                        case R.id.layoutWarnIgnore:
                                Intent intent = new Intent(context, WarnIgnoreActivity.class);
                                // Passes on the same bike id and device index this screen
                                // received, so the child screen edits the same device.
                                intent.putExtra("param", bike.bike_id);
                                intent.putExtra("param_dev_position",devicePosition);
                                startActivityForResult(intent, REQUEST_WARN_IGNORE);
                                break;
                        case R.id.cbAccWarn:
                                // By the time onClick runs the CheckBox has already toggled
                                // itself, so flag is the state the user asked for.
                                final boolean flag = accWarnCheckBox.isChecked() ? true : false;
                                // The box is put back to its old state at once and only moves to
                                // flag after the server confirms; for example, clicking an
                                // unchecked box gives flag true, resets it to unchecked, sends 1,
                                // and checks it only after both requests succeed.
                                accWarnCheckBox.setChecked(!flag);
                                // The requested state is sent as 1 for on and 0 for off.
                                HttpMethods.getInstance(context).setAccNotify(bike.bike_id, flag ? 1 : 0, new HttpListener() {
                                        @Override
                                        public void onPrepare() {
                                                // The loading indicator is shown once here and
                                                // hidden either in the failure branch below or when
                                                // the follow-up request answers.
                                                showLoading2();
                                        }

                                        @Override
                                        public void onResult(String result) {
                                                ResultV2 res = new ResultV2(result);
                                                // After a successful change the bike is fetched
                                                // again from the server, so the local bike data
                                                // includes the new setting before the box is
                                                // updated.
                                                if (res.checkSuccess(context)) {
                                                        //查询
                                                        HttpMethods.getInstance(context).getBikeListForId(bike.bike_id,new HttpListener(){
                                                                @Override
                                                                public void onPrepare() {

                                                                }

                                                                @Override
                                                                public void onResult(String result) {
                                                                        // Loading is hidden whatever the refresh returns; if
                                                                        // the refresh fails the box keeps its old state.
                                                                        hideLoading2();
                                                                        ResultV2 res = new ResultV2(result);
                                                                        if(res.checkSuccess(context)) {
                                                                                accWarnCheckBox.setChecked(flag);
                                                                        }
                                                                }
                                                        });

                                                } else {
                                                        hideLoading2();
                                                }
                                        }
                                });


                                break;
                        // The speed screen receives only the bike id, not the device index.
                        case R.id.ll_speedSet://限速设置
                                Intent i = new Intent(this, SpeedActivity.class);
                                i.putExtra("param", bike.bike_id);
                                startActivityForResult(i, REQUEST_SPEED);
                                break;

                }
        }

        /**
         * resultCode is not checked; each case rereads stored state, so a cancelled child screen
         * simply redraws the same values.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                switch (requestCode) {
                        case REQUEST_SPEED:{
                                refreshSpeedText();
                                break;
                        }
                        case REQUEST_RING_LENGTH: {
                                AppStorage storage2 = AppStorage.getInstance(context);
                                updateRemindText(storage2.getType());
                                break;
                        }
                        case REQUEST_WARN_IGNORE: {
                                // The bike is reloaded because the child screen may have changed
                                // the stored copy, and the device is found again by device_id
                                // instead of its array position.
                                bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                                device = bike.getDeviceById(device.device_id);
                                warnIgnoreText.setText(device.getPushIgoreTime());
                                break;
                        }

                }
        }
        

}
