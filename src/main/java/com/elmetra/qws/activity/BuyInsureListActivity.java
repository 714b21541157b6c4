/*
 * Shows insurance products fetched from the server in a list, with a banner image above it.
 * onCreate sets up the adapter, then runs loadBanner and loadProducts, and a successful product
 * request fills the adapter. Tapping a row opens either the order list for that product's recent
 * order or the product purchase screen, both with request code 1. onActivityResult then either
 * passes an OK result back to this screen's caller and closes, or reloads the products when the
 * child screen asks for a refresh.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

/**
 * 购买保险列表
 */
public class BuyInsureListActivity extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private InsureProductAdapter adapter;

	private HeaderBar titleBar = new HeaderBar();
	/**
	 * Holds the handle returned by the product list request and is reassigned on every reload.
	 */
	private HttpTask request;

	/**
	 * Loading is shown from onPrepare until onResult. On success the data part is parsed as
	 * ProductsModel and its prods replace the adapter's items; on failure the list is left as it
	 * was.
	 */
	private void loadProducts() {
		request = HttpMethods.getInstance(context).getProductList(2, new HttpListener() {
			@Override
			public void onPrepare() {
				showLoading2();
			}

			@Override
			public void onResult(String response) {
				hideLoading2();
				ResultV2 result = new ResultV2(response);
				if (result.isSuccess(context)) {
					ProductsModel model = JsonUtils.parseJsonObject(result.getData(),
							ProductsModel.class);
					adapter.setItems(model.prods);
				}
			}
		});
	}

	private void loadBanner() {
		final ImageView banner = (ImageView) findViewById(R.id.btnBuyInsure);
		// post defers the work until the view has been laid out, so getWidth returns the measured
		// width rather than zero.
		banner.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.safe_sd1);
				banner.setImageBitmap(bitmap);
				// scale the height to the view's width, keeping the image's aspect ratio
				ViewGroup.LayoutParams params = banner.getLayoutParams();
				// Multiplying before dividing keeps integer precision: a view 1080 px wide and a
				// 600 x 300 bitmap give 1080 * 300 / 600 = 540 px.
				params.height = (banner.getWidth() * bitmap.getHeight())
						/ bitmap.getWidth();
				banner.setLayoutParams(params);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Both screens started from onItemClick use request code 1, so their results arrive here.
		case 1:
			if (resultCode == RESULT_OK) {
				// An OK result is forwarded unchanged to this activity's caller before closing.
				setResult(RESULT_OK, data);
				onBackPressed();
			} else {
				setResult(RESULT_CANCELED, data);
				// A null intent counts as no refresh request, so the list is reloaded only when
				// the child set request_reflash to true.
				boolean need_reflash = (null != data) ? data.getBooleanExtra(
						"request_reflash", false) : false;
				if (need_reflash) {
					loadProducts();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_insure);

		titleBar.bindActivityHeader(this);
		titleBar.setTitle("");
		titleBar.setBackButton(this);

		listView = (ListView) findViewById(R.id.list);
		adapter = new InsureProductAdapter(context);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		loadBanner();
		loadProducts();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ProductsModel.ProductModel item = adapter.getItemAt(position);
		ProductsModel.ProductModel.ExtraoptionModel option = item.getExtraoptionModel();
		// Rows whose extra option is disabled ignore taps.
		if (!option.enable) {
			return;
		}

		// Status 2 opens the order list for the product's recent order id. Any other status leads
		// to buying, which first checks that the user's insurance_apply function is enabled and
		// shows the disabled message otherwise.
		if (2 == option.status) {
			Intent intent = new Intent(context, MyOrderListActivity.class);
			intent.putExtra("param_id", option.recentorderid);
			startActivityForResult(intent, 1);
		} else {
			UserInfoModel user = app.getUserInfo();
			if (!user.funcEnable("insurance_apply")) {
				showToast(user.getFuncDisabledInfo());
				return;
			}
			Intent intent = new Intent(context, InsureProductActivity.class);
			intent.putExtra("param", item);
			startActivityForResult(intent, 1);
		}
	}

	private class InsureProductAdapter extends
			BaseListAdapter<ProductsModel.ProductModel> {

		public InsureProductAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Row views are reused: a new view stores its child views in a holder set as its tag,
			// and a recycled view reads that holder back.
			InsureViewHolder holder = null;
			if (view == null) {
				holder = new InsureViewHolder();
				view = inflater.inflate(R.layout.item_insure_product, null);
				holder.icon = (ImageView) view.findViewById(R.id.iv);
				holder.titleView = (TextView) view
						.findViewById(R.id.tvInsureTitle);
				holder.descView = (TextView) view
						.findViewById(R.id.tvInsureDesc);
				holder.priceView = (TextView) view
						.findViewById(R.id.tvInsurePrice);
				holder.stateView = (ImageView) view
						.findViewById(R.id.ivBuyState);
				view.setTag(holder);
			} else {
				holder = (InsureViewHolder) view.getTag();
			}

			ProductsModel.ProductModel item = getItemAt(position);
			holder.titleView.setText(item.name);

			holder.descView.setText(item.desc);
			holder.priceView.setText(item.price + "");
			// The model's description is set first and then replaced by a fixed string for
			// insurance type 2, type 3 or a comprehensive product, each with its own icon.
			if ("2".equals(item.insurance_type)) {
				holder.icon.setImageResource(R.drawable.safe_yi);
				holder.descView.setText(R.string.msg_yiwai_safe_desc);
			} else if ("3".equals(item.insurance_type)) {
				holder.icon.setImageResource(R.drawable.safe_san);
				holder.descView.setText(R.string.msg_third_safe_desc);
			} else if (item.isComprehensive()) {
				holder.icon.setImageResource(R.drawable.safe_quan);
				holder.descView.setText(R.string.msg_multiple_safe_desc);
			}

			String status = item.getExtraoptionModel().watermark;
			// Watermark 1 or 2 shows one of two state images. Any other value hides the image,
			// which also clears a state left on a recycled row.
			if ("1".equals(status)) {
				holder.stateView.setVisibility(View.VISIBLE);
				holder.stateView.setImageResource(R.drawable.ic_buyed);
			} else if ("2".equals(status)) {
				holder.stateView.setVisibility(View.VISIBLE);
				holder.stateView.setImageResource(R.drawable.ic_no_buy);
			} else {
				holder.stateView.setVisibility(View.GONE);
			}
			return view;
		}

		class InsureViewHolder {
			ImageView icon;
			ImageView stateView;
			TextView titleView;
			TextView descView;
			TextView priceView;
		}

	}

}
