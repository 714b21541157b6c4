/*
 * Shows the charge level of one device. newInstance packs a bike record and a device record into
 * the fragment arguments, and onCreate reads them back. onCreateView inflates the layout, finds
 * the WaterView and immediately requests battery data for the device. When the response passes the
 * ResultV2 success check, the same raw text is parsed into a BatteryModel and its current_elec
 * value is pushed to the WaterView.
 */
package com.elmetra.qws.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.battery.BatteryModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.view.WaterView;
import com.elmetra.submarine.R;

/**
 * 电池充电页面.
 */
public class BatteryChargingFragment extends BaseFragment {
	/**
	 * Argument keys. newInstance and onCreate must use the same key for each value, or onCreate
	 * reads back null.
	 */
	private static final String ARG_PARAM1 = "param_bike_detail";
	private static final String ARG_PARAM2 = "param_dev_detail";

	private BikeInfoModel bikeInfo;
	private DeviceInfoModel deviceInfo;

	private WaterView waterView;

	public BatteryChargingFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param bikeInfo   Parameter 1.
	 * @param deviceInfo Parameter 2.
	 * @return A new instance of fragment BatteryChargingFragment.
	 */
	public static BatteryChargingFragment newInstance(BikeInfoModel bikeInfo, DeviceInfoModel deviceInfo) {
		BatteryChargingFragment fragment = new BatteryChargingFragment();
		Bundle args = new Bundle();
		// Both models are stored as Serializable values, so they travel with the arguments when
		// the fragment is recreated from saved state.
		args.putSerializable(ARG_PARAM1, bikeInfo);
		args.putSerializable(ARG_PARAM2, deviceInfo);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bikeInfo = (BikeInfoModel) getArguments().getSerializable(ARG_PARAM1);
		deviceInfo = (DeviceInfoModel) getArguments().getSerializable(ARG_PARAM2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_battery_charging, container, false);
		waterView = (WaterView) root.findViewById(R.id.waterview);
		// Called only after waterView is assigned, because the result callback writes to it.
		loadBattery();
		return root;
	}

	private void loadBattery() {
		// deviceInfo was read from the arguments in onCreate, which the fragment lifecycle runs
		// before onCreateView.
		HttpMethods.getInstance(activity).getBatteryInfo(deviceInfo.device_id, new HttpListener() {
			@Override
			public void onPrepare() {

			}

			@Override
			public void onResult(String result) {
				ResultV2 rslt = new ResultV2(result);
				if (rslt.checkSuccess(activity)) {
					// The response is parsed twice: once by ResultV2 for the success check, then
					// directly into BatteryModel. On failure the view keeps whatever level it
					// already showed.
					BatteryModel model = JsonUtils.parseJsonObject(result, BatteryModel.class);
					waterView.setLevel(model.current_elec, true);
				}

			}
		});
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public String getTitle() {
		return "BatteryChargingFragment";
	}

	public interface OnFragmentInteractionListener {
		void onInteraction(Uri uri);
	}
}
