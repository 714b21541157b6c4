/*
 * Shows the details of one insurance policy. onCreate reads an InsuranceInfoModel from the "param"
 * extra and binds the views, then requests the policy detail by its orderid. The callback fills
 * the text views, and for policies under investigation review it also loads device features and
 * makes the start-date row clickable. Click handlers open web pages through OptionActivity, using
 * URLs built from string resources or fixed type codes. insuranceDetail and devFeature are filled
 * asynchronously, so the handlers that read them check for null first.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.ApiService;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.model.InsuranceDetailModel;
import com.elmetra.qws.model.InsuranceStatusModel;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.UrlUtils;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.submarine.R;

public class InsureDetailActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private TextView insurerText;
	private TextView startDateText;
	private TextView endDateText;
	private TextView priceText;
	private TextView insureNameText;
	private TextView insureIdText;
	private TextView servicePhoneText;

	private View userInformedLayout;
	private View insureInfoLayout;

	private HeaderBar titleBar = new HeaderBar();

	/**
	 * Taken from the intent in onCreate and never null-checked: its orderid drives the detail
	 * request and every per-policy URL, and its id drives the device-feature request.
	 */
	private InsuranceStatusModel.InsuranceInfoModel insuranceInfo;

	/**
	 * Null until the detail request succeeds; onClick checks it before using it.
	 */
	private InsuranceDetailModel insuranceDetail;
	/**
	 * Null until loadDevFeature succeeds, so start-date clicks do nothing before then.
	 */
	private DevFeatureModel devFeature;

	/**
	 * Fetches the policy detail and, on success, copies its fields into the views bound in
	 * onCreate; it must run after those views are looked up.
	 */
	private void loadInsureDetail(int orderId) {
		ApiService.getInstance(context).getInsuranceDetail(orderId, new HttpListener() {

			@Override
			public void onPrepare() {

				showLoading2();
			}

			@Override
			public void onResult(String result) {

				// Hidden before parsing so the loading indicator clears even when the response
				// reports failure.
				hideLoading2();
				ResultV2 parser = new ResultV2(result);
				if (parser.checkSuccess(context)) {
					insuranceDetail = JsonUtils
							.parseJsonObject(parser.getData(), InsuranceDetailModel.class);
					insureNameText.setText(insuranceDetail.prodname);
					insurerText.setText(insuranceDetail.insurer);
					insureIdText.setText(String.format("",
							insuranceDetail.policyno));
					priceText.setText(String.format("",
							insuranceDetail.price));
					endDateText.setText(insuranceDetail.enddate);

					// Only reviewed policies fetch device features, and only they enable the
					// start-date row, which onCreate leaves non-clickable.
					if (insuranceDetail.isInvestReview()) {
						// Starts a second request, which shows the loading indicator again until
						// device features arrive.
						loadDevFeature(String.valueOf(insuranceInfo.id));
						findViewById(R.id.layoutStartDate).setClickable(true);
						startDateText.setText("");
						startDateText
								.setTextColor(Color.parseColor(""));
						ViewUtils.setRightDrawable(context, R.drawable.ic_arrow2,
								startDateText);
					} else {
						findViewById(R.id.layoutStartDate).setClickable(false);
						startDateText.setText(insuranceDetail.begindate);
						startDateText.setTextColor(startDateText
								.getTextColors());
						ViewUtils.setRightDrawable(context, 0, startDateText);
					}
					servicePhoneText.setText(insuranceDetail.servicenum);
					// Rows for the user notice and claim process stay visible only for theft
					// insurance.
					if (!ProductsModel.ProductModel
							.isTheftInsurance(insuranceDetail.insurancetype)) {
						userInformedLayout.setVisibility(View.GONE);
						insureInfoLayout.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Stores the parsed device features for the start-date click; a failed response leaves
	 * devFeature null.
	 */
	private void loadDevFeature(String insuranceInfoId) {
		ApiService.getInstance(context).getDevFeature(insuranceInfoId, new HttpListener() {

			@Override
			public void onPrepare() {

				showLoading2();
			}

			@Override
			public void onResult(String result) {

				hideLoading2();
				ResultV2 parser = new ResultV2(result);
				if (parser.checkSuccess(context)) {
					devFeature = JsonUtils.parseJsonObject(parser.getData(),
							DevFeatureModel.class);
				}
			}
		});

	}

	// Scales the description layout's height to the background image's aspect ratio
	private void adjustDescHeight() {
		// The Runnable is posted so it runs after layout, when getWidth returns the measured
		// width. For example, a 750x300 image in a 1080-wide layout gives 300*1080/750 = 432.
		// Multiplying before dividing keeps integer precision.
		final ViewGroup layoutProductDesc = (ViewGroup) findViewById(R.id.layoutProductDesc);
		layoutProductDesc.post(new Runnable() {

			@Override
			public void run() {

				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg_insurance);

				ViewGroup.LayoutParams lp = layoutProductDesc
						.getLayoutParams();
				lp.height = bm.getHeight() * layoutProductDesc.getWidth()
						/ bm.getWidth();
				layoutProductDesc.setLayoutParams(lp);
			}
		});
	}

	@Override
	public void onClick(View v) {

		int viewId = v.getId();
		if (viewId == R.id.tvTerms) {
			// Theft policies get a clause URL built from the order id; all other cases, including
			// a detail that has not loaded yet, open the generic page of type 6.
			if (insuranceDetail != null && insuranceDetail.isTheftInsurance()) {
				Intent intent = new Intent();
				intent.putExtra("param_title", "");
				intent.putExtra(
						"param_url",
						UrlUtils.addHttpPrefix(
								getString(R.string.url_clause,
										insuranceInfo.orderid)));
				OptionActivity.startWebWithIntent(context, intent);
			} else {
				OptionActivity.startWebWithIntentType(context, new Intent(), 6);
			}

		} else if (viewId == R.id.layoutServePhone) {
			// Dials whatever the phone view holds, which stays as the layout's initial text until
			// the detail loads.
			AppUtil.dialPhone(context,
					servicePhoneText.getText().toString());
		} else if (viewId == R.id.layoutSeeDetails) {
			if (insuranceDetail != null) {
				// Checks run in order: theft first, then codes "3" and "2", then comprehensive.
				// Any other type does nothing.
				if (ProductsModel.ProductModel
						.isTheftInsurance(insuranceDetail.insurancetype)) {
					Intent intent = new Intent();
					intent.putExtra("param_title", "");
					intent.putExtra(
							"param_url",
							UrlUtils.addHttpPrefix(
									getString(R.string.url_policy,
											insuranceInfo.orderid)));
					OptionActivity.startWebWithIntent(context, intent);
				} else if ("3".equals(insuranceDetail.insurancetype)) {
					OptionActivity.startWebWithIntentType(context, new Intent(), 7);
				} else if ("2".equals(insuranceDetail.insurancetype)) {
					OptionActivity.startWebWithIntentType(context, new Intent(), 4);
				} else if (ProductsModel.ProductModel
						.isComprehensive(insuranceDetail.insurancetype)) {
					OptionActivity.startWebWithIntentType(context, new Intent(), 5);
				}
			}

		} else if (viewId == R.id.layoutInsureInfo) {
			Intent intent = new Intent();
			intent.putExtra("param_title", "");
			intent.putExtra("param_url",
					UrlUtils
							.addHttpPrefix(getString(R.string.url_claimprocess,
									insuranceInfo.orderid)));
			OptionActivity.startWebWithIntent(context, intent);
		} else if (viewId == R.id.tvUserInformed) {
			Intent intent = new Intent();
			intent.putExtra("param_title", "");
			intent.putExtra("param_url",
					UrlUtils
							.addHttpPrefix(getString(R.string.url_user_informed,
									insuranceInfo.orderid)));
			OptionActivity.startWebWithIntent(context, intent);
		} else if (viewId == R.id.layoutStartDate) {
			ApiService apiService = ApiService.getInstance(context);
			// Requires both a logged-in session and loaded device features, because the URL embeds
			// the token, user id, policy id, order id and vin.
			if (apiService.isLoggedIn() && devFeature != null) {
				UserInfoModel infoModel = apiService.getUserInfo();
				Intent intent = new Intent();
				intent.putExtra("param_title", "");
				intent.putExtra(
						"param_url",
						UrlUtils
								.addHttpPrefix(getString(R.string.url_invest_review,
										apiService.getToken(), infoModel.getUser_info().getUser_id(),
										insuranceInfo.id, insuranceInfo.orderid,
										devFeature.vin)));
				OptionActivity.startWebWithIntent(context, intent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insure_list_details);
		titleBar.bindActivityHeader(this);
		titleBar.setTitle("");
		titleBar.setBackButton(this);

		insurerText = (TextView) findViewById(R.id.tvInsurer);
		startDateText = (TextView) findViewById(R.id.tvStartDate);
		endDateText = (TextView) findViewById(R.id.tvEndDate);
		priceText = (TextView) findViewById(R.id.tvPrice);
		insureNameText = (TextView) findViewById(R.id.tvInsureName);
		insureIdText = (TextView) findViewById(R.id.tvInsureId);
		insureInfoLayout = findViewById(R.id.layoutInsureInfo);
		userInformedLayout = findViewById(R.id.layoutUserInformed);
		servicePhoneText = (TextView) findViewById(R.id.tvInsurancePhone);
		findViewById(R.id.layoutServePhone).setOnClickListener(this);
		findViewById(R.id.tvTerms).setOnClickListener(this);
		findViewById(R.id.layoutSeeDetails).setOnClickListener(this);
		findViewById(R.id.layoutInsureInfo).setOnClickListener(this);
		findViewById(R.id.tvUserInformed).setOnClickListener(this);
		findViewById(R.id.layoutStartDate).setOnClickListener(this);
		// Stays disabled until loadInsureDetail sees a policy under investigation review.
		findViewById(R.id.layoutStartDate).setClickable(false);
		insuranceInfo = (InsuranceStatusModel.InsuranceInfoModel) getIntent()
				.getSerializableExtra("param");
		adjustDescHeight();

		// Must follow the view lookups above, because the callback writes into those fields.
		loadInsureDetail(insuranceInfo.orderid);

	}

}
