/*
 * Shows four service buttons; a click opens a titled web page through OptionActivity, at an
 * industry map URL that UrlBuilder builds from a category number fixed for each button and that
 * AppConfig then wraps. A user who is not logged in is sent to LoginActivity instead, and the
 * click opens nothing else.
 */
package com.elmetra.qws.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetra.qws.activity.LoginActivity;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.UrlBuilder;
import com.elmetra.submarine.R;

public class IndustryMapFragment extends LocationFragment implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_industry_map, null);
        rootView.findViewById(R.id.btnCharging).setOnClickListener(this);
        rootView.findViewById(R.id.btnCheer).setOnClickListener(this);
        rootView.findViewById(R.id.btnService).setOnClickListener(this);
        rootView.findViewById(R.id.btnRescue).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The login check runs before the button is identified, so every button leads to the login
        // screen while logged out.
        if (!HttpMethods.getInstance(context).isLoggedIn()) {
            startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        int id = v.getId();
        if (R.id.btnCharging == id) {
            Intent param = new Intent();

            param.putExtra("param_title", "充电");
            // Each button passes its own category number to buildIndustryMapUrl, and the result is
            // wrapped by getWebUrl.
            param.putExtra("param_url", AppConfig.getInstance().getWebUrl(new UrlBuilder().buildIndustryMapUrl(context, 3)));
            OptionActivity.startWebWithIntent(context, param);
        } else if (R.id.btnCheer == id) {
            Intent param = new Intent();
            param.putExtra("param_title", "打气");
            param.putExtra("param_url", AppConfig.getInstance().getWebUrl(new UrlBuilder().buildIndustryMapUrl(context, 5)));
            OptionActivity.startWebWithIntent(context, param);
        } else if (R.id.btnService == id) {
            Intent param = new Intent();

            param.putExtra("param_title", "维修");
            param.putExtra("param_url", AppConfig.getInstance().getWebUrl(new UrlBuilder().buildIndustryMapUrl(context, 1)));
            OptionActivity.startWebWithIntent(context, param);
        } else if (R.id.btnRescue == id) {
            Intent param = new Intent();

            param.putExtra("param_title", "救援");
            param.putExtra("param_url", AppConfig.getInstance().getWebUrl(new UrlBuilder().buildIndustryMapUrl(context, 9)));
            OptionActivity.startWebWithIntent(context, param);
        }
    }

    @Override
    public int getLayoutWeight() {
        // CarFragment puts this card in a group of its own, which goes through onItemSelected and
        // never reads this weight.
        return 0;
    }
}
