/*
 * Hosts three battery tabs (charging status, battery history and mileage chart), switched by a
 * radio group placed in a custom header view. Each tab's fragment is created on its first
 * selection, kept in tabFragments and later only hidden or shown. The bike and device details from
 * the intent extras go only to the charging fragment.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.fragment.BatteryChartFragment;
import com.elmetra.qws.fragment.BatteryChargingFragment;
import com.elmetra.qws.fragment.BatteryHistoryFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class BatteryActivity extends BaseFragmentActivity {

    /**
     * Index 0 is charging, 1 is history and 2 is chart; each slot stays null until that tab is
     * first shown.
     */
    private Fragment[] tabFragments = new Fragment[3];
    private HeaderBar titleBar = new HeaderBar();
    private BikeInfoModel bikeInfo;
    private DeviceInfoModel deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery);
        bikeInfo = (BikeInfoModel) getIntent().getSerializableExtra("param_bike_detail");
        deviceInfo = (DeviceInfoModel) getIntent().getSerializableExtra("param_dev_detail");
        titleBar.bindActivityHeader(this);
        titleBar.setBackButton(this);

        // The radio group lives in this inflated header rather than in the activity layout, so
        // setupTabs looks it up on this view.
        View headerView = LayoutInflater.from(context).inflate(R.layout.view_header_battery, null);

        titleBar.setCustomHeader(headerView);
        setupTabs(headerView);
    }

    private void setupTabs(View view) {
        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rgroup);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbtn_1) {//充电状态
                    showTab(0);
                } else if (checkedId == R.id.rbtn_2) {//电池档案

                    showTab(1);

                }else if (checkedId == R.id.rbtn_3){ // 历史里程

                    showTab(2);
                }
            }
        });
        // Checking the first button fires the listener, which creates and adds the charging tab
        // when the screen opens.
        rg.check(R.id.rbtn_1);
    }

    private void showTab(int index) {
        // Every tab other than the chosen one is hidden first, so only the selected fragment stays
        // visible.
        for (int i = 0; i < tabFragments.length; i++) {
            if (index != i) {
                if (tabFragments[i] != null)
                    hideFragment(tabFragments[i]);
            }
        }

        Fragment fragment = tabFragments[index];
        if (fragment == null) {
            if (index == 0) {
                tabFragments[0] = BatteryChargingFragment.newInstance(bikeInfo, deviceInfo);
                fragment = tabFragments[0];
            } else if (index == 1) {
                tabFragments[1] = BatteryHistoryFragment.newInstance();
                fragment = tabFragments[1];
            } else {
                tabFragments[2] = BatteryChartFragment.newInstance();
                fragment = tabFragments[2];
            }
            // A new fragment is added to the container only the first time; after that the stored
            // instance is shown again, keeping its state.
            addFragment(R.id.container, fragment);
        }else{
            showFragment(fragment);
        }
    }

}
