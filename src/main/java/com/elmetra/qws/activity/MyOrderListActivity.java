/*
 * Lists the user's orders from the server in a swipe-to-refresh list and lets the user pay for or
 * cancel orders still waiting for payment. onCreate builds the header, the list and the adapter,
 * and reads an optional target order id. The header's right-hand text opens TbOrderListActivity.
 * Both the first load and each swipe go through loadOrders, whose callback toggles the spinner and
 * fills the adapter. Row buttons and row clicks share handlePay, which routes service orders to an
 * in-app URI, a web page or PayServerActivityV2, and routes other orders to openPayPage. A
 * successful cancel, or an OK result from a payment screen, reloads the list and sets a result for
 * the caller.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.model.OrdersModel;
import com.elmetra.qws.model.PinganOrderModel;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.pay.PayServerActivityV2;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DecimalUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 我的订单列表
 */
public class MyOrderListActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	/**
	 * Request code shared by PayServerActivityV2 and by the web pay page opened in openPayPage;
	 * onActivityResult reloads only when this code comes back with RESULT_OK (-1).
	 */
	private static final int REQUEST_PAY = 1;
	private HeaderBar titleBar = new HeaderBar();
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private MyOrderListAdapter adapter;

	/**
	 * Order id read from the "param_id" extra; it is -1 when absent, and only values above zero
	 * move a matching order to the top of the list.
	 */
	private int targetOrderId;//目标订单id

	/**
	 * Checks the application for a disabled message under "myorders" first; if one exists it is
	 * shown as a toast and no activity starts.
	 */
	public static void start(Context context) {
		String msg = ((BoltApplication)context.getApplicationContext()).getFuncDisabledMessage("myorders");
		if (msg != null) {
			AppUtil.makeGeneralToast(context, msg);
		}
		else {
			Intent intent = new Intent(context, MyOrderListActivity.class);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		titleBar.bindActivityHeader(this);
		titleBar.setTitleRes(R.string.title_my_order);
		titleBar.setBackButton(this);

		titleBar.setRightText("淘宝订单", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TbOrderListActivity.start(context);
			}
		});

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		listView = (ListView) findViewById(R.id.list);
		adapter = new MyOrderListAdapter(context);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		//初始化滚动动画颜色
		refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.refresh_color_1),
				ContextCompat.getColor(context, R.color.refresh_color_2),
				ContextCompat.getColor(context, R.color.refresh_color_3),
				ContextCompat.getColor(context, R.color.refresh_color_4));
		refreshLayout.setOnRefreshListener(this);
		
		// Read before the first load so that ordersCallback can reorder the very first response.
		targetOrderId = getIntent().getIntExtra("param_id", -1);
		loadOrders();
	}

	private void loadOrders() {
		// ordersCallback.onPrepare shows the refresh spinner and onResult stops it and fills the
		// adapter.
		helper = HttpMethods.getInstance(context).listOrders(ordersCallback);
	}

	//内部类

	private class MyOrderListAdapter extends BaseListAdapter<PinganOrderModel> {

		public MyOrderListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_server_order, null);
				holder = new OrderViewHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (OrderViewHolder)convertView.getTag();
			}

			// Row fields are read through OrdersModel.OrderModel; order_type and insurance_type
			// decide which description lines appear below.
			OrdersModel.OrderModel order = (OrdersModel.OrderModel) getItemAt(position);
			holder.orderIdView.setText(getString(R.string.lable_order_id, order.order_id));
			// Only the first ten characters of created_time are shown, so the string must be at
			// least ten characters long or subSequence throws.
			holder.createTimeView.setText(order.created_time.subSequence(0, 10));
			holder.titleView.setText(order.product_name);
			holder.priceView.setText(getString(R.string.lable_price, DecimalUtils.format(order.price, "0.0")));

			holder.stateView.setText(order.showStatus());

			// Service orders fill three description lines (bike, device, end date), theft
			// insurance fills two, and any other order shows only the end date. Each branch sets
			// the visibility of every unused line, because recycled row views keep the settings of
			// earlier rows.
			if (order.order_type == OrdersModel.OrderModel.ORDERTYPE_SERVICE) {
				holder.desc1View.setText(getString(R.string.lable_belongs_dev, order.bike_name));
				holder.desc2View.setText(getString(R.string.lable_device, order.device_name));
				holder.desc3View.setText(getString(R.string.lable_server_end_date, order.showServiceMonths()));
				holder.desc2View.setVisibility(View.VISIBLE);
				holder.desc3View.setVisibility(View.VISIBLE);
				holder.desc4View.setVisibility(View.GONE);
			}
			else if (ProductsModel.ProductModel.isTheftInsurance(order.insurance_type)) {
				holder.desc1View.setText(getString(R.string.lable_belongs_dev, order.bike_name));
				holder.desc2View.setText(getString(R.string.lable_server_end_date, order.showServiceMonths()));
				holder.desc2View.setVisibility(View.VISIBLE);
				holder.desc3View.setVisibility(View.GONE);
				holder.desc4View.setVisibility(View.GONE);
			}
			else {
				holder.desc1View.setText(getString(R.string.lable_server_end_date, order.showServiceMonths()));
				holder.desc2View.setVisibility(View.GONE);
				holder.desc3View.setVisibility(View.GONE);
				holder.desc4View.setVisibility(View.GONE);
			}

			if (order.isWaitingPay()) {//等待支付
				holder.payButton.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.VISIBLE);
				// actionClickListener parses this position tag to find the order; tags are set
				// only on waiting-pay rows, whose buttons are the only visible ones.
				holder.payButton.setTag(position);
				holder.cancelButton.setTag(position);
			}
			else {
				holder.payButton.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.GONE);
			}
			return convertView;
		}

		class OrderViewHolder {
			TextView orderIdView;
			TextView createTimeView;
			TextView titleView, desc1View, desc2View, desc3View, desc4View;
			TextView priceView;
			TextView stateView;
			TextView payButton, cancelButton;

			public OrderViewHolder(View view) {
				orderIdView = (TextView) view.findViewById(R.id.tv_order_id);
				createTimeView = (TextView) view.findViewById(R.id.tv_create_time);
				titleView = (TextView) view.findViewById(R.id.tv_title);
				desc1View = (TextView) view.findViewById(R.id.tv_desc1);
				desc2View = (TextView) view.findViewById(R.id.tv_desc2);
				desc3View = (TextView) view.findViewById(R.id.tv_desc3);
				desc4View = (TextView) view.findViewById(R.id.tv_desc4);
				priceView = (TextView) view.findViewById(R.id.tv_price);
				stateView = (TextView) view.findViewById(R.id.tv_state);
				payButton = (TextView) view.findViewById(R.id.btn_pay);
				cancelButton = (TextView) view.findViewById(R.id.btn_cancel);

				// Both buttons share one listener, which tells them apart by view id.
				payButton.setOnClickListener(actionClickListener);
				cancelButton.setOnClickListener(actionClickListener);
			}
		}
	}

	/**
	 * A service order with a pay_url starting with "qwsapp" opens as an implicit intent on that
	 * URI, and any other service URL opens in a titled web page. A service order with no URL goes
	 * to PayServerActivityV2 for a result, and every non-service order goes to openPayPage.
	 */
	private void handlePay(final PinganOrderModel order) {
		if (order.order_type == OrdersModel.OrderModel.ORDERTYPE_SERVICE) {
			if (!TextUtils.isEmpty(order.pay_url)) {//跳转网页
				if (order.pay_url.startsWith("qwsapp")) {//内部跳转
					Intent intent = new Intent();
					intent.setData(Uri.parse(order.pay_url));
					startActivity(intent);
				}
				else {
					OptionActivity.startWebWithTitle(context, "支付", order.pay_url);
				}
			}
			else {
				startActivityForResult(PayServerActivityV2.createIntent(context, order.order_id), REQUEST_PAY);
			}
		}
		else {//其他支付
			openPayPage(order);
		}
	}

	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Recovers the row position stored by getView; the tag holds an Integer, so toString
			// followed by parseInt returns the same number.
			int position = Integer.parseInt(v.getTag().toString());
			final PinganOrderModel order = adapter.getItemAt(position);

			if (v.getId() == R.id.btn_cancel) {
				CustomDialog dialog = new CustomDialog.Builder(context).setTitle("确认")
						.setMessage((CharSequence) "您确认要取消订单么？")
						.setNegativeButton(null).setPositiveButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only after the user confirms the dialog; onPrepare shows the
						// loading overlay and onResult hides it before checking success.
						helper = HttpMethods.getInstance(context).cancelOrder(order.order_id, new HttpListener() {
							@Override
							public void onResult(String result) {
								hideLoading2();
								ResultV2 result2 = new ResultV2(result);
								if (result2.checkSuccess(context)) {
									showToast(order.product_name + "订单被取消");
									// On success the list is reloaded, and result code 0 with
									// "request_reflash" set to true is stored, so the caller sees
									// the flag when this screen finishes.
									loadOrders();
									Intent intent = new Intent();
									intent.putExtra("request_reflash", true);
									setResult(0, intent);
								}
							}

							@Override
							public void onPrepare() {
								showLoading2();
							}
						});
					}
				}).create();
				dialog.show();
			}
			else if (v.getId() == R.id.btn_pay) {
				// Only orders still waiting for payment start a payment.
				if (order.isWaitingPay()) {//支付
					handlePay(order);
				}
			}
		}
	};

	//监听器

	private HttpListener ordersCallback = new HttpListener() {
		@Override
		public void onPrepare() {
			refreshLayout.setRefreshing(true);
		}

		@Override
		public void onResult(String result) {
			// The spinner stops before the success check, so it also stops on a failed response.
			refreshLayout.setRefreshing(false);
			ResultV2 result2 = new ResultV2(result);
			if (result2.checkSuccess(context)) {
				OrdersModel orders = JsonUtils.parseJsonObject(result2.getData(), OrdersModel.class);
				if (orders.size() > 0) {
					// Example: orders with ids 5, 9 and 12 and a targetOrderId of 9 become 9, 5,
					// 12; when no id matches, the copied list keeps the server's order.
					if (targetOrderId > 0) {//定位到对应订单
						List<PinganOrderModel> list = new ArrayList<>();
						Collections.addAll(list, orders.orders);
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).order_id == targetOrderId) {
								PinganOrderModel order = list.remove(i);
								list.add(0, order);//放到第一个
								break;
							}
						}
						adapter.setItems(list);
					}
					else {
						adapter.setItems(orders.orders);
					}
				}
				else {
					// An empty response clears the adapter, so rows from an earlier load do not
					// linger.
					adapter.setItems(new ArrayList<PinganOrderModel>());
				}
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A non-empty detail_url opens the detail page; otherwise only waiting-pay orders react,
		// going through handlePay.
		PinganOrderModel order = adapter.getItemAt(position);
		if (!TextUtils.isEmpty(order.detail_url)) {//完整url
			OptionActivity.startWeb(context, order.detail_url);//跳转到详情页
		}
		else {
			if (order.isWaitingPay()) {//支付
				handlePay(order);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK; the reload shows the new order state and the same code is
		// passed on to the caller.
		if (requestCode == REQUEST_PAY && resultCode == -1) {
			loadOrders();
			setResult(-1);
		}
	}

	//跳转支付界面
	private void openPayPage(PinganOrderModel order) {
		// An empty or null pay_url shows a toast and opens nothing.
		if (TextUtils.isEmpty(order.pay_url)) {
			AppUtil.makeGeneralToast(this, "支付地址不正确，请稍后重试！");
		}
		else {
			Intent intent = new Intent();
			intent.putExtra("param_url", order.pay_url);
			intent.putExtra("param_id", order.order_id);
			// The URL and order id travel as extras, and type 2 with REQUEST_PAY is passed so that
			// this activity's onActivityResult handles the return.
			OptionActivity.startWebActivityWithType(this, intent, 2, REQUEST_PAY);
		}
	}

	@Override
	public void onRefresh() {
		// A swipe sends the same request as the first load.
		loadOrders();
	}
}
