/*
 * Offers nearby-place categories and a screen for adding a store, based on the phone's last stored
 * position. onCreate starts a location fix, and the callback saves each fix through
 * AppStorage.setNearby. A category button later reads that stored position and opens
 * NearbyListActivity with a type string and the position. The location callback is attached only
 * between onResume and onPause. A ViewPager of three image pages drives the PointSelected page
 * indicator.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.contacts.LocationHelper;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.view.PointSelected;
import com.elmetra.submarine.R;

import java.util.ArrayList;

public class NearbyActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private LocationHelper locator;
	private HeaderBar titleBar = new HeaderBar();
	private PointSelected pointSelected;
	private ViewPager pager;

	/**
	 * Needs a stored position. If none exists, it shows a waiting message when a fix is still in
	 * progress, or restarts location and tells the user so; in both cases the list does not open.
	 */
	private void openNearbyList(String type) {
		AppStorage pref = AppStorage.getInstance(context);
		PositionModel location = pref.getNearby();
		if (location == null) {
			if (locator.isLocating()) {
				showToast("手机正在查找您的位置，请稍候...");
			} else {
				resetLocation();
				showToast("手机定位失败，已经重新定位，请稍候...！");
			}
			return;
		}

		Intent intent = new Intent(this, NearbyListActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("param_location", location);
		startActivity(intent);
	}

	/**
	 * Shows the header's loading indicator until the location callback hides it.
	 */
	private void resetLocation() {
		titleBar.showLoadingIndicator();
		locator.startLocation();
	}

	@Override
	public void onClick(View v) {
		// Each category button sends its own type string: repair station "1", electrocar store
		// "2", charging station "3", parking "4".
		int id = v.getId();
		if (id == R.id.btnRepairStation) {
			openNearbyList("1");
		} else if (id == R.id.btnElectrocarStore) {
			openNearbyList("2");
		} else if (id == R.id.btnChargingStation) {
			openNearbyList("3");
		} else if (id == R.id.btnParking) {
			openNearbyList("4");
		} else if (id == R.id.btnSubmit) {
			startActivity(new Intent(context, AddStoreActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);

		titleBar.bindActivityHeader(this);
		titleBar.setTitleRes(R.string.title_nearby);
		titleBar.setBackButton(this);
		pager = (ViewPager) findViewById(R.id.pager);
		pointSelected = (PointSelected) findViewById(R.id.viewPointSelected);
		findViewById(R.id.btnRepairStation).setOnClickListener(this);
		findViewById(R.id.btnElectrocarStore).setOnClickListener(this);
		findViewById(R.id.btnChargingStation).setOnClickListener(this);
		findViewById(R.id.btnParking).setOnClickListener(this);
		findViewById(R.id.btnSubmit).setOnClickListener(this);

		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int i) {
				pointSelected.setSeletion(i);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// The locator has to be created before resetLocation, which calls it directly.
		locator = new LocationHelper(context);
		resetLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		locator.destroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Fixes that arrive while the screen is paused are not delivered, so no position is saved
		// and the indicator stays visible until the screen resumes.
		locator.clearLocationCallback(locationListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		locator.setLocationCallback(locationListener);
	}

	/**
	 * Saves only latitude and longitude. Every fix overwrites the stored nearby position that
	 * openNearbyList reads.
	 */
	private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {

		@Override
		public void onLocationChanged(AMapLocation location) {
			titleBar.hideLoadingIndicator();
			AppStorage.getInstance(context).setNearby(location.getLatitude(),
					location.getLongitude());
		}
	};

	/**
	 * Inflates three image pages once and reuses the same View objects. instantiateItem returns
	 * the View itself, so isViewFromObject can compare by identity.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private ArrayList<View> images = new ArrayList<View>();

		public ImagePagerAdapter() {
			LayoutInflater inflater = LayoutInflater.from(context);
			images.add((ImageView) inflater.inflate(R.layout.item_img, null));
			images.add((ImageView) inflater.inflate(R.layout.item_img, null));
			images.add((ImageView) inflater.inflate(R.layout.item_img, null));
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = images.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the cached view rather than discarding it, so the same view can be added
			// again when the page comes back.
			container.removeView(images.get(position));
		}
	}
}
