/*
 * Lets the user page through a bike's cover image URLs, delete the current one, or set it as the
 * bike's cover on the server. readIntent must run before initViews, because the adapter is filled
 * from coverUrls and the page listener reads coverLimit. Each deletion returns RESULT_OK with the
 * remaining URLs under "param", and the screen closes when none remain. A successful set-cover
 * request shows a toast, requests the bike list and broadcasts a CoverSetEvent with the URL and
 * bike id.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter.CoverPagerAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.event.CoverSetEvent;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

import java.util.ArrayList;

/**
 * 按个封面界面
 */
public class BikeCoverActivity extends BaseFragmentActivity implements View.OnClickListener{

    private ViewPager coverPager;
    private Button setCoverButton;
    private Button deleteButton;
    private int bikeId;
    private ArrayList<String> coverUrls;
    private CoverPagerAdapter adapter;
    private int initialPosition;
    private int coverLimit;
    HeaderBar titleBar = new HeaderBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_cover);

        readIntent();

        initViews();
    }

    /**
     * 读取意图
     */
    private void readIntent() {
        Intent intent = getIntent();
        // Missing extras default to -1. A -1 initialPosition skips the initial jump, and a -1
        // coverLimit hides set-cover on every page selected.
        bikeId = intent.getIntExtra("param_bike_id", -1);
        coverUrls = (ArrayList<String>) intent.getSerializableExtra("param");
        initialPosition = intent.getIntExtra("param1", -1);
        coverLimit = intent.getIntExtra("param2", -1);
    }

    private void initViews() {
        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);
        coverPager = (ViewPager) findViewById(R.id.vp_cover);
        deleteButton = (Button) findViewById(R.id.btn_del);
        setCoverButton = (Button) findViewById(R.id.btn_setCover);
        adapter = new CoverPagerAdapter(this);
        adapter.setData(coverUrls);
        coverPager.setAdapter(adapter);
        // The jump is posted to run after the current UI work, once the adapter has been attached.
        // The scroll is animated because of the true argument.
        if (initialPosition > -1) {
            coverPager.post(new Runnable() {
                @Override
                public void run() {
                    coverPager.setCurrentItem(initialPosition, true);
                }
            });
        }
        coverPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only pages below coverLimit can be set as the cover; with coverLimit 3,
                // positions 0 to 2 show the button and position 3 or later hides it.
                if(position > coverLimit -1){
                    setCoverButton.setVisibility(View.GONE);
                }else{
                    setCoverButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        deleteButton.setOnClickListener(this);
        setCoverButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Read at click time and made final, so the asynchronous set-cover callback uses the page
        // that was current when clicked.
        final int currentItem = coverPager.getCurrentItem();
        Log.d("BikeCoverActivity", "currentItem:" + currentItem);
        int id = v.getId();
        if (id == R.id.btn_del) {
            // Removes the URL from the list and hands the list to the adapter again, so the pager
            // reflects the deletion.
            coverUrls.remove(currentItem);
            adapter.setData(coverUrls);

            Intent intent = new Intent();
            intent.putStringArrayListExtra("param", adapter.getData());
            // The result is set on every deletion, so the caller receives the current list even if
            // the user leaves later with back.
            setResult(RESULT_OK, intent);

            // Deleting the last cover closes the screen, since no page is left to show.
            if (adapter.getCount() == 0) {
                finish();
            }
        } else if (id == R.id.btn_setCover) {
            HttpMethods.getInstance(this).setBikeCover(bikeId, coverUrls.get(currentItem), new HttpListener() {
                @Override
                public void onPrepare() {}

                @Override
                public void onResult(String json) {
                    ResultV2 result = new ResultV2(json);
                    if (result.checkSuccess(BikeCoverActivity.this)) {
                        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                        refreshCovers();
                        // The event carries the URL at the clicked index and the bike id, so
                        // listeners can update that bike's cover.
                        LocalBroadcast.getInstance().sendWithParam("cover_set", new CoverSetEvent(coverUrls.get(currentItem), bikeId));
                    }
                }
            });
        }
    }

    private void refreshCovers() {
        HttpMethods.getInstance(this).getBikeList(new HttpListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onResult(String json) {
            }

        });
    }
}
