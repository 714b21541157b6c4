/*
 * Shows and edits the user's home-address protection setting. onCreate loads the cached user info
 * from UserInfoStorage, and refreshView fills the bound-bike name and the switch state from it.
 * Toggling the switch writes 1 or 2 into that same object's home info and restyles the map button.
 * Tapping the map button opens HomeSetActivity for a result, and the address it returns is shown
 * through showAddress; onResume also re-reads the address from storage. The header's right action
 * sends the edited user info to the server through submitHomeInfo.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.params.user.UserInfoParams;
import com.elmetra.qws.utils.BikeInfoComparator;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.view.ksw.SwitchButton;
import com.elmetra.submarine.R;

import java.util.Collections;
import java.util.List;

public class AddressHomeActivity extends BaseFragmentActivity implements View.OnClickListener {

    /** 地址切换，进入地图 */
    private static final int requestCodeHome = 1;
    private HeaderBar titleBar = new HeaderBar();
    private TextView addressText;
    private TextView bikeNameText;
    private SwitchButton homeSwitch;
    private TextView stateText;
    private LinearLayout openMapLayout;
    /**
     * Held from onCreate onward: the switch listener writes into its home info and submitHomeInfo
     * builds its request parameters from it.
     */
    private UserInfoModel userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_home);

        // Must be loaded before refreshView and before the switch listener is set, because both
        // dereference userInfo.getUser_info().getHomeinfo() without null checks.
        userInfo = UserInfoStorage.getInstance().getUserInfo();

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setLeftIcon(R.drawable.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightText("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update runs asynchronously, and finish is called right after the request
                // starts; onResult also calls finish when the server reports success.
                submitHomeInfo();
                finish();
            }
        });


        addressText = (TextView) findViewById(R.id.tvAddress);
        bikeNameText = (TextView) findViewById(R.id.tv_bike_name);
        homeSwitch = (SwitchButton) findViewById(R.id.sbtnHomeAdr);
        stateText = (TextView) findViewById(R.id.tvBtnState);
        openMapLayout = (LinearLayout) findViewById(R.id.btnOpenMap);
        openMapLayout.setOnClickListener(this);


        // Runs before the change listener is attached, so the initial setChecked from the stored
        // state cannot reach the listener and rewrite the switch value.
        refreshView();

        homeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    // The stored switch uses 1 for on and 2 for off; this branch is the on case
                    // and gives the map button its active background.
                    userInfo.getUser_info().getHomeinfo().setHome_addr_switch(1);
                    stateText.setText("");
                    openMapLayout.setBackgroundResource(R.drawable.btn_bg2);
                }else{
                    userInfo.getUser_info().getHomeinfo().setHome_addr_switch(2);
                    stateText.setText("");
                    openMapLayout.setBackgroundColor(getResources().getColor(R.color.gray));
                }
            }
        });
    }

    /**
     * 刷新绑定车辆、当前的保护状态
     */
    private void refreshView() {
        // The list is untyped and sorted in place with BikeInfoComparator, and the first element
        // after sorting is the bike shown. A null or empty list takes the else branch.
        List bikes = UserInfoStorage.getInstance().getBoundBikes();
        if (bikes != null && !bikes.isEmpty()) {
            Collections.sort(bikes, new BikeInfoComparator());
            BikeInfoModel bike = (BikeInfoModel) bikes.get(0);
            bikeNameText.setText("--" + bike.name);
        } else {
            bikeNameText.setText("");
        }
        // The switch position and the state label both come from isHomeBtnSwitch, so they match
        // the stored value each time the view is refreshed.
        homeSwitch.setChecked(userInfo.getUser_info().getHomeinfo().isHomeBtnSwitch());
        if (userInfo.getUser_info().getHomeinfo().isHomeBtnSwitch()) {
            stateText.setText("");
        } else {
            stateText.setText("");
        }
    }
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btnOpenMap) {
            Intent intent = new Intent(this,HomeSetActivity.class);
            startActivityForResult(intent,requestCodeHome);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. The OK result is passed on to this screen's caller with
        // setResult(-1) whatever the request code was.
        if (resultCode == -1) {
            if (requestCode == requestCodeHome) {
                // data is used without a null check, so HomeSetActivity must attach an intent
                // carrying the "param" extra whenever it returns OK.
                String address = data.getStringExtra("param");
                showAddress(address);
            }
            setResult(-1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored user info on each resume, so an address saved elsewhere appears on
        // return. A null home info leaves address null, which shows the placeholder text.
        UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
        String address = null;
        if(userInfoModel.getUser_info().getHomeinfo()!= null
                ){
            address = userInfoModel.getUser_info().getHomeinfo().getHomeaddr();
        }
        if (!TextUtils.isEmpty(address)) {
            showAddress(address);
        } else {
            addressText.setText("\u70b9\u51fb\u6253\u5f00\u5730\u56fe\u5b9a\u4f4d");
        }
    }

    /**
     * 显示地址
     */
    private void showAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            // Strips every '&' before display; for example "A&B&C" is shown as "ABC".
            if(address.contains("&")){
                address =address.replace("&","");
            }
            addressText.setText(address);
        } else {
            addressText.setText("\u70b9\u51fb\u6253\u5f00\u5730\u56fe\u5b9a\u4f4d");
        }
    }

    /**
     * 提交家的信息
     */
    private void submitHomeInfo() {

        // Built from the same userInfo object the switch edits, so the switch value chosen on this
        // screen is included in the update.
        final UserInfoParams params = new UserInfoParams(userInfo.getUser_info());

        showLoading2();
        // The profile update is sent only from inside this Runnable, which getIconCallback runs
        // once its own step is done.
        params.getIconCallback(context, new Runnable() {
            @Override
            public void run() {
                HttpMethods.getInstance(context).updateUserProfile(params, new HttpListener() {
                    @Override
                    public void onPrepare() {
                    }

                    @Override
                    public void onResult(String json) {

                        // The loading indicator is hidden before the result is checked, so it also
                        // clears when the request fails.
                        hideLoading2();
                        ResultV2 result = new ResultV2(json);


                        if (result.checkSuccess(context)) {
                            params.getHomeInfo().getHome_addr_switch();
                            finish();
                        }
                    }

                });
            }
        });

    }
}
