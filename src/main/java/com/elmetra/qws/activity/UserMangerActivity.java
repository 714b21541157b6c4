/*
 * Shows one user's details for a bike and lets the owner edit that user's remark or remove the
 * user. The launcher passes the user, a device list and the bike id as extras, and onCreate reads
 * them back to fill the text fields. Tapping the remark row opens EditRemarkActivity. A result
 * from it updates the shown remark and is forwarded to this screen's own caller through setResult.
 * Deleting goes through a confirmation dialog, then a server call, then a local broadcast and
 * finish.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.DevUsersModel.BikeUserModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

import java.util.ArrayList;

public class UserMangerActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Request code used both by start() when opening this screen and by this screen when opening
     * EditRemarkActivity. onActivityResult only acts on results that carry it.
     */
    public static final int REQUEST_CODE = 1;

    private HeaderBar pageHelper = new HeaderBar();
    private RelativeLayout remarkButton;
    private TextView remarkText, phoneText, bindTimeText;
    private TextView deleteButton;
    private BikeUserModel bikeUser;
    private ArrayList<DeviceInfoModel> devices;
    private int bikeId;

    /**
     * Starts this screen for a result so the caller receives remark changes. The extra keys used
     * here must match the ones read back in onCreate.
     */
    public static void start(Activity activity, BikeUserModel bikeUser, ArrayList<DeviceInfoModel> devices, int bikeId) {
        Intent intent = new Intent(activity, UserMangerActivity.class);
        intent.putExtra("param", bikeUser);
        intent.putExtra("devices", devices);
        intent.putExtra("bike_id", bikeId);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manger);

        pageHelper.bindActivityHeader(this);
        pageHelper.setBackButton(this);

        Intent intent = getIntent();
        // The extras come back as Serializable and are cast to the types start() put in. bike_id
        // falls back to -1, and showDeleteDialog treats that value as no bike.
        bikeUser = (BikeUserModel) intent.getSerializableExtra("param");
        devices = (ArrayList<DeviceInfoModel>) intent.getSerializableExtra("devices");
        bikeId = intent.getIntExtra("bike_id", -1);

        remarkButton = (RelativeLayout) findViewById(R.id.btnRemark);
        remarkText = (TextView) findViewById(R.id.tvRemark);
        phoneText = (TextView) findViewById(R.id.tvPhone);
        bindTimeText = (TextView) findViewById(R.id.tvBindedTime);
        deleteButton = (TextView) findViewById(R.id.btnDelUser);

        remarkButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // The fields are filled from the passed user only once. Later remark edits update
        // remarkText directly in onActivityResult.
        remarkText.setText(bikeUser.getCommentName());
        phoneText.setText(bikeUser.phone_num);
        bindTimeText.setText(bikeUser.created_time);

        LinearLayout layoutDevices = (LinearLayout) findViewById(R.id.layoutDevices);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDelUser:
                //删除用户
                showDeleteDialog();
                break;
            case R.id.btnRemark:
                // The remark shown on screen, not the model's value, is sent, so the editor starts
                // from any edit already made here.
                Intent intent = new Intent(context, EditRemarkActivity.class);
                intent.putExtra("param", remarkText.getText().toString());
                intent.putExtra("param_bike_id", bikeId);
                intent.putExtra("param_user_id", bikeUser.user_id);
                startActivityForResult(intent, REQUEST_CODE);
                break;
        }
    }

    /**
     * Builds a confirmation dialog that names the user by nickname. Only the positive button does
     * any work; the negative listener is empty.
     */
    private void showDeleteDialog() {
        new CustomDialog.Builder(context)
                .setTitle("")
                .setMessage("删除用户后，用户" + bikeUser.nick_name + "将不能使用您的车辆")
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With the default bike id of -1, confirming sends no request.
                        if (bikeId != -1) {
                            HttpMethods.getInstance(UserMangerActivity.this).deleteBikeUser(bikeId,
                                    bikeUser.user_id, new HttpListener() {

                                        @Override
                                        public void onPrepare() {
                                        }

                                        @Override
                                        public void onResult(String result) {
                                            // The raw response is wrapped in ResultV2, and
                                            // isSuccess receives the context. If it does not
                                            // report success, this screen stays open and nothing
                                            // is broadcast.
                                            ResultV2 r = new ResultV2(result);
                                            if (r.isSuccess(context)) {
                                                showToast("用户删除成功！");
                                                // The "delete_user" broadcast tells any registered
                                                // listeners about the removal. It is sent before
                                                // finish().
                                                LocalBroadcast.getInstance().send("delete_user");
                                                finish();
                                            }

                                        }
                                    });
                        }
                    }
                })
                .setNegativeButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks must match before anything is done. The same data is passed on through
        // setResult, so the caller of start() also receives the new remark in its "param" extra.
        if (Activity.RESULT_OK == resultCode && REQUEST_CODE == requestCode) {
            setResult(Activity.RESULT_OK, data);
            String remark = data.getStringExtra("param");
            remarkText.setText(remark);
        }
    }


}
