/*
 * Shows a two-day weather card, for today and tomorrow, built from the weather model held on the
 * application object, and redraws it whenever a local broadcast with action "ACTION_WEATHER"
 * arrives. onCreateView binds every view, registers the listener and then renders the cached model
 * straight away, so the card is filled before any broadcast comes in. onDestroyView removes the
 * listener again. All rendering goes through showWeatherInfo, which chooses between the weather
 * layout and the failure layout and hands each day to its own detail method.
 */
package com.elmetra.qws.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.event.WeatherEvent;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.app.WeatherInfoModel;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

public class CardWeatherFragment extends BaseFragment {
	private TextView todayWind;
	private TextView todayWeather;
	private TextView todayTemp;
	private TextView todayDesc;

	private TextView tomorrowWind;
	private TextView tomorrowWeather;
	private TextView tomorrowTemp;
	private TextView tomorrowDesc;

	private View weatherLayout;
	private View failedLayout;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.card_weather, null);

		todayWind = (TextView) view.findViewById(R.id.tvTodayWind);
		todayWeather = (TextView) view.findViewById(R.id.tvTodayWeather);
		todayTemp = (TextView) view.findViewById(R.id.tvTodayTemp);
		todayDesc = (TextView) view.findViewById(R.id.tvTodayDesc);

		tomorrowWind = (TextView) view.findViewById(R.id.tvTomorrowWind);
		tomorrowWeather = (TextView) view.findViewById(R.id.tvTomorrowWeather);
		tomorrowTemp = (TextView) view.findViewById(R.id.tvTomorrowTemp);
		tomorrowDesc = (TextView) view.findViewById(R.id.tvTomorrowDesc);

		weatherLayout = view.findViewById(R.id.layoutWeather);
		failedLayout = view.findViewById(R.id.layoutFailed);


		// Registration comes after every view is bound, because an incoming event calls
		// showWeatherInfo, which writes to those views; the matching unregister is in
		// onDestroyView.
		LocalBroadcast.getInstance().register(weatherListener);
		showWeatherInfo(BoltApplication.getInstance().weatherInfo);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		LocalBroadcast.getInstance().unregister(weatherListener);
	}

	@Override
	public String getTitle() {
		return "CardWeatherFragment";
	}

	private void showWeatherInfo(WeatherInfoModel weatherInfoModel) {
		// There are three cases. A null model means no data yet, so the weather layout is shown
		// with blank fields. A successful model fills both days. An unsuccessful model hides the
		// weather layout as INVISIBLE, which keeps its space, and shows the failure layout,
		// leaving whatever text was last drawn in the hidden views.
		if(weatherInfoModel == null) {
			weatherLayout.setVisibility(View.VISIBLE);
			failedLayout.setVisibility(View.GONE);

			showTodayDetail(null);
			showTomorrowDetail(null);
		} else {
			if (weatherInfoModel.success) {
				weatherLayout.setVisibility(View.VISIBLE);
				failedLayout.setVisibility(View.GONE);

				showTodayDetail(weatherInfoModel.todayWeatherDetail);
				showTomorrowDetail(weatherInfoModel.tomorrowWeatherDetail);
			} else {
				weatherLayout.setVisibility(View.INVISIBLE);
				failedLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A null detail clears all four fields and resets the wind badge to green. Otherwise the wind
	 * badge is green when isWindNormal is true and red when it is false.
	 */
	private void showTodayDetail(WeatherInfoModel.WeatherDetailModel model) {
		if(model == null) {
			todayWeather.setText("");
			todayTemp.setText(null);
			todayDesc.setText(null);

			todayWind.setText("");
			todayWind.setBackgroundResource(R.drawable.shadow_green);
		} else {
			todayWeather.setText(model.weather);
			todayTemp.setText(model.showTemp());
			todayDesc.setText(model.showPrompt());

			todayWind.setText(model.showWind());
			if (model.isWindNormal()) {
				todayWind.setBackgroundResource(R.drawable.shadow_green);
			} else {
				todayWind.setBackgroundResource(R.drawable.shadow_red);
			}
		}
	}
	/**
	 * Mirrors showTodayDetail for tomorrow's views, so a change to one usually belongs in the
	 * other too.
	 */
	private void showTomorrowDetail(WeatherInfoModel.WeatherDetailModel model) {
		if(model == null) {
			tomorrowWeather.setText("");
			tomorrowTemp.setText(null);
			tomorrowDesc.setText(null);

			tomorrowWind.setText("");
			tomorrowWind.setBackgroundResource(R.drawable.shadow_green);
		} else {
			tomorrowWeather.setText(model.weather);
			tomorrowTemp.setText(model.showTemp());
			tomorrowDesc.setText(model.showPrompt());

			tomorrowWind.setText(model.showWind());
			if (model.isWindNormal()) {
				tomorrowWind.setBackgroundResource(R.drawable.shadow_green);
			} else {
				tomorrowWind.setBackgroundResource(R.drawable.shadow_red);
			}
		}
	}

	/**
	 * The same listener instance is passed to both register and unregister, which is why it is
	 * held in a field.
	 */
	private LocalBroadcast.OnEvent weatherListener = new LocalBroadcast.OnEvent() {
		@Override
		public String[] registerActions() {
			return new String[]{"ACTION_WEATHER"};
		}

		@Override
		public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
			// Events are skipped while the fragment is being removed. For this action the cast
			// expects a WeatherEvent, so any other parameter type sent with "ACTION_WEATHER" would
			// throw a ClassCastException.
			if(!isRemoving() && "ACTION_WEATHER".equals(action)) {
				WeatherEvent event = (WeatherEvent) param;
				showWeatherInfo(event.getWeather());
			}
		}
	};
}
