/*
 * Shows a battery card with an ImageSwitcher that fades between images and a progress bar.
 * onCreate reads bike and device models from the arguments. A tap on the root view forwards both
 * models to BatteryActivity. A tap on the battery image starts a background thread that steps the
 * progress bar from 1 to 100. makeView supplies the switcher's child views, so the factory must be
 * set before any image is shown.
 */
package com.elmetra.qws.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.elmetra.qws.activity.BatteryActivity;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.view.BatteryView;
import com.elmetra.submarine.R;

/**
 * 电池卡片碎片
 */

public class BatteryCardFragment extends LocationFragment implements View.OnClickListener,ViewSwitcher.ViewFactory,BatteryView.ProgressListener {

    private ImageSwitcher batterySwitcher;
    private ProgressBar progressBar;
    private BikeInfoModel bikeInfo;
    private DeviceInfoModel deviceInfo;
    private ImageView chargingIcon;
    private ImageView accIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so the fragment must be created with an
        // argument bundle; the same two keys are reused for the extras sent to BatteryActivity.
        this.bikeInfo = (BikeInfoModel) getArguments().getSerializable("param_bike_detail");
        this.deviceInfo = (DeviceInfoModel) getArguments().getSerializable("param_dev_detail");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout params of card_battery are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.card_battery, null);
        view.findViewById(R.id.rootView).setOnClickListener(this);
        batterySwitcher = (ImageSwitcher) view.findViewById(R.id.ivBatteryBg);
        progressBar = (ProgressBar) view.findViewById(R.id.ProBarBattery);
        accIcon = (ImageView) view.findViewById(R.id.ivAcc);
        chargingIcon = (ImageView) view.findViewById(R.id.ivCharging);

        batterySwitcher.setOnClickListener(this);
        accIcon.setOnClickListener(this);
        // setFactory has to come before initBatteryAnimation, because ImageSwitcher builds its
        // children from makeView and setImageDrawable needs them to exist.
        batterySwitcher.setFactory(this);
        initBatteryAnimation();
        return view;
    }
    private void initBatteryAnimation(){
        batterySwitcher.setImageDrawable(getResources().getDrawable(R.drawable.icon_batt_card_normal));
        // Uses the platform fade animations: the new image fades in while the old one fades out.
        Animation in= AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        batterySwitcher.setInAnimation(in);
        batterySwitcher.setOutAnimation(out);
    }

    /**
     * A non-static inner class, so each thread keeps a reference to the fragment and reads its
     * progressBar field.
     */
    class  ProgressThread extends  Thread{
        @Override public void run() {
            // Sets 1 through 100 with a 500 ms pause after each step, so a full run takes about 50
            // seconds.
            super.run(); for (int i = 1; i <= 100; i++) {
                progressBar.setProgress(i); SystemClock.sleep(500); } }
    }

    @Override
    public int getLayoutWeight() {
        // Returns 0, while the other cards return Codes.TYPE_THIRD.
        return 0;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Two separate ifs; the ids differ, so at most one branch runs per click.
        if (R.id.rootView==id){
            Intent intent=new Intent(context, BatteryActivity.class);
            intent.putExtra("param_bike_detail",this.bikeInfo);
            intent.putExtra("param_dev_detail",this.deviceInfo);
            startActivity(intent);
        }
        if (R.id.ivBatteryBg==id){
            // Each tap starts a new thread, so repeated taps run several loops at once, all
            // writing to the same bar.
            new ProgressThread().start();
        }
    }



    @Override
    public View makeView() {
        ImageView i=new ImageView(context);
        // Each child fills the switcher, so the outgoing and incoming images overlap fully while
        // they fade.
        i.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.MATCH_PARENT,ImageSwitcher.LayoutParams.MATCH_PARENT));
        return i;
    }

    @Override
    public void onProgressChanged(int progress) {

    }
}
