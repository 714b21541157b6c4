/*
 * Lets the user pick how long warning pushes are ignored for a bike, from a fixed list. Row labels
 * come from the WarnIgnore string array and the values sent to the server come from the
 * WarnIgnoreValue int array, so the two arrays must line up by index. The bike and device are
 * looked up in UserInfoStorage from intent extras, and the current choice is highlighted from the
 * device's stored setting. A tap sends the new value, then reloads the bike from the server before
 * moving the highlight and setting RESULT_OK.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.SelectableListAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class WarnIgnoreActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

    private HeaderBar pageHelper = new HeaderBar();

    private BikeInfoModel bike;
    private DeviceInfoModel device;

    private ListView listView;
    private IgnoreAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warn_ignore);

        pageHelper.bindActivityHeader(this);
        pageHelper.setTitle("");
        pageHelper.setBackButton(this);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        adapter = new IgnoreAdapter(context);
        listView.setAdapter(adapter);
        adapter.setItems(context.getResources().getStringArray(
                R.array.WarnIgnore));

        // The bike id arrives as "param". The device arrives as an index into bike.devices, not as
        // a device id.
        int bike_id = getIntent().getIntExtra("param", -1);
        int pos = getIntent().getIntExtra("param_dev_position", -1);

        bike = UserInfoStorage.getInstance().getBikeInfo(bike_id);
        device = bike.devices[pos];
        // The device model converts its stored ignore time back into a list position, which must
        // index into the WarnIgnore rows.
        adapter.setSelectedPosition(device.getPushIgoreTimePos(context));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The tapped row indexes the value array. For example, tapping the third row sends
        // WarnIgnoreValue[2].
        int[] vals = getResources().getIntArray(R.array.WarnIgnoreValue);
        // The request is keyed by bike id only; the device is not passed.
        HttpMethods.getInstance(context).setSamePushIgnoreTime(bike.bike_id, vals[position], new HttpListener() {

            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String result) {
                ResultV2 r = new ResultV2(result);
                if (r.checkSuccess(context)) {
                    // 设置完免打扰时间，刷新车辆信息；
                    HttpMethods.getInstance(context).getBikeListForId(bike.bike_id, new HttpListener() {

                        @Override
                        public void onPrepare() {
                        }

                        @Override
                        public void onResult(String result) {
                            hideLoading2();
                            ResultV2 r = new ResultV2(result);
                            if (r.checkSuccess(context)) {
                                // Re-reading from UserInfoStorage picks up the refreshed bike. The
                                // device is then found again by id, so both fields refer to the
                                // refreshed data rather than the earlier objects.
                                bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                                device = bike.getDeviceById(device.device_id);

                                // The highlight moves only after the refresh succeeds, so a failed
                                // update leaves the old choice shown.
                                adapter.setSelectedPosition(position);
                                setResult(Activity.RESULT_OK);
                            }
                        }
                    });
                } else {
                    hideLoading2();
                }
            }

        });
    }

    /**
     * Plain text rows whose colour comes from the base adapter's selection state via getColorFor.
     */
    private class IgnoreAdapter extends SelectableListAdapter<String> {

        public IgnoreAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView reuses rows, so a row is inflated only when none is offered. Colour and
            // text are set every time because a recycled row may still show another position's
            // state.
            if (convertView == null) {
                convertView = inflater.inflate(
                        android.R.layout.simple_list_item_1, null);
            }
            TextView item = (TextView) convertView;
            item.setTextColor(getColorFor(position));
            item.setText(getItemAt(position));
            return convertView;
        }

    }

}
