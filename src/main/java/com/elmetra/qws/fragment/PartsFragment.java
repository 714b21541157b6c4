/*
 * Builds a card for one bike from the card_parts layout, reading the bike and a type flag from the
 * fragment arguments in the same way as the insurance card, and reports a layout weight to its
 * location-based host. onCreateView only keeps a reference to the insurance layout view, so the
 * card shows the layout as inflated.
 */
package com.elmetra.qws.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.LoginActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.fragment.base.MapCallback;
import com.elmetra.qws.model.InsuranceActivityModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.submarine.R;

import java.util.List;

public class PartsFragment extends LocationFragment{
    private View insuranceLayout;
    private TextView titleText;
    private LinearLayout container;
    private BikeInfoModel bikeInfo;
    private View actionView;
    private LayoutInflater inflater;//布局填充器

    private List<InsuranceActivityModel.ListBean> insuranceList;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments must be non-null and hold a BikeInfoModel under "param"; the bike is kept
        // for the fragment's lifetime.
        bikeInfo = (BikeInfoModel) args.getSerializable("param");
        // The "type" flag defaults to false when the argument is absent.
        typeFlag = getArguments().getBoolean("type", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_parts, null);
        insuranceLayout = view.findViewById(R.id.layoutInsurances);
        return view;
    }

    @Override
    public int getLayoutWeight() {
        // Same weight constant as the insurance and remote control cards.
        return Codes.TYPE_THIRD;
    }


    private boolean typeFlag = false;

    /**
     * Des:入口显示状态切换
     * <p/>
     */
    private void refreshEntry() {
        if (insuranceLayout.getVisibility() == View.GONE) {
            if (typeFlag) {
                insuranceLayout.setVisibility(View.VISIBLE);
                actionView.setVisibility(View.VISIBLE);
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!HttpMethods.getInstance(context).isLoggedIn()) {
                            startActivity(new Intent(context,LoginActivity.class));
                        }
                    }
                });
            } else {
                final MapCallback host = getParentHost();
                if (host != null) {
                    host.onStateChanged(getLocation());
                }
            }
        }
    }

}
