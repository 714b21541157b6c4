/*
 * Shows the add-store screen: it inflates the layout and binds the header bar, giving it a title
 * and a back button that is handed this activity.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.view.View;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

/**
 * 添加商家
 */
public class AddStoreActivity extends BaseFragmentActivity implements View.OnClickListener {

    private HeaderBar titleBar = new HeaderBar();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_store);

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }


}
