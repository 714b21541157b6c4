/*
 * Shows a page of default cards for adding a bike. onCreateView sets up a pull-to-refresh frame
 * whose refresh ends at once, then places a weather card in a fixed container. addDefaultCards
 * then adds four cards, each hosted in a new FrameLayout with a generated id, appended to a
 * vertical container in that order. All four cards receive the same placeholder BikeInfoModel
 * under "param" in their arguments.
 */
package com.elmetra.qws.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.header.PullRefreshHeader;
import com.elmetra.submarine.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * 添加车辆页面.
 */
public class CarAddFragment extends BaseFragment {

	private ViewGroup cardContainer;
	private ScrollView scrollView;
	private PtrClassicFrameLayout refreshLayout;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_car, null);
		refreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.layoutPtrClassicFrame);
		cardContainer = (ViewGroup) rootView.findViewById(R.id.layoutCards);
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

		// The header height of 140 dp is converted to pixels for the current screen density.
		PullRefreshHeader header = new PullRefreshHeader(activity, DensityUtil.getInstance(activity).dp2px(140));
		refreshLayout.setLastUpdateTimeRelateObject(this);
		refreshLayout.setHeaderView(header);
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only when the scroll view is at its top; otherwise the
				// gesture scrolls the content.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Nothing is loaded. Completing at once releases the header, so a pull has no
				// lasting effect.
				refreshLayout.refreshComplete();
			}
		});
		refreshLayout.setPullToRefresh(false);
		refreshLayout.setKeepHeaderWhenRefresh(true);
		replaceFragment(R.id.weatherFragment, new CardWeatherFragment(), false);
		addDefaultCards();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void addDefaultCards() {
		BikeInfoModel bikeInfo = new BikeInfoModel();
		// Every card sees this same bike_id, because b and b2 both carry this one object.
		bikeInfo.bike_id = -9999;

		Bundle b = new Bundle();
		b.putSerializable("param", bikeInfo);
		AddDeviceCardFragment f1 = new AddDeviceCardFragment();
		f1.setArguments(b);
		addCard(f1);

		AddLocatCardFragment f2 = new AddLocatCardFragment();
		f2.setArguments(b);
		addCard(f2);

		InsuranceFragment f3 = new InsuranceFragment();
		Bundle b2 = new Bundle();
		b2.putSerializable("param", bikeInfo);
		// Only the insurance card gets its own bundle, which adds the "type" flag alongside the
		// same bike.
		b2.putBoolean("type", true);
		f3.setArguments(b2);
		addCard(f3);

		IndustryMapFragment f4 = new IndustryMapFragment();
		f4.setArguments(b);
		addCard(f4);
	}

	/**
	 * Each card gets its own FrameLayout with a freshly generated id, so replaceFragment can
	 * target that frame. Cards stack in the order they are added.
	 */
	public void addCard(LocationFragment f) {
		int id = ViewUtils.newViewId();
		FrameLayout frame = new FrameLayout(activity);
		frame.setId(id);
		// Only cards after the first get a 6 dp top margin, so the first sits flush with the top
		// of the container and each later card is spaced from the one above.
		if (cardContainer.getChildCount() > 0) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = DensityUtil.getInstance(activity).dp2px(6F);
			cardContainer.addView(frame, layoutParams);
		} else {
			cardContainer.addView(frame);
		}
		replaceFragment(id, f, false);
	}

	@Override
	public String getTitle() {
		return "CarAddFragment";
	}
}
