/*
 * Shows a swipeable pager of the picture strings the caller passes in the "param" extra, opening
 * on the index passed in "param1" when one is given. The header shows the current position, and
 * the right delete icon asks for confirmation before it removes the visible page. After each
 * removal the remaining list is set as the RESULT_OK result, and the screen closes once no
 * pictures are left.
 */
package com.elmetra.qws.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elmetra.qws.adapter.CoverPagerAdapter;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

import java.util.ArrayList;

public class DevImgsActivity extends BaseFragmentActivity {

    private ViewPager viewPager;
    private CoverPagerAdapter adapter;
    private HeaderBar titleBar = new HeaderBar();
    /**
     * List handed in by the caller; loadImages passes it to the adapter.
     */
    private ArrayList<String> pictures;
    /**
     * Page to open on; -1 means the caller gave no start page.
     */
    private int position;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_imgs);

        // Unchecked cast, so the caller must put an ArrayList<String> under "param".
        pictures = (ArrayList<String>) getIntent().getSerializableExtra("param");
        position = getIntent().getIntExtra("param1", -1);
        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);
        titleBar.setRightIcon(R.drawable.icon_del, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty adapter there is nothing to delete, so no dialog is shown.
                if(adapter.getCount() > 0) {
                    new CustomDialog.Builder(context).setTitle("").setMessage("删除电动车图片")
                            .setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The page is removed first, so the title is then recomputed from the
                            // index the pager reports after the removal.
                            adapter.removeItem(viewPager.getCurrentItem());
                            updateTitle(viewPager.getCurrentItem());

                            // Hand the remaining pictures back to the caller
                            Intent intent = new Intent();
                            // The result is refreshed after every deletion, so the caller still
                            // gets the latest list if the user later leaves with the back button.
                            intent.putExtra("param", adapter.getItems());
                            setResult(RESULT_OK, intent);
                            // Removing the last picture closes the screen, because an empty pager
                            // has nothing to show.
                            if(adapter.getCount() == 0) {
                                finish();
                            }
                        }
                    }).setNegativeButton("", null).create().show();
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewPage);
        adapter = new CoverPagerAdapter(context);
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                updateTitle(viewPager.getCurrentItem());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The jump is posted because the adapter is still empty at this point; loadImages fills it
        // later in onCreate, and the posted runnable runs after that. The page change then fires
        // onPageSelected, which updates the title.
        if(position > -1) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(position, true);
                }
            });
        }

        loadImages();
    }

    private void loadImages() {
        adapter.setItems(pictures);
        // The title starts at the first page; a posted start-page jump corrects it afterwards.
        updateTitle(0);
    }

    /**
     * The position is zero-based and shown one-based, so index 2 of 5 pictures passes 3 and 5 to
     * the format.
     */
    private void updateTitle(int position) {
        if(adapter.getCount() > 0) {
            titleBar.setTitle(String.format("", position +1, adapter.getCount()));
        } else {
            titleBar.setTitle("");
        }
    }
}
