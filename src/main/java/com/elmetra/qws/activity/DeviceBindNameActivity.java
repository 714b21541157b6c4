/*
 * Lets the user name a newly bound bike and sends that name to the server. onCreate reads the bike
 * and its bind check result from the intent extras param and param1, shows the bike's model and
 * marks the result as OK. The confirm button sends the update. A successful reply closes the
 * screen, first opening the insurance web page when the bind check reports theft insurance.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.a_2;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.ApiService;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.BindebModel;
import com.elmetra.qws.model.CheckBindModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class DeviceBindNameActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private EditText nameInput;
	private ImageView channelLogo;
	private ImageView modelImage;
	private TextView modelName;
	private Button confirmButton;

	private BindebModel device;
	private CheckBindModel bindCheck;

	private HeaderBar titleBar = new HeaderBar();

	public void updateDeviceName(String id, String name) {
		// A failed reply returns early, so the screen stays open with the typed name for another
		// try.
		ApiService.getInstance(context).requestUpdateDeviceName(id, name, new HttpListener() {
			@Override
			public void onPrepare() {
				showLoading2();
			}

			@Override
			public void onResult(String response) {
				hideLoading2();
				ResultV2 result = new ResultV2(response);
				if (!result.isSuccess(context)) {
					return;
				}

				if (bindCheck.hasTheftInsurance()) {
					Intent intent = new Intent();
					intent.putExtra("param_url",
							bindCheck.getInsuranceUrl(context));
					// The web screen receives the insurance URL together with param_result_ok set
					// to true.
					intent.putExtra("param_result_ok", true);
					OptionActivity.startWebWithIntent(context, intent);
				}
				showToast("电动车名称修改成功！");
				onBackPressed();
			}
		});
	}

	@Override
	public void onClick(View v) {
		String name = nameInput.getText().toString();
		// The bike id is sent as a string. With no bike in the intent, the click does nothing.
		if (device != null) updateDeviceName(String.valueOf(device.bike_id), name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_bind_name);

		titleBar.bindActivityHeader(this);
		titleBar.setTitle("");
		titleBar.setBackButton(this);

		nameInput = (EditText) findViewById(R.id.etDeviceName);
		channelLogo = (ImageView) findViewById(R.id.ivChannelLogo);
		modelImage = (ImageView) findViewById(R.id.ivModel);
		modelName = (TextView) findViewById(R.id.tvModel);
		confirmButton = (Button) findViewById(R.id.btnConfirm);
		confirmButton.setOnClickListener(this);

		bindCheck = (CheckBindModel) getIntent().getSerializableExtra("param1");
		device = (BindebModel) getIntent().getSerializableExtra("param");
		if (device != null) {
			a_2 loader = new a_2(context);
			loader.a(channelLogo, device.logo_small);
			loader.a(modelImage, device.pic_big);
			modelName.setText(device.model);
			if (bindCheck.hasTheftInsurance()) {
				confirmButton.setText("");
			}
		}
		// The result is set to OK as soon as the screen opens, so the caller receives OK however
		// this screen is closed.
		setResult(RESULT_OK);
	}

}
