/*
 * Lists the alarm functions of one device with the sound currently set for each, and opens
 * WarnSoundActivity for the function tapped. Bike and device ids arrive from start(). loadSounds
 * looks both up in UserInfoStorage and fills the list from the device's alertor sound models,
 * closing the screen if either is missing. Function and sound labels are resolved through two
 * string arrays passed to getFuncText and getSoundText. When the sound screen reports RESULT_OK,
 * the list is rebuilt from storage and RESULT_OK is passed on to this screen's caller.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.AlertorSoundModel.SoundModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class WarnSoundTypeActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

    private HeaderBar pageHelper = new HeaderBar();
    private String[] funcTexts, soundTexts;
    private int bikeId, deviceId;
    private ListView listView;
    private SoundTypeAdapter adapter;

    public static void start(Activity activity, int bikeId, int deviceId, int requestCode) {
        Intent intent = new Intent(activity, WarnSoundTypeActivity.class);
        intent.putExtra("param_bike_id", bikeId);
        intent.putExtra("param_dev_id", deviceId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as WarnSoundActivity, which provides the list view with id list.
        setContentView(R.layout.activity_warn_sound);

        pageHelper.bindActivityHeader(this);
        pageHelper.setTitle("");
        pageHelper.setBackButton(this);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        adapter = new SoundTypeAdapter(context);
        listView.setAdapter(adapter);

        // Both label arrays are loaded once and kept in fields, because the adapter and
        // onItemClick both use them.
        funcTexts = getResources().getStringArray(R.array.WarnFuncTexts);
        soundTexts = getResources().getStringArray(R.array.WarnSoundTexts);
        bikeId = getIntent().getIntExtra("param_bike_id", 0);
        deviceId = getIntent().getIntExtra("param_dev_id", 0);

        loadSounds();
    }

    /**
     * Runs from onCreate and again after each successful change. It rereads the bike from
     * UserInfoStorage each time, so it shows whatever the last server refresh stored.
     */
    private void loadSounds() {
        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        if (bike == null) {
            AppUtil.makeGeneralToastFromResource(context, R.string.error_bike_unbind);
            finish();
            return;
        }
        DeviceInfoModel device = bike.getDeviceById(deviceId);
        if (device == null) {
            AppUtil.makeGeneralToastFromResource(context, R.string.error_device_unbind);
            finish();
            return;
        }

        // Replaces the adapter's rows with the device's current sound models.
        adapter.setItems(device.func.alertor.alertor_sound.sounds);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        SoundModel item = adapter.getItemAt(position);
        // Passes the model's function number along with its label as the title. The request code
        // is fixed at 1, and onActivityResult does not check it.
        WarnSoundActivity.start(this, item.getFuncText(funcTexts), item.func, bikeId, deviceId, 1);
    }

    private class SoundTypeAdapter extends BaseListAdapter<SoundModel> {

        public SoundTypeAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_sound_type, null);
            }
            SoundModel item = getItemAt(position);
            TextView textView1 = (TextView) convertView.findViewById(R.id.text1);
            // The second text view is found by the support library's text2 id, so item_sound_type
            // must use that id.
            TextView textView2 = (TextView) convertView.findViewById(android.support.v4.R.id.text2);

            textView1.setText(item.getFuncText(funcTexts));
            textView2.setText(item.getSoundText(soundTexts));
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever its request code, rebuilds the list and forwards RESULT_OK, so
        // the screen that started this one learns of the change.
        if (Activity.RESULT_OK == resultCode) {
            loadSounds();

            setResult(Activity.RESULT_OK);
        }
    }

}
