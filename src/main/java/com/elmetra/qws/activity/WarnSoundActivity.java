/*
 * Lets the user choose which sound one alarm function of a device plays, previewing each option as
 * it is tapped. The function number, bike id and device id arrive as extras from start(). The bike
 * and device are looked up in UserInfoStorage, and the screen closes with a toast if either is
 * missing. A new pick is sent to the server and the bike is reloaded, and only then does the
 * highlight move and RESULT_OK get set. getSoundResId maps a function and sound option to a
 * bundled raw clip for the preview.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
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
import com.elmetra.qws.model.AlertorSoundModel.SoundModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class WarnSoundActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

    private HeaderBar pageHelper = new HeaderBar();
    /**
     * func selects which alarm function is edited. The same number goes to getSoundResId, to
     * getSoundModel and to the server call.
     */
    private int func, bikeId, deviceId;
    private SoundModel sound;
    private ListView listView;
    private SoundAdapter adapter;

    /**
     * title becomes the header text. The caller chooses requestCode so it can tell this result
     * apart from others.
     */
    public static void start(Activity activity, String title, int func, int bikeId, int deviceId, int requestCode) {
        Intent intent = new Intent(activity, WarnSoundActivity.class);
        intent.putExtra("param", title);
        intent.putExtra("func", func);
        intent.putExtra("param_bike_id", bikeId);
        intent.putExtra("param_dev_id", deviceId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warn_sound);

        func = getIntent().getIntExtra("func", -1);
        bikeId = getIntent().getIntExtra("param_bike_id", 0);
        deviceId = getIntent().getIntExtra("param_dev_id", 0);
        String title = getIntent().getStringExtra("param");

        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        // A missing bike or device ends the screen before any views are bound, so the rest of
        // onCreate can rely on both.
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

        pageHelper.bindActivityHeader(this);
        pageHelper.setTitle(title);
        pageHelper.setBackButton(this);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        adapter = new SoundAdapter(context);
        listView.setAdapter(adapter);
        // A row's index is used directly as the sound number, so position 0 is sound 0. That is
        // why sound.sound can serve as the selected position and the tapped position as the new
        // value.
        adapter.setItems(context.getResources().getStringArray(R.array.WarnSoundTexts));

        // Reads the current sound setting for this function from the device's alertor data.
        sound = device.func.alertor.alertor_sound.getSoundModel(func);
        adapter.setSelectedPosition(sound.sound);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Every tap previews its sound, including a tap on the row already selected. Only a
        // different row triggers the server update.
        playSound(position);
        if (position != adapter.getSelectedPosition()) {
            HttpMethods.getInstance(context).setAlarmSound(bikeId, deviceId, func, position, new HttpListener() {

                @Override
                public void onPrepare() {
                    showLoading2();
                }

                @Override
                public void onResult(String result) {
                    ResultV2 r = new ResultV2(result);
                    if (r.checkSuccess(context)) {
                        // The bike is fetched again so that UserInfoStorage holds the new setting.
                        // WarnSoundTypeActivity rereads storage when it gets RESULT_OK.
                        HttpMethods.getInstance(context).getBikeListForId(bikeId, new HttpListener() {

                            @Override
                            public void onPrepare() {
                            }

                            @Override
                            public void onResult(String result) {
                                // Hidden here or in the else branch, so the indicator covers both
                                // requests.
                                hideLoading2();
                                ResultV2 r = new ResultV2(result);
                                if (r.checkSuccess(context)) {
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
    }

    private class SoundAdapter extends SelectableListAdapter<String> {

        public SoundAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(
                        android.R.layout.simple_list_item_1, null);
                convertView.setPadding(0, convertView.getTop(), convertView.getRight(), convertView.getBottom());
            }
            TextView item = (TextView) convertView;
            item.setTextColor(getColorFor(position));
            item.setText(getItemAt(position));
            return convertView;
        }
    }

    /**
     * Holds the most recent preview player, so the next tap can stop it and onDestroy can release
     * it.
     */
    MediaPlayer player;

    /**
     * Stops any running preview first so clips do not overlap. Options with no clip play nothing,
     * because getSoundResId returns -1 for them; sound 0 is one such option for every function.
     */
    private void playSound(int sound) {
        if (null != player) {
            player.stop();
        }
        int res = getSoundResId(func, sound);
        if (res > 0) {
            player = MediaPlayer.create(context, res);
            player.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player of the last preview when the screen is destroyed.
        if (null != player) {
            player.release();
        }
    }

    // Raw sound resource for an alarm function and sound option, or -1 if there is none
    public static int getSoundResId(int func, int sound) {
        // Functions 1 to 5 each have clips only for sound options 1 and 2. For example, func 3
        // with sound 2 returns R.raw.sound_find_car_common, while func 6 or sound 0 falls through
        // to -1.
        if (func == 1) {
            if (sound == 1) {
                return R.raw.sound_removal_relieve;
            } else if (sound == 2) {
                return R.raw.sound_removal_common;
            }

        } else if (func == 2) {
            if (sound == 1) {
                return R.raw.sound_fortified_relieve;
            } else if (sound == 2) {
                return R.raw.sound_fortified_common;
            }

        } else if (func == 3) {
            if (sound == 1) {
                return R.raw.sound_find_car_relieve;
            } else if (sound == 2) {
                return R.raw.sound_find_car_common;
            }

        } else if (func == 4) {
            if (sound == 1) {
                return R.raw.sound_low_relieve;
            } else if (sound == 2) {
                return R.raw.sound_low_common;
            }

        } else if (func == 5) {
            if (sound == 1) {
                return R.raw.sound_high_relieve;
            } else if (sound == 2) {
                return R.raw.sound_high_common;
            }

        }
        return -1;
    }

}
