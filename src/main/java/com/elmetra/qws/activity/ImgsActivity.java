/*
 * Shows a list of image paths as swipeable full-screen pages. start passes the paths and a
 * starting index as extras. onCreate fills a CoverPagerAdapter, posts a jump to the requested
 * page, and keeps the header title in step with the selected page through the page-change
 * listener.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.elmetra.qws.adapter.CoverPagerAdapter;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

import java.util.ArrayList;

/**
 * 查看单张或多张大图
 */
public class ImgsActivity extends BaseFragmentActivity {
    private ArrayList<String> imagePaths;
    private int position;
    private ViewPager viewPager;
    private CoverPagerAdapter adapter;

    private HeaderBar titleBar = new HeaderBar();

    /**
     * A position of -1 means no initial jump, so the pager stays on the first image.
     */
    public static void start(Context context, ArrayList<String> imagePaths, int position) {
        Intent i = new Intent(context, ImgsActivity.class);
        i.putExtra("param", imagePaths);
        i.putExtra("param1", position);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_imgs);

        // This unchecked cast matches the ArrayList that start puts under "param".
        imagePaths = (ArrayList<String>) getIntent().getSerializableExtra("param");
        position = getIntent().getIntExtra("param1", -1);

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);

        viewPager = (ViewPager) findViewById(R.id.viewPage);
        adapter = new CoverPagerAdapter(context);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reads getCurrentItem rather than the callback argument. Both hold the newly
                // selected index.
                updateTitle(viewPager.getCurrentItem());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The jump is posted to the pager's queue so it runs after onCreate returns. By then
        // showImages has filled the adapter. Called directly here, the pager would still have zero
        // pages.
        if (position > -1) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(position, true);
                }
            });
        }

        showImages();
    }

    private void showImages() {
        adapter.setImages(imagePaths);
        // The title starts at page 0. The posted jump later fires onPageSelected, which updates
        // the title to the requested page.
        updateTitle(0);
    }

    private void updateTitle(int position) {
        // Passes the page number one-based (index 2 becomes 3) together with the total, and clears
        // the title when there are no images.
        if (adapter.getCount() > 0) {
            titleBar.setTitle(String.format("", position + 1,
                    adapter.getCount()));
        } else {
            titleBar.setTitle("");
        }
    }
}
