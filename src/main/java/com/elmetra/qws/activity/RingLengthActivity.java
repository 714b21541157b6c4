/*
 * Shows and saves a ring-duration choice. onCreate checks the radio button matching the stored
 * type. Each change stores both the type and a duration in seconds in AppStorage and sets
 * RESULT_OK. Type values 0, 1, 3, 5 and 10 map one-to-one to the five buttons.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

/**
 * 铃声时长
 */
public class RingLengthActivity extends BaseFragmentActivity implements android.widget.RadioGroup.OnCheckedChangeListener {

    private HeaderBar titleBar = new HeaderBar();
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_length);
        titleBar.bindActivityHeader(this);
        titleBar.setTitle("响铃时长设置");
        titleBar.setBackButton(this);

        radioGroup = (RadioGroup) findViewById(R.id.rgMinute);
        radioGroup.setOnCheckedChangeListener(this);

        // The listener is already set, so checking the stored choice here can call
        // onCheckedChanged and save the same values again.
        int type = AppStorage.getInstance(this.context).getType();
        selectRingLength(type);
    }

    public void selectRingLength(int length) {
        switch (length) {
            case 0:
                radioGroup.check(R.id.rbDealMinute);
                break;
            case 1:
                radioGroup.check(R.id.rbOneMinute);
                break;
            case 3:
                radioGroup.check(R.id.rbThreeMinute);
                break;
            case 5:
                radioGroup.check(R.id.rbFiveMinute);
                break;
            case 10:
                radioGroup.check(R.id.rbTenMinute);
                break;
            // Any other stored type checks nothing, leaving the layout's default state.
            default:
                break;
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // RESULT_OK is set on every change, even for an id that no branch below matches.
        setResult(RESULT_OK);
        if (checkedId == R.id.rbOneMinute) {
            // Duration is in seconds and type in minutes; for example, rbThreeMinute below stores
            // 180 and 3.
            AppStorage.getInstance(this.context).setRingDuration(1 * 60);
            AppStorage.getInstance(this.context).setType(1);
        } else if (checkedId == R.id.rbThreeMinute) {
            AppStorage.getInstance(this.context).setRingDuration(3 * 60);
            AppStorage.getInstance(this.context).setType(3);

        } else if (checkedId == R.id.rbFiveMinute) {
            AppStorage.getInstance(this.context).setRingDuration(5 * 60);
            AppStorage.getInstance(this.context).setType(5);

        } else if (checkedId == R.id.rbTenMinute) {
            AppStorage.getInstance(this.context).setRingDuration(10 * 60);
            AppStorage.getInstance(this.context).setType(10);

        } else if (checkedId == R.id.rbDealMinute) {
            // This button stores duration -1 with type 0, the type that selectRingLength maps back
            // to rbDealMinute.
            AppStorage.getInstance(this.context).setRingDuration(-1);
            AppStorage.getInstance(this.context).setType(0);

        }
    }

}
