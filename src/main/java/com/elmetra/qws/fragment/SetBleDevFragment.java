/*
 * Two linked spinners pick a brand and model for a Bluetooth device. Choosing a model writes both
 * to the stored device record and broadcasts the device's MAC. setDevice fills the spinners from
 * the device's saved brand and model. During the fill it detaches the listeners, then reattaches
 * them in a posted runnable so the programmatic selections do not trigger a save. Picking the last
 * brand opens a custom-model screen, whose result either re-broadcasts or restores the saved
 * device. setDevice must follow onCreateView, since bindModels uses the spinner fields.
 */
package com.elmetra.qws.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.elmetra.qws.activity.BleCustomDevModelsActivity;
import com.elmetra.qws.event.TextEvent;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

public class SetBleDevFragment extends BaseFragment implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Request code for the custom-model screen, checked in onActivityResult.
	 */
	public static final int REQUEST_BLE_CUSTOM = 1000;
	private BleDevModel device;

	private Spinner brandSpinner;
	private Spinner modelSpinner;

	/**
	 * Brand index shared by both spinner handlers; the model list is read from the DevModels entry
	 * at this index.
	 */
	private int brandPos = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set_ble_dev, null);

		brandSpinner = (Spinner) view.findViewById(R.id.spinnerDevBrand);
		modelSpinner = (Spinner) view.findViewById(R.id.spinnerDevModel);
		return view;
	}

	public void setDevice(BleDevModel device) {
		this.device = device;
		bindModels();
	}

	private void bindModels() {
		// Listeners are detached so the selections made below do not save or broadcast anything.
		brandSpinner.setOnItemSelectedListener(null);
		modelSpinner.setOnItemSelectedListener(null);

		// With no device, brand 0 and model 0 are shown.
		brandPos = device == null ? 0 : device.getDevBrandPos(getResources(),
				device.devBrand);
		brandSpinner.setSelection(brandPos);
		String[] modelNames = getResources()
				.getStringArray(R.array.DevModels)[brandPos].split(",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, modelNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modelSpinner.setAdapter(adapter);

		// Deferred so the spinner applies the new adapter and selection first; attaching the
		// listeners at once could fire onItemSelected for these initial selections and overwrite
		// the saved device.
		modelSpinner.post(new Runnable() {
			@Override
			public void run() {
				modelSpinner
						.setSelection(device == null ? 0 : device
								.getDevModelPos(getResources(), brandPos,
										device.devModel));
				brandSpinner.setOnItemSelectedListener(SetBleDevFragment.this);
				modelSpinner.setOnItemSelectedListener(SetBleDevFragment.this);
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		String[] brands = getResources().getStringArray(R.array.DevBrands);
		// The brand spinner only rebuilds the model list; only a model pick saves.
		if (R.id.spinnerDevBrand == parent.getId()) {
			String[] modelNames = getResources().getStringArray(
					R.array.DevModels)[position].split(",");
			brandPos = position;
			// 定制化
			if (device != null && position == brands.length - 1) {
				Intent intent = new Intent(activity,
						BleCustomDevModelsActivity.class);
				intent.putExtra("param", device.macAddress);
				startActivityForResult(intent, REQUEST_BLE_CUSTOM);
			}
			// The model listener is detached while the adapter is swapped, so the new list's
			// default selection does not save a model.
			modelSpinner.setOnItemSelectedListener(null);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
					android.R.layout.simple_spinner_item, modelNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			modelSpinner.setAdapter(adapter);

			// Reattached on a later turn of the UI thread, after the new adapter's initial
			// selection has been handled.
			modelSpinner.post(new Runnable() {
				@Override
				public void run() {
					modelSpinner
							.setOnItemSelectedListener(SetBleDevFragment.this);
				}
			});
		} else {
			if (device != null) {
				String[] modelNames = getResources().getStringArray(
						R.array.DevModels)[brandPos].split(",");

				AppStorage storage = AppStorage.getInstance(activity);
				// The stored record is fetched by MAC and overwritten with the chosen brand and
				// model plus fixed battery type, voltage and speed values, then saved and
				// broadcast.
				BleDevModel d = storage.getBleDevByMac(device.macAddress);
				d.devBrand = brands[brandPos];
				d.devModel = modelNames[position];
				d.batteryType = "铅酸电池";
				d.batteryVoltage = 60;
				d.maxSpeed = 60;

				storage.saveBleDev(d);
				notifyBleInfo(d.macAddress);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_BLE_CUSTOM == requestCode) {
			// Any result other than RESULT_OK reloads the saved record and rebinds, so the
			// spinners go back to the saved brand instead of the custom one just picked. The
			// current device is kept if none is stored.
			if (resultCode != Activity.RESULT_OK) {
				BleDevModel saved = AppStorage.getInstance(activity).getBleDevByMac(
						device.macAddress);
				if (saved != null) {
					device = saved;
				}
				bindModels();
			} else {
				// On RESULT_OK the spinners keep the custom brand and only the broadcast is sent.
				notifyBleInfo(device.macAddress);
			}
		}
	}

	private void notifyBleInfo(String mac) {
		// Tells listeners of action_ble_info that the device with this MAC changed.
		LocalBroadcast.getInstance().sendWithParam("action_ble_info",
				new TextEvent(mac));
	}

	@Override
	public String getTitle() {
		return "SetBleDevFragment";
	}

}
