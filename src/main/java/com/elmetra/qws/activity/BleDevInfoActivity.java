/*
 * Lets the user name a device passed in the launching intent and save it to AppStorage. After
 * saving, it reveals the panel holding SetBleDevFragment; the confirm button then closes the
 * screen.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.fragment.SetBleDevFragment;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class BleDevInfoActivity extends BaseFragmentActivity implements OnClickListener {
	private HeaderBar titleBar = new HeaderBar();

	private EditText nameInput;
	private SetBleDevFragment setBleFragment;
	private BleDevModel devModel;
	
	private View layoutView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_bind_devinfo);
		titleBar.bindActivityHeader(this);
		titleBar.setTitle("");
		titleBar.setBackButton(this);
		
		nameInput = (EditText) findViewById(R.id.etBleDevname);
		layoutView = findViewById(R.id.layoutSetBleDev);		
		findViewById(R.id.btnSubmit).setOnClickListener(this);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		
		// Expects a BleDevModel under "param"; it is handed to the fragment unchecked.
		devModel = (BleDevModel) getIntent().getSerializableExtra("param");
	
		setBleFragment = (SetBleDevFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentSetBleDev);
		setBleFragment.setDevice(devModel);
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnSubmit) {
			String devName= nameInput.getText().toString();//获取输入车辆的名称
			if (TextUtils.isEmpty(devName)) {
				AppUtil.makeGeneralToast(this, "车辆名称不能为空！");
				return;
			}
			// An empty name stops above with a toast and nothing is saved. Otherwise the name is
			// set on the model before saving, so storage gets the new name.
			devModel.name = devName;
			AppStorage.getInstance(context).saveBleDev(devModel);//保存车辆信息
			
			// The settings panel appears only after a successful save.
			layoutView.setVisibility(View.VISIBLE);			
		} else if (id == R.id.btnConfirm) {
			onBackPressed();
		}
	}
	
}
