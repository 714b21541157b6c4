/*
 * Shows a swipeable gallery of images whose URLs arrive as a serializable list under the "param"
 * intent extra. onCreate reads that list and, only when it is present, attaches the anonymous
 * pager adapter and links the circle indicator to the pager. The adapter reads the imageUrls field
 * for its count and for each page, so it relies on the null check in onCreate. Each page is a
 * fresh ImageView that is added to the container and removed again when the pager discards it.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.image.ImageWorker;
import com.elmetra.qws.view.CirclePageIndicator;
import com.elmetra.submarine.R;

import java.util.ArrayList;

public class PicPreviewActivity extends BaseFragmentActivity implements View.OnClickListener {
	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	/**
	 * The URLs of the images that are displayed on the gallery
	 */
	private ArrayList<String> imageUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_preview);

		viewPager = (ViewPager) findViewById(R.id.pager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		// Null when the extra is absent; the adapter is then never attached and the pager stays
		// empty.
		imageUrls = (ArrayList<String>) getIntent().getSerializableExtra("param");

		if (imageUrls != null) {
			viewPager.setAdapter(adapter);
			indicator.setViewPager(viewPager);
		}
	}

	private PagerAdapter adapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public void destroyItem(ViewGroup viewGroup, int i, Object object) {
			viewGroup.removeView((ImageView) object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// A new view is built for each position and returned as the page key, which
			// isViewFromObject compares by identity and destroyItem casts back.
			ImageView imageView = new ImageView(context);
			ImageLoader.getInstance().loadInto(context, imageUrls.get(position), imageView);
			ImageWorker.getInstance(context).display(imageUrls.get(position), imageView); 
			view.addView(imageView);
			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	};

	@Override
	public void onClick(View v) {
	}

}
