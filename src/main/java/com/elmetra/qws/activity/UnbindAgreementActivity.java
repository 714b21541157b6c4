/*
 * Lets the user unbind a bike only after ticking four agreement boxes. onCreate wires the boxes
 * and the confirm button to this activity and looks up the bike in UserInfoStorage by the id
 * passed in the intent. Each box change enables the button only when all four are ticked. A click
 * checks the boxes again, then opens a confirmation dialog whose positive button calls
 * requestUnbind. The delete request reports back through unbindCallback, which shows a loading
 * state and, on success, opens MainActivity.
 */
package com.elmetra.qws.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class UnbindAgreementActivity extends BaseFragmentActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private HeaderBar activityHelper = new HeaderBar();

	private CheckBox agreeBox1;
	private CheckBox agreeBox2;
	private CheckBox agreeBox3;
	private CheckBox agreeBox4;
	private Button confirmButton;
	private BikeInfoModel bikeInfo;
	private int bikeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unbind_agreement);
		activityHelper.bindActivityHeader(this);
		activityHelper.setTitle("");
		activityHelper.setBackButton(this);

		agreeBox1 = (CheckBox) findViewById(R.id.rbtnAgree1);
		agreeBox2 = (CheckBox) findViewById(R.id.rbtnAgree2);
		agreeBox3 = (CheckBox) findViewById(R.id.rbtnAgree3);
		agreeBox4 = (CheckBox) findViewById(R.id.rbtnAgree4);
		confirmButton = (Button) findViewById(R.id.btnConfirm);
		
		agreeBox1.setOnCheckedChangeListener(this);
		agreeBox2.setOnCheckedChangeListener(this);
		agreeBox3.setOnCheckedChangeListener(this);
		agreeBox4.setOnCheckedChangeListener(this);
		confirmButton.setOnClickListener(this);
		
		// A missing "param_bike_id" extra gives 0, and bikeInfo is whatever the storage returns
		// for that id.
		bikeId = getIntent().getIntExtra("param_bike_id", 0);
		bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId);
	}

	@Override
	public void onClick(View v) {
		// Checks the boxes in order 1 to 4 and stops at the first unticked one with a toast, so
		// the dialog opens only when all four are ticked.
		if (!agreeBox1.isChecked()) {
			AppUtil.makeGeneralToast(this, "");
			return;
		} else if (!agreeBox2.isChecked()) {
			AppUtil.makeGeneralToast(this, "");
			return;
		}else if (!agreeBox3.isChecked()) {
			AppUtil.makeGeneralToast(this, "");
			return;
		}else if (!agreeBox4.isChecked()) {
			AppUtil.makeGeneralToast(this, "");
			return;
		}else{
			new CustomDialog.Builder(context).setTitle("")
					.setMessage((CharSequence) "解除绑定之后需要重新扫描二维码后才能重新绑定，确认解绑？")
					.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestUnbind();

						}
					}).create().show();
		}

	}
	
	/**
	 * onPrepare shows the loading indicator before the request, and onResult hides it before the
	 * reply is parsed.
	 */
	private HttpListener unbindCallback = new HttpListener() {

		@Override
		public void onPrepare() {
			showLoading2();
		}

		@Override
		public void onResult(String content) {
			hideLoading2();
			ResultV2 result = new ResultV2(content);
			// The toast and the jump to MainActivity happen only when ResultV2 reports success.
			if (result.checkSuccess(context)) {
				AppUtil.makeGeneralToast(context, "车辆解绑成功！");
				MainActivity.start(context);
			}
		}
	};

	private void requestUnbind() {
		helper = HttpMethods.getInstance(context)
			.deleteBike(bikeInfo.bike_id, unbindCallback);
	}

	/**
	 * Runs after any box changes; for example, three ticked boxes and one clear box disable the
	 * button.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (agreeBox1.isChecked() && agreeBox2.isChecked()
				&& agreeBox3.isChecked() && agreeBox4.isChecked()) {
			confirmButton.setEnabled(true);
		} else {
			confirmButton.setEnabled(false);
		}
		
	}

}
