/*
 * Shows and manages the users and devices bound to one bike, which arrives in the launching intent
 * under "param". onCreate wires both lists to their adapters with this activity as click listener,
 * registers a local broadcast listener, then starts two HTTP loads that fill the adapters. The
 * user load also sets currentUserIsMaster, which both click handling and user-row drawing read.
 * Tapping a non-master user (only allowed for the master) opens user management, and tapping a
 * device opens GpsMgrActivity for a result. Returning from it, or broadcasts about the same bike,
 * trigger reloads.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.event.BikeUnbindEvent;
import com.elmetra.qws.event.DevInfoEvent;
import com.elmetra.qws.event.UnbindDeviceEvent;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.DevUsersModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikesInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.round.RoundedImageView;
import com.elmetra.submarine.R;

import java.util.ArrayList;

///车辆绑定用户与设备管理
public class DevBindUsersActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

    private HeaderBar titleBarHelper = new HeaderBar();
    private BikeInfoModel bikeInfo;
    private DeviceInfoModel deviceInfo;
    /**
     * Holds the bike's users; its rows depend on currentUserIsMaster at draw time.
     */
    private DevBindUsersActivity.UserListAdapter userAdapter;
    private ListView userListView;
    /**
     * Holds the devices of the bike; its items are also handed to the user management screen.
     */
    private DeviceListAdapter deviceAdapter;
    private ListView devListView;
    /**
     * Stays false until a user load succeeds, so until then user taps are ignored and rows show no
     * arrow.
     */
    private boolean currentUserIsMaster;

    /**
     * Request code that onActivityResult matches to reload the user list after the GPS screen
     * closes.
     */
    public static final int REQUEST_GPS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_bind_users);

        titleBarHelper.bindActivityHeader(this);
        titleBarHelper.setTitle("用户与设备管理");
        titleBarHelper.setBackButton(this);

        devListView = (ListView) findViewById(R.id.devList);
        deviceAdapter = new DeviceListAdapter(context);
        devListView.setAdapter(deviceAdapter);
        devListView.setOnItemClickListener(this);

        userListView = (ListView) findViewById(R.id.userList);
        userAdapter = new DevBindUsersActivity.UserListAdapter(context);
        userListView.setAdapter(userAdapter);
        userListView.setOnItemClickListener(this);

        // The listener registered here is unregistered in finish() and onDestroy(), so bike events
        // stop reaching this screen once it finishes or is destroyed.
        LocalBroadcast.getInstance().register(broadcastListener);
        // Both loads below read bikeInfo.bike_id, so the extra must be present before they start.
        bikeInfo = (BikeInfoModel) getIntent().getSerializableExtra("param");

        loadBikeUsers();
        loadBikeDevices();
    }


    @Override
    public void finish() {
        super.finish();
        LocalBroadcast.getInstance().unregister(broadcastListener);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcast.getInstance().unregister(broadcastListener);
        super.onDestroy();
    }

    private void loadBikeDevices() {
        // Asks for the bike by id; the devices come from the bike record in the response.
        HttpMethods.getInstance(context).getBikeListForId(bikeInfo.bike_id, new HttpListener() {

            @Override
            public void onPrepare() {
                titleBarHelper.showLoading();
            }

            @Override
            public void onResult(String result) {
                // Hides the loading indicator before the finishing and success checks, so it is
                // cleared even when the response is discarded.
                titleBarHelper.hideLoading();

                ResultV2 resultObject = new ResultV2(result);

                // On failure or when the screen is closing, the adapter keeps its previous items.
                if (isFinishing() || !resultObject.checkSuccess(context))
                    return;

                BikesInfoModel bikeInfoList = JsonUtils.parseJsonObject(resultObject.getData(), BikesInfoModel.class);

                // Only the first bike in the response is used; an empty response clears the list
                // so devices from an earlier load do not linger after an unbind.
                if (bikeInfoList.size() > 0) {
                    BikeInfoModel bikeInfo = bikeInfoList.bikes[0];
                    deviceAdapter.setItems(bikeInfo.devices);
                }else{
                    deviceAdapter.clearItems();
                }
            }

        });
    }

    private void loadBikeUsers() {
        HttpMethods.getInstance(context).getBikeUsers(bikeInfo.bike_id, new HttpListener() {


            @Override
            public void onResult(String result) {
                titleBarHelper.hideLoading();

                ResultV2 resultObject = new ResultV2(result);

                if (isFinishing() || !resultObject.checkSuccess(context))
                    return;

                DevUsersModel bikeUser = JsonUtils.parseJsonObject(resultObject.getData(), DevUsersModel.class);

                // The flag is set before the new items go in, so rows drawn from them already see
                // the right master state.
                currentUserIsMaster = isCurrentUserMaster(bikeUser.bikeusers);
                userAdapter.setItems(bikeUser.bikeusers);
            }

            @Override
            public void onPrepare() {
                titleBarHelper.showLoading();
            }
        });
    }

    /**
     * True only when some row is flagged master and its phone number equals the signed-in user's;
     * for users A (master, phone 111) and B (phone 222) with the signed-in phone 222, it returns
     * false; an empty array gives false.
     */
    private boolean isCurrentUserMaster(DevUsersModel.BikeUserModel[] bikeusers) {

        for (int i = 0; i < bikeusers.length; i++) {
            if (bikeusers[i].isMaster()
                    && bikeusers[i].phone_num.equals(UserInfoStorage.getInstance().getUserInfo().getUser_info().getPhone_num()))
                return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // This activity listens to both lists, so the parent view tells which list was tapped.
        if (parent == userListView) {
            // Non-masters can open no user, and the master row itself is not opened either.
            if (!currentUserIsMaster)
                return;

            DevUsersModel.BikeUserModel user = userAdapter.getItemAt(position);

            if (user.isMaster())
                return;

            // Passes the shown user, the devices currently listed and the bike id to the user
            // management screen.
            UserMangerActivity.start(this,user, (ArrayList<DeviceInfoModel>) deviceAdapter.getItems(), bikeInfo.bike_id);
        } else if (parent == devListView) {
            // The GPS screen is keyed by bike id and the tapped row's device id.
            Intent intent = new Intent(context, GpsMgrActivity.class);
            intent.putExtra("param_bike_id", bikeInfo.bike_id);
            intent.putExtra("param_dev_id", deviceAdapter.getItemAt(position).device_id);
            startActivityForResult(intent, REQUEST_GPS);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code reloads users only; device changes reach this screen through the
        // action_dev_info broadcast instead.
        if (requestCode == REQUEST_GPS) {
            loadBikeUsers();
        }
    }

    private class DeviceListAdapter extends BaseListAdapter<DeviceInfoModel> {

        public DeviceListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceItemHolder holder;

            // Recycled rows keep their holder in the view tag, so the view lookups run once per
            // inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_device, null);
                holder = new DeviceItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (DeviceItemHolder) convertView.getTag();
            }

            holder.bind(position);
            return convertView;
        }

        class DeviceItemHolder {
            TextView nameView;
            View applyButton;
            TextView applyProcessView;
            View arrowView;

            public DeviceItemHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.tvDevName);
                applyButton = view.findViewById(R.id.btnApply);
                applyProcessView = (TextView) view.findViewById(R.id.tvApplyProcess);
                arrowView = view.findViewById(R.id.ivArrow);
            }

            public void bind(int position) {
                // Every bind sets the name text, so a recycled row never shows the previous
                // device's name.
                DeviceInfoModel device = DeviceListAdapter.this.getItemAt(position);
                // 设备未命名时显示默认名称
                if (!TextUtils.isEmpty(device.name)) {
                    nameView.setText(device.name);
                } else {
                    nameView.setText("GPS定位器");
                }
            }
        }
    }

    private class UserListAdapter extends BaseListAdapter<DevUsersModel.BikeUserModel> {


        public UserListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            UserItemHolder holder;

            if (convertView == null) {
                holder = new UserItemHolder();
                view = inflater.inflate(R.layout.item_dev_user, null);
                holder.avatarView = (RoundedImageView) view.findViewById(R.id.ivHead);
                holder.nickNameView = (TextView) view.findViewById(R.id.tvNickName);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (UserItemHolder) view.getTag();
            }

            DevUsersModel.BikeUserModel user = getItemAt(position);

            // The placeholder drawable depends on the user's sex and shows while the icon loads or
            // when it is missing.
            ImageLoader.getInstance().loadWithPlaceholder(app, user.getIcon(),
                    user.getDefalutSexResid(), holder.avatarView);

            holder.nickNameView.setText(user.nick_name);

            // Three cases: the master row gets a crown on a plain background; when the viewer is
            // master, other rows get an arrow and a pressable background; otherwise the right
            // drawable is removed.
            if (user.isMaster()) {
                view.setBackgroundColor(Color.WHITE);
                ViewUtils.setRightDrawable(context, R.drawable.ic_crown, holder.nickNameView);
            } else if (currentUserIsMaster) {
                view.setBackgroundResource(R.drawable.btn_bg2);
                ViewUtils.setRightDrawable(context, R.drawable.ic_arrow2, holder.nickNameView);
            } else {
                view.setBackgroundColor(Color.WHITE);
                // Only the right drawable is cleared and the other three are kept, because a
                // recycled row may still carry a crown or arrow from an earlier position.
                Drawable[] drawables = holder.nickNameView.getCompoundDrawables();
                holder.nickNameView.setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
            }

            return view;
        }

        class UserItemHolder {
            RoundedImageView avatarView;
            TextView nickNameView;
        }

    }

    // -----------------------广播接收-----------------------------
    private LocalBroadcast.OnEvent broadcastListener = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(final Context context, final String intentName, final LocalBroadcast.BroadcastParam broadcastParam) {
            // Only an unbind of this bike with unbindType 3 reloads the user list; other unbinds
            // are ignored here.
            if ("action_bike_un_bind".equals(intentName)) {
                BikeUnbindEvent unbindEvent = (BikeUnbindEvent) broadcastParam;
                if (bikeInfo.bike_id == unbindEvent.bikeId
                        && unbindEvent.unbindType == 3) {//当前车辆
                    loadBikeUsers();
                }
            }
            // This is a separate if, not an else-if, but the intent names differ, so at most one
            // branch runs per event.
            if ("action_un_bind_device".equals(intentName)) {
                UnbindDeviceEvent event = (UnbindDeviceEvent) broadcastParam;
                if (bikeInfo.bike_id == event.bikeId) {
                    loadBikeDevices();
                }
            } else if ("delete_user".equals(intentName)) {
                loadBikeUsers(); //重新加载用户列表

            } else if ("action_dev_info".equals(intentName)) {
                DevInfoEvent event = (DevInfoEvent) broadcastParam;
                if (bikeInfo.bike_id == event.getBikeId())//当前车辆,更新数据.
                {
                    loadBikeDevices();
                }
            }


        }

        @Override
        public String[] registerActions() {
            // These names match the four checked in onEvent; a new action needs to be added in
            // both places.
            return new String[]{
                    "action_bike_un_bind", "action_un_bind_device", "delete_user"
                    , "action_dev_info"
            };
        }
    };

}
