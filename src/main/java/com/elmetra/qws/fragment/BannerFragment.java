/*
 * Shows a swipeable image carousel built from the model passed in the "param" argument, with one
 * indicator dot per image and a timer that advances the page. onCreateView runs a fixed order:
 * loadData copies each list entry's picture and url into two parallel lists, initViews builds the
 * dots and then the pager, and startAutoScroll posts the first advance. The page-change listener
 * keeps the dots in step with the pager through the shared selectedDot index. BannerAdapter reads
 * the same two lists to build pages and to open the matching url on tap, and the posted task is
 * removed when the view or fragment is destroyed.
 */
package com.elmetra.qws.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.InsuranceActivityModel;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片切换fragment
 */
public class BannerFragment extends BaseFragment {
    private View rootView;
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private BannerAdapter adapter;
    /**
     * Parallel to urls: index i of both lists comes from the same list entry, so the adapter can
     * pair a page's image with its link.
     */
    private ArrayList<String> pictures = new ArrayList<>();
    private ArrayList<String> urls = new ArrayList<>();
    /**
     * Index of the dot drawn as selected; starts at 0 to match the first dot addDots highlights
     * and the pager's initial page.
     */
    int selectedDot = 0;

    /**
     * Runs the auto-scroll task; the same instance must be used to remove it in onDestroyView and
     * onDestroy.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Order matters: loadData fills the lists that initViews needs for the dot count and the
        // adapter, and initViews assigns viewPager, which the auto-scroll task reads.
        rootView = inflater.inflate(R.layout.fragment_indicator, container, false);
        loadData();
        initViews(rootView);
        startAutoScroll();
        return rootView;
    }

    /**
     * Kept in a field so the destroy callbacks can remove the exact instance that was posted.
     */
    private Runnable autoScrollTask;
    /**
     * Scratch value for the auto-scroll step, re-read from the pager on every run so manual swipes
     * are taken into account.
     */
    int currentPosition;

    /**
     * 开启自动滚动轮播
     */
    private void startAutoScroll() {
        autoScrollTask = new Runnable() {
            @Override
            public void run() {
                // The next page wraps to 0 after the last one: with 3 pictures, item 2 gives 2 + 1
                // >= 3, so it returns to item 0; with no pictures it always sets item 0.
                currentPosition = viewPager.getCurrentItem();
                if (currentPosition + 1 >= pictures.size()) {
                    currentPosition = 0;
                } else {
                    currentPosition++;
                }
                viewPager.setCurrentItem(currentPosition);
                // The task reposts itself every 3000 ms. The chain only ends when onDestroyView
                // or onDestroy removes the callback.
                handler.postDelayed(this, 3000L);
            }
        };
        // The first advance happens 3000 ms after the view is created.
        handler.postDelayed(autoScrollTask, 3000L);
    }

    private void loadData() {
        // Requires arguments holding an InsuranceActivityModel under "param" with a non-null list;
        // a missing bundle, model or list throws here before any view is set up.
        InsuranceActivityModel model = (InsuranceActivityModel) getArguments().
                getSerializable("param");
        List<InsuranceActivityModel.ListBean> list = model.getList();
        // Cleared first so that a second onCreateView on the same fragment, which reruns loadData,
        // does not append the entries again.
        pictures.clear();
        urls.clear();
        for (int i = 0; i < list.size(); i++) {
            InsuranceActivityModel.ListBean bean = list.get(i);
            pictures.add(bean.getPicture());
            urls.add(bean.getUrl());
        }
    }

    private void initViews(View rootView) {
        // addDots runs first because it assigns dotsLayout, which the page-change listener reads.
        addDots(pictures);
        setupViewPager(pictures, urls, rootView);
    }

    private void setupViewPager(final ArrayList<String> pictures, final ArrayList<String> urls, View rootView) {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both dots are looked up by index; if either index has no child, nothing changes
                // and selectedDot keeps its old value. Moving from page 0 to 1 resets dot 0,
                // highlights dot 1 and stores 1.
                View curDotParent = dotsLayout.getChildAt(position);
                View preDotParent = dotsLayout.getChildAt(selectedDot);
                if (curDotParent != null && preDotParent != null) {
                    ImageView curDotView = (ImageView) curDotParent;
                    ImageView preDotView = (ImageView) preDotParent;
                    preDotView.setImageResource(R.drawable.index_unselected);
                    curDotView.setImageResource(R.drawable.index_selected);
                    selectedDot = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter receives the same list objects the fragment filled, so both see the same
        // entries.
        adapter = new BannerAdapter(getContext(), pictures, urls);
        viewPager.setAdapter(adapter);
    }

    /**
     * 添加指示器圆点
     *
     * @param pictures 图片集合
     */
    private void addDots(ArrayList<String> pictures) {
        dotsLayout = (LinearLayout) rootView.findViewById(R.id.ll_dots);
        // One dot per picture; only the first is highlighted, matching page 0.
        for (int i = 0; i < pictures.size(); i++) {
            ImageView dotImageView = new ImageView(getContext());
            if (i == 0) {
                dotImageView.setImageResource(R.drawable.index_selected);
            } else {
                dotImageView.setImageResource(R.drawable.index_unselected);
            }
            dotsLayout.addView(dotImageView);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // setMargins takes pixels, not dp.
            layoutParams.setMargins(5, 10, 5, 10);
            dotImageView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onDestroy() {
        // Removing here as well as in onDestroyView stops the repeating task whichever callback
        // comes first; removing a callback that is not queued has no effect.
        if (handler != null && autoScrollTask != null) {
            handler.removeCallbacks(autoScrollTask);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stops the task before the view goes away, because run() reads viewPager, which belongs
        // to this view.
        if (handler != null && autoScrollTask != null) {
            handler.removeCallbacks(autoScrollTask);
        }
        super.onDestroyView();
    }

    @Nullable
    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Builds one ImageView per page on demand; the page object handed back to the pager is the
     * view itself, which is why isViewFromObject compares by identity and destroyItem removes it
     * directly.
     */
    private class BannerAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<String> pictures;
        private ArrayList<String> urls;

        public BannerAdapter(Context context, ArrayList<String> pictures, ArrayList<String> urls) {
            this.context = context;
            this.pictures = pictures;
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView imageView = new ImageView(context);
            //拉伸图片填满整个页面
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutParams);
            String picture = pictures.get(position);
            ImageLoader.getInstance().loadInto(context, picture, imageView);
            // The listener captures this page's position, so a tap sends the url at the same index
            // as the shown picture in the "param_url" extra.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("param_url", urls.get(position));
                    OptionActivity.startWebWithIntent(getContext(), intent);
                }
            });
            container.addView(imageView);
            return imageView;
        }
    }

}
