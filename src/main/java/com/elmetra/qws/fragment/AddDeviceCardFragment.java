/*
 * Shows a card that plays a number animation and sends every tap either to the login screen or to
 * the add-bike screen. The choice depends on whether the user is logged in at the moment of the
 * tap. onCreate reads an optional serialized BikeInfoModel under "param" before onCreateView
 * builds the view and starts the animation.
 */
package com.elmetra.qws.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetra.qws.activity.AddBikeActivity;
import com.elmetra.qws.activity.LoginActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.view.ScorllNumView;
import com.elmetra.submarine.R;

/**
 * 添加设备碎片
 */
public class AddDeviceCardFragment extends LocationFragment implements View.OnClickListener {

    private ScorllNumView scoreView;
    private BikeInfoModel bikeInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() returns null when no bundle was set, so this guard leaves bikeInfo null
        // instead of throwing.
        if(args!=null) {
            this.bikeInfo =(BikeInfoModel) args.getSerializable("param");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout params of the root of card_dev_add are not
        // resolved against any container.
        View view = inflater.inflate(R.layout.card_dev_add, null);
        this.scoreView = (ScorllNumView) view.findViewById(R.id.scoreNumView);
        view.findViewById(R.id.cardCar).setOnClickListener(this);
        // The root view, the card area and the number view share this listener, so a tap anywhere
        // on the card leads to the same navigation.
        view.setOnClickListener(this);

        this.scoreView.setOnClickListener(this);

        // Runs on every view creation, so the animation replays whenever the view is rebuilt.
        this.startScoreAnimation();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public int getLayoutWeight() {
        return Codes.TYPE_THIRD;
    }

    private void animateScore(boolean animate) {
        // Passes the flag through with a fixed target of 100.
        this.scoreView.animateTo(animate, 100);
    }

    private void startScoreAnimation() {
        this.animateScore(true);
    }

    @Override
    public void onClick(View v) {
        // Login state is checked on each click rather than cached, so a login made in the meantime
        // takes effect on the next tap.
        if (!HttpMethods.getInstance(context).isLoggedIn()) {
            startActivity(new Intent(context, LoginActivity.class));
        } else {
            startActivity(new Intent(context, AddBikeActivity.class));
        }
    }
}
