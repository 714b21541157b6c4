/*
 * Shows the user's insurance policies in a list and lets them buy a new one or open a policy's
 * details. onCreate attaches an InsureAdapter and requests the insurance status. The response is
 * parsed into InsuranceStatusModel, flattened by buildItems into InsureItem rows and given to the
 * adapter; the screen then shows either the list or an empty view. Buying opens
 * BuyInsureListActivity with request code 1, and onActivityResult reloads the status when that
 * screen returns success or asks for a refresh.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.InsuranceStatusModel;
import com.elmetra.qws.model.InsuranceStatusModel.InsuranceInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的保单
 * 
 */
public class MyInsureActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private HeaderBar titleBar = new HeaderBar();
	private ListView listView;
	private InsureAdapter adapter;

	/**
	 * Entry point that checks the feature first: a non-null disabled message for "insurance" means
	 * the screen is off, so only the message is toasted and no activity starts.
	 */
	public static void start(Context context) {
		BoltApplication app = (BoltApplication) context
				.getApplicationContext();
		String msg = app.getFuncDisabledMessage("insurance");
		if (msg != null) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(context, MyInsureActivity.class);
			context.startActivity(intent);
		}
	}

	/**
	 * Fits the button image to the button's width and sets its height to keep the bitmap's aspect
	 * ratio.
	 */
	private void loadBuyButtonImage() {
		final ImageView buyButton = (ImageView) findViewById(R.id.btnBuyInsure);
		// Runs after layout, because getWidth() is still 0 before the button has been measured.
		buyButton.post(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.safe_sd2);
				buyButton.setImageBitmap(bitmap);
				ViewGroup.LayoutParams lp = buyButton.getLayoutParams();
				// Multiplying before dividing keeps integer precision. Example: a 600x200 bitmap
				// in a 1080-wide button gives 200 * 1080 / 600 = 360.
				lp.height = bitmap.getHeight() * buyButton.getWidth()
						/ bitmap.getWidth();
				buyButton.setLayoutParams(lp);
			}
		});
	}

	/**
	 * Queries the insurance status from the server and refreshes the list.
	 */
	private void loadInsuranceStatus() {
		// The listener's onPrepare and onResult bracket the request with the loading indicator.
		// The request handle is stored in currentRequest.
		currentRequest = HttpMethods.getInstance(context).getInsuranceStatus(
				new HttpListener() {

					@Override
					public void onPrepare() {
						showLoading();
					}

					@Override
					public void onResult(String result) {
						// Loading is hidden before the success check, so it is also cleared when
						// checkSuccess rejects the response.
						hideLoading();
						ResultV2 response = new ResultV2(result);
						if (response.checkSuccess(context)) {
							InsuranceStatusModel model = JsonUtils.parseJsonObject(
									response.getData(), InsuranceStatusModel.class);
							// buildItems is given whatever the parser returns, including null, and
							// still returns a list; an empty list selects the empty view.
							List<InsureItem> insures = buildItems(model);
							adapter.setItems(insures);
							if (insures == null || insures.size() == 0) {
								showEmptyView();
							} else {
								showList();
							}
						}
					};
				});
	}

	/**
	 * Puts user_insurance entries first and dev_insurance entries after them, each in its source
	 * order. A null model or a null array adds nothing, so the result is never null.
	 */
	public List<InsureItem> buildItems(InsuranceStatusModel insuranceStatus) {
		List<InsureItem> insureList = new ArrayList<MyInsureActivity.InsureItem>();
		if (insuranceStatus != null) {
			if (insuranceStatus.user_insurance != null) {
				for (InsuranceInfoModel insuranceInfo : insuranceStatus.user_insurance) {
					insureList.add(new InsureItem(insuranceInfo));
				}
			}

			if (insuranceStatus.dev_insurance != null) {
				for (InsuranceInfoModel insuranceInfo : insuranceStatus.dev_insurance) {
					insureList.add(new InsureItem(insuranceInfo));
				}
			}
		}
		return insureList;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// A null result Intent counts as no refresh request.
			boolean needReflash = data == null ? false : data.getBooleanExtra(
					"request_reflash", false);
			// Reloads on RESULT_OK, or on any result code when the buy screen set
			// "request_reflash" to true.
			if (resultCode == Activity.RESULT_OK || needReflash) {
				loadInsuranceStatus();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBuyInsure) {
			UserInfoModel user = dataManager.getUserInfo();
			// The buy permission is checked when the button is tapped, using the user info held at
			// that moment.
			if (user.funcEnable("insurance_buy") == false) {
				showToast(user.getFuncDisabledInfo());
			} else {
				startActivityForResult(new Intent(context, BuyInsureListActivity.class), 1);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insure);
		titleBar.bindActivityHeader(this);
		titleBar.setTitleRes(R.string.title_insure);
		titleBar.setBackButton(this);
		listView = (ListView) findViewById(R.id.list);
		findViewById(R.id.btnBuyInsure).setOnClickListener(this);
		initListView();

		// The adapter must exist before loadInsuranceStatus, because the result callback calls
		// adapter.setItems.
		adapter = new InsureAdapter(context);
		listView.setAdapter(adapter);
		loadInsuranceStatus();
		loadBuyButtonImage();
	}

	/**
	 * Holds the display fields for one row. source keeps the full model so the detail screen can
	 * receive it.
	 */
	private class InsureItem {
		public String insurer;
		public String type;
		public String name;
		public String insuranceDate;
		public String state;
		public InsuranceInfoModel source;

		public InsureItem(InsuranceInfoModel insuranceInfo) {
			type = insuranceInfo.type;
			insuranceDate = insuranceInfo.insurance_sed;
			state = insuranceInfo.showInsureState();
			name = insuranceInfo.getInsuranceName();
			source = insuranceInfo;
			insurer = insuranceInfo.insurer;
		}
	}

	/**
	 * Recycles rows through ViewHolder. One adapter instance is the click listener for every row's
	 * detail button.
	 */
	private class InsureAdapter extends BaseListAdapter<InsureItem> implements
			View.OnClickListener {
		private LayoutInflater inflater = LayoutInflater.from(context);

		public InsureAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_dev_insure, null);
				holder = new ViewHolder();
				holder.theftInsuranceView = (TextView) convertView
						.findViewById(R.id.tvTheftinsurance);
				holder.insureName = (TextView) convertView
						.findViewById(R.id.tvInsureName);
				holder.endDateTitle = (TextView) convertView
						.findViewById(R.id.tvEndDateTitle);
				holder.endDate = (TextView) convertView
						.findViewById(R.id.tvInsureEndDate);
				holder.stateTitle = (TextView) convertView
						.findViewById(R.id.tvStateTitle);
				holder.stateValue = (TextView) convertView
						.findViewById(R.id.tvInsureState);
				holder.detailButton = convertView
						.findViewById(R.id.btnPolicyDetail);

				// The listener is attached only when a row view is inflated. Recycled rows keep
				// it, and the current item reaches it through the button tag.
				holder.detailButton.setOnClickListener(this);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			InsureItem insureItem = getItemAt(position);
			// The tag is reset on every bind, so a recycled row opens the item it is showing now,
			// not the one it was created for.
			holder.detailButton.setTag(insureItem);

			// Type "1" gets the theft-insurance titles and shows the insurer view; every other
			// type, including null, gets the general titles and hides it.
			if ("1".equals(insureItem.type)) {
				holder.endDateTitle.setText("盗抢险截至时间");
				holder.stateTitle.setText("盗抢险状态");
				holder.theftInsuranceView.setVisibility(View.VISIBLE);
			} else {
				holder.endDateTitle.setText("保险截至时间");
				holder.stateTitle.setText("保险状态");
				holder.theftInsuranceView.setVisibility(View.GONE);
			}

			holder.theftInsuranceView.setText(insureItem.insurer);
			holder.insureName.setText(insureItem.name);
			holder.endDate.setText(insureItem.insuranceDate);
			holder.stateValue.setText(insureItem.state);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Reads the InsureItem that getView stored on the button and passes its source model
			// as the "param" extra.
			InsureItem insure = (InsureItem) v.getTag();
			Intent intent = new Intent(context, InsureDetailActivity.class);
			intent.putExtra("param", insure.source);
			startActivity(intent);
		}

		class ViewHolder {
			private TextView theftInsuranceView;
			public TextView insureName;
			public TextView endDateTitle;
			public TextView endDate;
			public TextView stateTitle;
			public TextView stateValue;
			public View detailButton;
		}
	}

}
