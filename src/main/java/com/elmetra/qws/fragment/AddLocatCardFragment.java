/*
 * Shows a card with two buttons over a blurred panel: one adds a device and one opens a shop page.
 * Adding a device first checks the login state and opens the login screen when the user is not
 * logged in. Buying opens the shop without that check. onCreateView inflates the layout, wires the
 * clicks and then sets up the blur against the root layout and the window background. For that
 * reason the fragment must be attached to an activity when its view is built.
 */
package com.elmetra.qws.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetra.qws.activity.ALiActivity;
import com.elmetra.qws.activity.CaptureActivity;
import com.elmetra.qws.activity.LoginActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.view.blur.BlurView;
import com.elmetra.submarine.R;

/**
 * 添加定位器卡片碎片
 */

public class AddLocatCardFragment extends LocationFragment implements View.OnClickListener {
    public static final String TAG = "CardAddLocatFragment";

    private ViewGroup rootLayout;
    private BlurView blurView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container without attaching it, so the root's layout params resolve
        // against that container.
        View view = inflater.inflate(R.layout.card_add_locat, container, false);
        this.rootLayout = (ViewGroup) view.findViewById(R.id.layoutLocalRoot);
        this.blurView = (BlurView) view.findViewById(R.id.layoutAddLocat);
        view.findViewById(R.id.btnAddDevice).setOnClickListener(this);
        view.findViewById(R.id.btnBuyDevice).setOnClickListener(this);
        // The blur panel gets this listener too, but onClick has no case for its id, so a tap on
        // it falls through the switch and does nothing.
        this.blurView.setOnClickListener(this);
        this.applyBlur(this.blurView);
        return view;
    }

    private void applyBlur(BlurView blurView) {
        // getActivity() is dereferenced here, which works during onCreateView because the fragment
        // is attached at that point.
        Drawable windowBackground = this.getActivity().getWindow().getDecorView().getBackground();
        // rootLayout must already be found, which is why applyBlur is called only after the
        // findViewById calls; the radius is fixed at 4.
        blurView.setupWith(this.rootLayout).setWindowBackground(windowBackground).setBlurRadius(4.0F);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnAddDevice:
                // Login state is read on every tap, so a login finished in the meantime leads
                // straight to the scan screen.
                if (!HttpMethods.getInstance(context).isLoggedIn()) {
                    startActivity(new Intent(context, LoginActivity.class));
                } else {
                    CaptureActivity.startAddBike(context);
                }
                break;
            case R.id.btnBuyDevice:
                // The constant 2 is handed to ALiActivity.createShopIntent unchanged.
                Intent intent = ALiActivity.createShopIntent(context, 2);
                startActivity(intent);
                break;
        }
    }


    @Override
    public int getLayoutWeight() {
        return Codes.TYPE_THIRD;
    }
}
