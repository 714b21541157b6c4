/*
 * Discovery screen with a header titled from R.string.title_find and a single store button that
 * opens StoreListActivity.
 */
package com.elmetra.qws.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetra.qws.activity.StoreListActivity;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class FindQwsFragment extends BaseFragment implements View.OnClickListener {
    private HeaderBar titleBar = new HeaderBar();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_qws, null);
        titleBar.bindFragmentHeader(this, view);
        titleBar.setTitleRes(R.string.title_find);

        view.findViewById(R.id.btnStore).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the store button is handled; clicks from any other id fall through the switch and
        // do nothing.
        switch (v.getId()) {
            case R.id.btnStore:
                startActivity(new Intent(activity, StoreListActivity.class));
        }
    }

    @Override
    public String getTitle() {
        return "FindQwsFragment";
    }
}
