/*
 * Runs a two-stage purchase form for one insurance product passed as the "param" extra. In the
 * first stage, submitInsure checks both agreement boxes and validates the inputs. It then switches
 * to the pay stage, showing payLayout and locking the inputs. btnPay submits the order and opens
 * the payment web page with request code 1. A successful result for that code marks payLayout as
 * paid and returns the order id and product to the caller. onBackPressed uses payLayout's
 * visibility and tag to step back from paying to editing.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.ApiService;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.model.PinganOrderModel;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.params.SubmitOrderParams;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import java.util.Calendar;

public class InsureProductActivity extends BaseFragmentActivity implements View.OnClickListener
{
	private EditText nameEdit, idNumberEdit, phoneEdit;
	private TextView effectiveDateText, securityDateText, priceText, labelContentText, labelNameText, labelDepictText;
	private FrameLayout payLayout;

	/**
	 * Built in submitInsure, then sent by pay; the pay button sits inside payLayout, which is only
	 * shown after validation.
	 */
	private SubmitOrderParams orderParams;
	/**
	 * Set when order submission succeeds, then read in onActivityResult for the order id.
	 */
	private PinganOrderModel pinganOrder;

	private CheckBox agreeCheckBox;
	private TextView termsText;

	private ScrollView scrollView;
	private ProductsModel.ProductModel product;

	private View labelLayout;

	/**
	 * Shared by pay and onActivityResult, so the refresh flag set on submission is still present
	 * when the paid result is returned.
	 */
	private Intent resultIntent = new Intent();
	private HeaderBar titleBar = new HeaderBar();
	private HttpTask request;

	private CheckBox lawAgreeCheckBox;
	private TextView lawInfoText;

	// Scales the description layout's height to the background image's aspect ratio
	private void adjustDescHeight()
	{
		// Decodes safe_sd1 only for its dimensions, while the background shown is safe. Height =
		// image height * layout width / image width, computed after layout through post.
		final ViewGroup descLayout = (ViewGroup) findViewById(R.id.layoutProductDesc);
		descLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.safe_sd1);
				descLayout.setBackgroundResource(R.drawable.safe);

				ViewGroup.LayoutParams lp = descLayout.getLayoutParams();
				lp.height = bitmap.getHeight() * descLayout.getWidth() / bitmap.getWidth();
				descLayout.setLayoutParams(lp);
			}
		});
	}

	private void showLabelContent()
	{
		// Codes "2" and "3" are checked before isComprehensive. Any other type leaves the label
		// texts as the layout defines them.
		if ("2".equals(product.insurance_type))
		{
			labelDepictText.setText(R.string.msg_yiwai_safe_depict);
			labelContentText.setText(R.string.msg_yiwai_safe_content);
		} else if ("3".equals(product.insurance_type))
		{
			labelDepictText.setText(R.string.msg_third_safe_depict);
			labelContentText.setText(R.string.msg_third_safe_content);
		} else if (product.isComprehensive())
		{
			labelDepictText.setText(R.string.msg_multiple_safe_depict);
			labelContentText.setText(R.string.msg_multiple_safe_content);
		}
	}

	/**
	 * Submits the order built in submitInsure. On success it opens the payment URL returned by the
	 * server.
	 */
	private void pay()
	{
		request = ApiService.getInstance(context).submitOrder(HttpMethods.getUserAgent(context), product, orderParams, new HttpListener()
		{
			@Override
			public void onPrepare()
			{
				showLoading2();
			}

			@Override
			public void onResult(String result)
			{
				hideLoading2();
				ResultV2 parser = new ResultV2(result);
				if (parser.checkSuccess(context))
				{
					// Reports RESULT_CANCELED with a refresh flag right away, so the caller still
					// refreshes if the user leaves without paying; a later RESULT_OK overrides it.
					resultIntent.putExtra("request_reflash", true);
					setResult(RESULT_CANCELED, resultIntent);

					pinganOrder = JsonUtils.parseJsonObject(parser.getData(), PinganOrderModel.class);
					Intent intent = new Intent();
					intent.putExtra("param_url", pinganOrder.pay_url);
					intent.putExtra("param_id", pinganOrder.order_id);
					// Request code 1 is the case handled in onActivityResult.
					OptionActivity.startWebActivityWithType(InsureProductActivity.this, intent, 2, 1);
				}
			}
		});
	}

	private SubmitOrderParams buildOrderParams()
	{
		SubmitOrderParams params = new SubmitOrderParams();
		params.channel = "pingan";
		params.name = nameEdit.getText().toString();
		// Channel and id type are fixed; only name, id number and phone come from user input.
		params.id_type = "01";
		params.id_no = idNumberEdit.getText().toString();
		params.pn = phoneEdit.getText().toString();
		return params;
	}

	/**
	 * Checks run in order and stop at the first failure with a toast: terms box, law box, name,
	 * phone, then id card. Each validator returns null when the input is valid.
	 */
	private void submitInsure()
	{
		if (!agreeCheckBox.isChecked())
		{
			showToast("");
			return;
		}

		if(!lawAgreeCheckBox.isChecked())
		{
			showToast("");
			return;
		}
		
		orderParams = buildOrderParams();
		String msg = InputValidator.validateName(orderParams.name);
		if (msg != null)
		{
			showToast(msg);
			return;
		}

		msg = InputValidator.validatePhone(orderParams.pn);
		if (msg != null)
		{
			showToast(msg);
			return;

		}

		msg = InputValidator.validateIdCard(orderParams.id_no);
		if (msg != null)
		{
			showToast(msg);
			return;
		}

		// Called only after the id number has passed validation.
		orderParams.getInfoByIdno();
		titleBar.setTitle("");
		payLayout.setVisibility(View.VISIBLE);
		labelLayout.setVisibility(View.GONE);
		// Inputs are locked because orderParams already holds their values; onBackPressed
		// re-enables them.
		nameEdit.setEnabled(false);
		phoneEdit.setEnabled(false);
		idNumberEdit.setEnabled(false);
		scrollView.fullScroll(View.FOCUS_UP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 1:
				{
					// A non-null tag marks the order as paid, so the onBackPressed call below
					// finishes the activity instead of returning to the form.
					payLayout.setTag(true);
					resultIntent.putExtra("param_order", pinganOrder.order_id);
					resultIntent.putExtra("product", product);
					setResult(RESULT_OK, resultIntent);
					onBackPressed();
					break;
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// In the unpaid pay stage, back returns to the editable form. In every other case it takes
		// the default action.
		if (payLayout.getTag() == null && payLayout.getVisibility() == View.VISIBLE)
		{
			titleBar.setTitle("");
			labelLayout.setVisibility(View.VISIBLE);
			payLayout.setVisibility(View.GONE);
			nameEdit.setEnabled(true);
			phoneEdit.setEnabled(true);
			idNumberEdit.setEnabled(true);
		} else
		{
			super.onBackPressed();
		}

	}

	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		if (viewId == R.id.btnInsure)
		{
			submitInsure();

		} else if (viewId == R.id.tvTerms)
		{
			// Tapping the terms text toggles the agreement box, and the clickable span inside it
			// separately opens the terms page.
			agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
		} else if (viewId == R.id.rlLable)
		{
			if ("2".equals(product.insurance_type))
			{
				OptionActivity.startWebWithIntentType(context, new Intent(), 4);
			} else if ("3".equals(product.insurance_type))
			{
				OptionActivity.startWebWithIntentType(context, new Intent(), 7);
			} else if (product.isComprehensive())
			{
				OptionActivity.startWebWithIntentType(context, new Intent(), 5);
			}
		} else if (viewId == R.id.btnPay)
		{
			pay();

		}
		else if(viewId ==R.id.tvLawInfo)
		{
			lawAgreeCheckBox.setChecked(!lawAgreeCheckBox.isChecked());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insure_product);
		titleBar.bindActivityHeader(this);
		titleBar.setTitle("");
		titleBar.setBackButton(this);

		nameEdit = (EditText) findViewById(R.id.etName);
		idNumberEdit = (EditText) findViewById(R.id.etIdNumber);
		effectiveDateText = (TextView) findViewById(R.id.tvEffectiveDate);
		securityDateText = (TextView) findViewById(R.id.tvSecurityDate);
		priceText = (TextView) findViewById(R.id.tvInsurePrice);
		phoneEdit = (EditText) findViewById(R.id.etPhone);

		labelNameText = (TextView) findViewById(R.id.lableName);
		labelDepictText = (TextView) findViewById(R.id.lableDepict);
		labelContentText = (TextView) findViewById(R.id.tvLable);
		payLayout = (FrameLayout) findViewById(R.id.layoutPay);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		labelLayout = findViewById(R.id.rlLable);
		labelLayout.setOnClickListener(this);
		lawAgreeCheckBox = (CheckBox) findViewById(R.id.cbLawAgree);
		lawInfoText = (TextView) findViewById(R.id.tvLawInfo);
		lawInfoText.setOnClickListener(this);
		agreeCheckBox = (CheckBox) findViewById(R.id.cbAgree);
		termsText = (TextView) findViewById(R.id.tvTerms);
		termsText.setOnClickListener(this);

		// Make the terms part of the text clickable
		String str = termsText.getText().toString();
		int index = str.indexOf("");

		SpannableStringBuilder ssb = new SpannableStringBuilder(str);
		ssb.setSpan(new TermsSpan(), index, index + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		termsText.setText(ssb);
		// LinkMovementMethod is required for the ClickableSpan to receive taps.
		termsText.setMovementMethod(LinkMovementMethod.getInstance());

		findViewById(R.id.btnInsure).setOnClickListener(this);
		findViewById(R.id.btnPay).setOnClickListener(this);

		product = (ProductsModel.ProductModel) getIntent().getSerializableExtra("param");

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);

		effectiveDateText.setText(R.string.msg_data_warn);

		// Service period, price and name come from the product passed in; product is assumed
		// non-null here.
		securityDateText.setText(product.getServiceMonths());

		priceText.setText(String.valueOf(product.price));

		labelNameText.setText(product.name);
		showLabelContent();
		adjustDescHeight();
	}

	/**
	 * Opens the terms page of type 6 and draws the linked text without an underline.
	 */
	private class TermsSpan extends ClickableSpan
	{
		@Override
		public void onClick(View widget)
		{
			OptionActivity.startWebWithIntentType(context, new Intent(), 6);
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			ds.setColor(Color.parseColor(""));
			ds.setUnderlineText(false);
		}
	}
}
