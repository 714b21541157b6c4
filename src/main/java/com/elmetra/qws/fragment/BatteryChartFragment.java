/*
 * Builds a daily-distance bar chart for the bike the host activity was started with. onCreateView
 * binds the chart container and the empty-text view, then starts the usage-summary request. On a
 * successful result the data is parsed and passed to showMileage. The request is registered
 * through trackRequest, and the callback returns early once the activity is invalid, so a late
 * response does not touch the views. showMileage walks the days twice: first to find the longest
 * distance, then to inflate one scaled row per day.
 */
package com.elmetra.qws.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikeUsageSummarysModel;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

/**
 * 历史里程：每日骑行距离的条形图 (bike/bikeusagesummarydaily), one bar a day, the longest day
 * filling the row. The bike is the one the host BatteryActivity was started with
 * ("param_bike_detail").
 */
public class BatteryChartFragment extends BaseFragment {

	private LinearLayout chartLayout;
	private TextView emptyText;

	public static Fragment newInstance() {
		return new BatteryChartFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_battery_chart, container, false);
		chartLayout = (LinearLayout) root.findViewById(R.id.layoutChart);
		emptyText = (TextView) root.findViewById(R.id.tvEmpty);
		loadMileage();
		return root;
	}

	private void loadMileage() {
		// The bike is read from the host activity's intent, not from fragment arguments, which is
		// why newInstance takes no parameters.
		BikeInfoModel bike = (BikeInfoModel) activity.getIntent().getSerializableExtra("param_bike_detail");
		trackRequest(HttpMethods.getInstance(activity).getUsageSummary(bike.bike_id, new HttpListener() {
			@Override
			public void onPrepare() {
			}

			@Override
			public void onResult(String result) {
				if (isActivityInvalid()) {
					return;
				}
				ResultV2 rslt = new ResultV2(result);
				if (rslt.checkSuccess(activity)) {
					showMileage(JsonUtils.parseJsonObject(rslt.getData(), BikeUsageSummarysModel.class));
				}
			}
		}));
	}

	private void showMileage(BikeUsageSummarysModel model) {
		// Old rows are cleared first, so a repeated result replaces the chart instead of appending
		// to it.
		chartLayout.removeAllViews();
		emptyText.setVisibility(model.size() == 0 ? View.VISIBLE : View.GONE);
		// With no days, or with every distance at zero, longest stays 0 and each bar is set to 0
		// rather than dividing by zero.
		float longest = 0;
		for (int i = 0; i < model.size(); i++) {
			longest = Math.max(longest, model.usage_summary[i].distance);
		}
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (int i = 0; i < model.size(); i++) {
			BikeUsageSummarysModel.BikeUsageSummaryModel day = model.usage_summary[i];
			View row = inflater.inflate(R.layout.item_mileage_day, chartLayout, false);
			((TextView) row.findViewById(R.id.tvDay)).setText(day.day);
			((TextView) row.findViewById(R.id.tvDistance)).setText(day.showDistance());
			ProgressBar bar = (ProgressBar) row.findViewById(R.id.pbDistance);
			bar.setMax(100);
			// Each bar is a percentage of the longest day. With distances 4 and 10, the rows get
			// round(4*100/10) = 40 and 100.
			bar.setProgress(longest > 0 ? Math.round(day.distance * 100 / longest) : 0);
			chartLayout.addView(row);
		}
	}

	@Override
	public String getTitle() {
		return "BatteryChartFragment";
	}
}
