/*
 * Shows the data review layout under a header bar with an empty title and a back button, and does
 * nothing else.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

/**
 * 数据回顾
 */
public class DataReviewActivity extends BaseFragmentActivity{

    private HeaderBar titleBar = new HeaderBar();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_review);
        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);
    }
}
