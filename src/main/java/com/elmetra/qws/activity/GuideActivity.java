/*
 * Shows a swipeable first-run guide of four full-screen images with a circle page indicator. Only
 * the last page shows a button that records the app has been opened, starts MainActivity and
 * finishes the guide.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.view.CirclePageIndicator;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private ViewPager pager;
	private CirclePageIndicator indicator;
	private GuideAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		adapter = new GuideAdapter(context);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Hides the indicator on the last page, where the to-main button takes its place.
				if (adapter.getCount() - 1 > position) {
					indicator.setVisibility(View.VISIBLE);
				} else {
					indicator.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
	}

	private View.OnClickListener toMainClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Records that the app is no longer on first open before leaving.
			AppStorage.getInstance(context).markNotFirstOpen();

			MainActivity.start(context);
			finish();
		}
	};

	private class GuideAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		private List<Integer> images = new ArrayList<Integer>();

		public GuideAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			images.add(R.drawable.img_guide1);
			images.add(R.drawable.img_guide2);
			images.add(R.drawable.img_guide3);
			images.add(R.drawable.img_guide4);
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Each page is inflated, added to the container and returned as its own key, which is why
		 * isViewFromObject compares by identity and destroyItem removes that same view.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = inflater.inflate(R.layout.item_guide, null);
			container.addView(v);
			ImageView guideImg = (ImageView) v.findViewById(R.id.ivGuide);
			View toMainBtn = v.findViewById(R.id.ibtnToMain);

			guideImg.setImageResource(images.get(position));
			if (position == getCount() - 1) {
				toMainBtn.setVisibility(View.VISIBLE);
				toMainBtn.setOnClickListener(toMainClickListener);
			} else {
				toMainBtn.setVisibility(View.GONE);
			}
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
