/*
 * Shows the firmware-upgrade state of one device on one bike, driven by a DeviceUpgradeTracker
 * that reports back through the UpgradeListener callbacks. onCreate reads the bike and device ids
 * from the intent, looks both up in UserInfoStorage and finishes at once if either is missing;
 * otherwise it creates the tracker, registers this activity as its listener and starts it. Each
 * tracker callback decides which of the panels (progress spinner, no-upgrade, upgrade progress)
 * and the action button are visible, then fills in their texts. Two static flags expose the
 * lifecycle to other code, and onDestroy stops the tracker.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.callback2.ResponseListener;
import com.elmetra.qws.contacts.DeviceUpgradeTracker;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.bike.upgrade.CheckDeviceFirmModel;
import com.elmetra.qws.model.bike.upgrade.DeviceFirmInfoModel;
import com.elmetra.qws.model.bike.upgrade.DeviceFirmUpgradeHisModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class DeviceUpgradeActivity extends BaseFragmentActivity implements View.OnClickListener, DeviceUpgradeTracker.UpgradeListener {
    private HeaderBar titleBar = new HeaderBar();

    private TextView progressText;
    private TextView remainTimeText;
    private ProgressBar progressBar;
    private TextView upgradeDescText;

    private View progressLayout;
    private View noUpgradeLayout;
    private TextView currVersionText;
    private Button actionButton;

    private TextView upgradeDescView;   //升级说明
    private TextView upgradePromptView;
    private View upgradeProgressLayout;

    /**
     * Static, so other classes can query them through isUpgradeResumed and isActive without an
     * instance; they are shared by every instance, so the last lifecycle call from any instance
     * decides their value.
     */
    private static boolean resumed;
    private static boolean active;

    private DeviceUpgradeTracker upgradeTask;

    /**
     * Both extras are read back in onCreate under the same keys, with -1 as the default when
     * absent.
     */
    public static Intent newIntent(Context context, int bikeId, int devId) {
        Intent intent = new Intent(context, DeviceUpgradeActivity.class);
        intent.putExtra("param_bike_id", bikeId);
        intent.putExtra("param_dev_id", devId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_upgrade);

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);

        // Missing extras give -1, which is passed to the lookups; the null checks below end the
        // activity when no stored bike or device matches.
        int bikeId = getIntent().getIntExtra("param_bike_id", -1);
        int devId = getIntent().getIntExtra("param_dev_id", -1);

        progressText = (TextView) findViewById(R.id.tv_progress);
        remainTimeText = (TextView) findViewById(R.id.tv_remain_time);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        upgradeDescText = (TextView) findViewById(R.id.tv_upgrade_desc);

        progressLayout = findViewById(R.id.layout_progress);
        noUpgradeLayout = findViewById(R.id.layout_no_upgrade);
        currVersionText = (TextView) findViewById(R.id.tv_curr_version);
        actionButton = (Button) findViewById(R.id.button);
        actionButton.setOnClickListener(this);

        upgradeDescView = (TextView) findViewById(R.id.tv_upgrade_1);
        upgradePromptView = (TextView) findViewById(R.id.tv_upgrade_2);
        upgradeProgressLayout = findViewById(R.id.layout_upgrade_progress);

        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        if (bike == null) {
            showToast(R.string.error_bike_unbind);
            finish();
            return;
        }

        DeviceInfoModel device = bike.getDeviceById(devId);
        if (device == null) {
            showToast(R.string.error_device_unbind);
            finish();
            return;
        }

        // Set only after both lookups succeed, so an activity that finishes early never reports
        // itself active.
        active = true;
        upgradeTask = new DeviceUpgradeTracker(context, bikeId, devId);
        upgradeTask.setListener(this);
        // onPrepare shows the spinner panel before the request; onResult hides both the spinner
        // and no-upgrade panels, and closes the screen when the result does not pass checkSuccess.
        upgradeTask.start(new HttpListener() {
            @Override
            public void onPrepare() {
                showProgressLayout();
            }

            @Override
            public void onResult(String result) {
                hideProgressLayout();
                ResultV2 r = new ResultV2(result);
                if (!r.checkSuccess(context)) {
                    finish();
                }
            }
        });
    }

    public static boolean isUpgradeResumed() {
        return resumed;
    }

    public static boolean isActive() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check is needed because onCreate can finish before the tracker is created, and
        // onDestroy still runs in that case.
        active = false;
        if (upgradeTask != null) {
            upgradeTask.stop();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            // Both confirmation paths run through the tracker; the blocking loading view covers
            // the request and is removed when the response arrives.
            upgradeTask.confirmUpgrade(new ResponseListener() {
                @Override
                public void onPrepare() {
                    showLoading2();
                }

                @Override
                public void handleResponse(ResultV2 result) {
                    hideLoading2();
                    result.checkSuccess(context);
                }
            });
        }
    }

    private void showProgressLayout() {
        noUpgradeLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both panels but leaves the upgrade progress layout and the button as they were; the
     * later tracker callbacks set those.
     */
    private void hideProgressLayout() {
        noUpgradeLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onHistoryFailed(ResultV2 result, DeviceFirmUpgradeHisModel record) {
        noUpgradeLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        upgradeProgressLayout.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        if (result != null) {
            upgradeDescText.setText(result.getMessage());
        } else if (record != null) {
            upgradeDescText.setText(record.getUpgradeFailed());
        }
        actionButton.setText("");
        actionButton.setTag(1);
    }

    @Override
    public void onFirmChecked(CheckDeviceFirmModel json) {
        noUpgradeLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        currVersionText.setText("");

        // The bike is looked up with upgradeTask.getDeviceId() and the device with
        // getDeviceType(); the version is shown only when both lookups return an object.
        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(upgradeTask.getDeviceId());
        if (bike != null) {
            DeviceInfoModel dev = bike.getDeviceById(upgradeTask.getDeviceType());
            if (dev != null) {
                currVersionText.setText(dev.getProjectVersion());
            }
        }
    }

    @Override
    public void onUpgrading(CheckDeviceFirmModel result) {
        noUpgradeLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        upgradeProgressLayout.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);

        progressText.setText("0%");
        progressBar.setProgress(0);

        upgradeDescView.setText(Html.fromHtml(result.firm.latest_desc));
        upgradePromptView.setText(Html.fromHtml(result.firm.upgrade_prompt));
        remainTimeText.setText(String.format("", result.firm.upgradeRemainTime()));
        upgradeDescText.setText(String.format("预计升级所需：%s", result.firm.upgradeTotalTime()));

        actionButton.setText("");
        actionButton.setTag(2);
    }

    @Override
    public void onProgress(DeviceFirmInfoModel info, int progress) {
        noUpgradeLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        upgradeProgressLayout.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);

        // Only states 2, 3 and 4 change the status line; any other state keeps whatever text was
        // there before.
        if (info.state == 2) {
            upgradeDescText.setText("");
        } else if (info.state == 3) {
            upgradeDescText.setText("");
        } else if (info.state == 4) {
            upgradeDescText.setText("系统升级中\n禁止移除车辆的电源、禁止骑行！");
        }
        // The same value drives the label and the bar, so a progress of 42 shows "42%" and sets
        // the bar to 42.
        progressText.setText(progress + "%");
        progressBar.setProgress(progress);

        upgradeDescView.setText(Html.fromHtml(info.latest_desc));
        upgradePromptView.setText(Html.fromHtml(info.upgrade_prompt));
        remainTimeText.setText(String.format("", info.upgradeRemainTime()));
    }

    @Override
    public void onFinished() {
        noUpgradeLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        upgradeProgressLayout.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);

        remainTimeText.setText("剩余时间：0秒");
        progressText.setText("100%");
        progressBar.setProgress(100);
        upgradeDescText.setText("恭喜你系统升级完成");

        setResult(RESULT_OK);

        // Re-fetches the bike record after the upgrade; the response only closes the loading view
        // and is not otherwise checked.
        HttpMethods.getInstance(context).getBikeListForId(upgradeTask.getDeviceId(), new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String result1) {
                hideLoading2();
            }
        });
    }
}
