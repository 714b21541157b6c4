/*
 * Lets the user pick one of their bound devices and then a service product for it, creates an
 * order and hands off to a payment screen. onCreate reads the intent extras and wires two grids,
 * then loadInitialData fills the device grid from cached bike data and rebuilds it once the server
 * bike list returns. Choosing a device calls loadProducts, which fetches that device's products
 * and checks the first enabled one. deviceIndex, productIndex and canPay are shared by the grid
 * listeners and callbacks and gate the pay button. The static launch helpers open a buy-service
 * web page instead, unless the application reports the buy function as disabled.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.model.ProductsModel.ProductModel;
import com.elmetra.qws.model.SubmitOrderModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.ui.pay.PayServerActivityV2;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.DecimalUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

public class CreateOrderActivity extends BaseFragmentActivity implements View.OnClickListener {
	public static final String TAG = "CreateOrderActivity";
	private HeaderBar titleBar = new HeaderBar();
	private GridView productGrid;
	private GridView deviceGrid;
	private ProductAdapter productAdapter;
	private DeviceAdapter deviceAdapter;
	private BikeInfoModel selectedBike;
	private Button payButton;
	/** Whether to list all devices when bikeId, devId param are specified **/
	public static final String PARAM_SHOW_ALL_DEVICES = "param_show_all_devices";
	/**
	 * Intent extra for the product type sent to listProducts; onCreate turns a missing or empty
	 * value into "1".
	 */
	public static final String PARAM_PRODUCT_TYPE = "param_product_type";
	/**
	 * Intent extra for the product id sent to listProducts; -1 when absent.
	 */
	public static final String PARAM_PRODUCT_ID = "param_product_id";

	/**
	 * Read from the intent, -1 when absent; any value not above zero makes loadBikeDevices list
	 * the devices of every stored bike.
	 */
	private int bikeId;
	/**
	 * Device to preselect; 0 or less means the first selectable device is chosen instead.
	 */
	private int deviceId;
	private boolean showAllDevices = true;
	private String productType;
	private int productId;
	/**
	 * Checked positions in the product and device grids, -1 meaning nothing checked; canPay can
	 * only become true when both are set.
	 */
	private int productIndex = -1;
	private int deviceIndex = -1;

	/**
	 * onClick creates an order only while this is true; the pay button shows the green background
	 * when true and the light green one otherwise.
	 */
	private boolean canPay = false;
	private HttpTask orderCall;
	/**
	 * Request code for the payment screen, matched in onActivityResult.
	 */
	public static final int REQUEST_CODE_PAY = 1;

	/**
	 * Opens the buy-service URL built from bikeId as a web fragment for a result, unless
	 * checkServiceStatus stops it with a toast.
	 */
	public static void launchBuyServiceFragment(Fragment fragment, int bikeId,
			int devId, int requestCode) {
		Context context = fragment.getContext();
		if (!checkServiceStatus(context)) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("param_result_ok", true);
		intent.putExtra("param_url",
				context.getString(R.string.url_buy_service, bikeId));
		OptionActivity.startWebFragmentForResult(fragment, intent, requestCode);
	}

	/**
	 * Follows the same web-fragment flow as launchBuyServiceFragment.
	 */
	public static void launchBuyServiceFragmentWithFlag(Fragment fragment,
			int bikeId, int devId, boolean showAllDevices, int requestCode) {
		Context context = fragment.getContext();
		if (!checkServiceStatus(context)) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("param_result_ok", true);
		intent.putExtra("param_url",
				context.getString(R.string.url_buy_service, bikeId));
		OptionActivity.startWebFragmentForResult(fragment, intent, requestCode);
	}

	/**
	 * Activity form of the same flow, opening the buy-service page as a web activity for a result.
	 */
	public static void launchBuyServiceActivity(Activity activity, int bikeId,
			int devId, int requestCode) {
		if (!checkServiceStatus(activity)) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("param_result_ok", true);
		intent.putExtra("param_url",
				activity.getString(R.string.url_buy_service, bikeId));
		OptionActivity.startWebActivityForResult(activity, intent, requestCode);
	}
	
	/**
	 * Opens the buy-service page for bikeId without waiting for a result.
	 */
	public static void launchBuyServiceContext(Context context, String typeName, int type,
			int bikeId, int devId) {
		if (!checkServiceStatus(context)) {
			return;
		}
		OptionActivity.startWeb(context,
				context.getString(R.string.url_buy_service, bikeId));
	}

	/**
	 * Check whether buying service is disabled.
	 * 
	 * @return true if allowed to buy, false otherwise.
	 */
	private static boolean checkServiceStatus(Context context) {
		// A non-null message from the application means the buy function is switched off; the
		// message is toasted so the user sees why nothing opens.
		String msg = ((BoltApplication) context
				.getApplicationContext())
				.getFuncDisabledMessage("servicestatus_buy");
		if (msg != null) {
			AppUtil.makeGeneralToast(context, msg);
			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_server);
		titleBar.bindActivityHeader(this);
		titleBar.setTitleRes(R.string.title_buy_server);
		titleBar.setBackButton(this);
		// Defaults: bike -1 selects the all-bikes listing, device 0 means no device was named.
		bikeId = getIntent().getIntExtra("param_bike_id", -1);
		deviceId = getIntent().getIntExtra("param_dev_id", 0);
		showAllDevices = getIntent().getBooleanExtra(PARAM_SHOW_ALL_DEVICES,
				true);
		productId = getIntent().getIntExtra(PARAM_PRODUCT_ID, -1);
		productType = getIntent().getStringExtra(PARAM_PRODUCT_TYPE);
		if (TextUtils.isEmpty(productType)) {
			productType = "1";
		}
		productGrid = (GridView) findViewById(R.id.gridView);
		deviceGrid = (GridView) findViewById(R.id.gridViewDes);
		payButton = (Button) findViewById(R.id.btnOrderPay);
		payButton.setOnClickListener(this);

		deviceAdapter = new DeviceAdapter(context);
		deviceGrid.setAdapter(deviceAdapter);
		deviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DeviceItem deviceItem = deviceAdapter
						.getItemAt(position);
				// selectedBike follows the tapped item even when that device is not selectable, so
				// createOrder uses the bike of the last tap.
				selectedBike = deviceItem.bike;
				DeviceInfoModel deviceModel = deviceItem.device;

				// A selectable device triggers a product fetch; loadProducts sends no request when
				// this is the same device as the previous call.
				if (deviceItem.isSelectable()) {
					loadProducts(deviceModel.device_id);
					deviceIndex = position;
					deviceGrid.setItemChecked(deviceIndex, true);
					// productIndex may still hold the previous device's product here; the new
					// fetch's onPrepare resets it to -1 when it runs.
					canPay = false;
					if (deviceIndex != -1 && productIndex != -1) {
						payButton.setBackgroundResource(R.drawable.btn_bg_green_new);
						canPay = true;
					}
				} else {
					// An unselectable device drops the device choice, so paying stays disabled.
					deviceIndex = -1;
					deviceGrid.setItemChecked(position, false);
					canPay = false;
				}
				if (canPay) {
					payButton
							.setBackgroundResource(R.drawable.btn_bg_green_new);
				} else {
					payButton
							.setBackgroundResource(R.drawable.btn_bg_ligth_green_new);
				}
			}
		});

		productAdapter = new ProductAdapter(context);
		productGrid.setAdapter(productAdapter);
		productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				ProductModel productModel = productAdapter
						.getItemAt(position);
				// Only products whose extra option is enabled can be checked.
				if (productModel.getExtraoptionModel().enable) {
					productIndex = position;
					productGrid.setItemChecked(productIndex, true);
				} else {
					deviceGrid.setItemChecked(position, false);
					canPay = false;
				}
				// canPay comes only from the two indices, so tapping a disabled product keeps any
				// earlier valid product choice in force.
				canPay = (deviceIndex == -1 || productIndex == -1) ? false
						: true;
				if (canPay) {
					payButton
							.setBackgroundResource(R.drawable.btn_bg_green_new);
				} else {
					payButton
							.setBackgroundResource(R.drawable.btn_bg_ligth_green_new);
				}

			}
		});
        loadInitialData();
	}

	/**
	 * Rebuilds the device grid and preselects a device. With bikeId above zero and a named device
	 * while showAllDevices is false, only that device is shown, provided it is bound; with bikeId
	 * above zero otherwise, that bike's bound devices; with bikeId zero or less, the bound devices
	 * of every stored bike.
	 */
	private void loadBikeDevices(int bikeId) {
		deviceIndex = -1;
		if (bikeId > 0) {
			BikeInfoModel bikeInfoModel = UserInfoStorage.getInstance()
					.getBikeInfo(bikeId);
			// If the named device is missing or not bound, the adapter keeps whatever items it
			// already had.
			if (deviceId > 0 && !showAllDevices) {// Show only the specified one
				DeviceInfoModel dev = bikeInfoModel.getDeviceById(deviceId);
				if (dev != null && dev.isBinded()) {
					deviceAdapter.clearItems();
					deviceAdapter.addItem(new DeviceItem(bikeInfoModel, dev));
				}
			} else {// Show the specified bike's devices
				BikeInfoModel[] bikes = new BikeInfoModel[] { bikeInfoModel };
				List<DeviceItem> items = buildDeviceItems(bikes);
				deviceAdapter.setItems(items);
			}
		} else {// Show all the devices
			BikeInfoModel[] bikes = UserInfoStorage.getInstance().getBikeArray();
			List<DeviceItem> items = buildDeviceItems(bikes);
			deviceAdapter.setItems(items);
		}
		int size = deviceAdapter.getCount();
		if (size > 0) {
			// With deviceId 0 and items [unselectable, selectable], the loop sets deviceIndex to
			// 1.
			if (deviceId <= 0) {// No device specified, select the first selectable one.
				for (int i = 0; i < size; i++) {
					if (deviceAdapter.getItemAt(i).isSelectable()) {
						deviceIndex = i;
						break;
					}
				}
			} else {
				// With a named device, the first item with that id ends the search; if it is not
				// selectable, deviceIndex stays -1.
				for (int i = 0; i < size; i++) {
					if (deviceAdapter.getItemAt(i).device.device_id == deviceId) {
						if (deviceAdapter.getItemAt(i)
								.isSelectable()) {
							deviceIndex = i;
						}
						break;
					}
				}
			}
			if (deviceIndex != -1) {
				deviceGrid.setItemChecked(deviceIndex, true);
				selectedBike = deviceAdapter.getItemAt(deviceIndex).bike;
				loadProducts(deviceAdapter.getItemAt(deviceIndex).device.device_id);
			} else {
				// With no selectable item, selectedBike falls back to the first item's bike and no
				// product request is made.
				selectedBike = deviceAdapter.getItemAt(0).bike;
			}
		}
	}

	/**
	 * Flattens bikes into one item per bound device, bike by bike in array order; a null or empty
	 * array yields null, which is passed to setItems as it is.
	 */
	private List<DeviceItem> buildDeviceItems(BikeInfoModel... bikes) {
		if (bikes == null || bikes.length == 0) {
			return null;
		}
		List<DeviceItem> items = new ArrayList<DeviceItem>();
		for (BikeInfoModel bike : bikes) {
			if (bike.getBindedDeviceSize() > 0) {
				for (DeviceInfoModel dev : bike.devices) {
					if (dev.isBinded()) {
						items.add(new DeviceItem(bike, dev));
					}
				}
			}
		}
		return items;
	}

	/**
	 * Shows devices from cached storage at once, then requests the bike list and, on success,
	 * rebuilds the grid for the same bikeId; because loadProducts skips repeated ids, an unchanged
	 * selection does not refetch products.
	 */
	private void loadInitialData() {
        loadBikeDevices(bikeId);
        HttpMethods.getInstance(context).getBikeList(new HttpListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onResult(String result) {
                ResultV2 resultV2 = new ResultV2(result);
                if (resultV2.checkSuccess(context)) {
                    loadBikeDevices(bikeId);
                }
            }
        });
	}

	/**
	 * Pairs a device with its owning bike, so one tap supplies both the device id and the bike id
	 * that createOrder sends.
	 */
	public class DeviceItem {
		private DeviceInfoModel device;
		private BikeInfoModel bike;

		public DeviceItem(BikeInfoModel bikeInfoModel,
				DeviceInfoModel deviceInfoModel) {
			device = deviceInfoModel;
			bike = bikeInfoModel;
		}

		/**
		 * A device is selectable when its service is not in the not-in-use state and
		 * isChinaMobileDev() is false.
		 */
		private boolean isSelectable() {
			boolean selectable = !device.isServiceNotUse();
			if (device.isChinaMobileDev()) {
				selectable = false;
			}
			return selectable;
		}
	}

	/**
	 * Id of the last product request; it starts at 0, so a call for device id 0 sends no request.
	 */
	private int lastDeviceId;

	public void loadProducts(int deviceId) {
		if (lastDeviceId != deviceId) {
			lastDeviceId = deviceId;
			HttpListener listener = new HttpListener() {
				@Override
				public void onPrepare() {
					// Clearing the products and productIndex before the response arrives keeps a
					// product from the old device from being ordered for the new one.
					showLoadingView();
					productAdapter.clearItems();
					productIndex = -1;
				}

				@Override
				public void onResult(String response) {
					hideLoadingView();
					ResultV2 resultV2 = new ResultV2(response);
					if (resultV2.checkSuccess(context)) {
						ProductsModel p = JsonUtils.parseJsonObject(
								resultV2.getData(), ProductsModel.class);
						// setItems gets p.prods even when it is null; the loop below checks for
						// null before using it.
						productAdapter.setItems(p.prods);
						if (p.prods != null) {
							// The first enabled product is checked automatically; for example,
							// prods[0] disabled and prods[1] enabled gives productIndex 1.
							for (int i = 0; i < p.prods.length; i++) {
								if (p.prods[i].getExtraoptionModel().enable) {
									productIndex = i;
									productGrid.setItemChecked(productIndex,
											true);
									break;
								}
							}
						}
						// Paying is enabled only when both a device and a product are checked
						// after the new list arrives.
						if (deviceIndex != -1 && productIndex != -1) {
							payButton
									.setBackgroundResource(R.drawable.btn_bg_green_new);
							canPay = true;
						} else {
							canPay = false;
						}
					}
				}
			};
			HttpMethods.getInstance(context).listProducts(productType,
					productId, deviceId, listener);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOrderPay:
			if (canPay) {
				createOrder();
			}
			break;
		}
	}

	/**
	 * Reads the product and device at the checked indices; onClick reaches this only while canPay
	 * is true, which requires both indices to be other than -1.
	 */
	private void createOrder() {
		ProductModel product = productAdapter.getItemAt(productIndex);
		DeviceInfoModel device = deviceAdapter
				.getItemAt(deviceIndex).device;
		// A missing device or bike aborts with a toast before any request is sent.
		if (device == null) {
			AppUtil.makeGeneralToastWithCode(this, "", 0);
			return;
		}
		if (selectedBike == null) {
			AppUtil.makeGeneralToastWithCode(this, "", 0);
			return;
		}
		
		// default order count
		int count = 1;

		// On success the response data is parsed for the order id, and the payment screen is
		// started for a result with REQUEST_CODE_PAY.
		HttpListener listener = new HttpListener() {

			@Override
			public void onResult(String response) {
				hideLoading2();
				ResultV2 resultV2 = new ResultV2(response);
				if (resultV2.checkSuccess(context)) {
					SubmitOrderModel model = JsonUtils.parseJsonObject(resultV2.getData(), SubmitOrderModel.class);
					Intent intent = PayServerActivityV2.createIntent(context, model.order_id);
					startActivityForResult(intent, REQUEST_CODE_PAY);
				}
			}

			@Override
			public void onPrepare() {
				showLoading("正在创建订单，请稍后！");
			}
		};

		// 生成订单
		orderCall = HttpMethods.getInstance(context).createOrder(
				selectedBike.bike_id,
				device.device_id,
				product.product_id, 
				product.price, 
				count,
				product.discount, 
				"", 
				product.getAllPrice(count),
				listener);
	}

	/**
	 * @return the info string hinting when the service starts or ends.
	 */
	private String getServiceHint(DeviceInfoModel device) {
		String dateString;
		if (device.isServiceWarn()) {
			dateString = "" + device.service.left_days + "";
		} else if (device.isServiceDueTo()) {
			dateString = "";
		} else if (device.isServiceNotUse()) {
			dateString = "";
		} else {
			dateString = null;
		}
		return dateString;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 equals Activity.RESULT_OK; a successful payment passes the payment screen's data back
		// to this screen's caller and closes this screen.
		if (resultCode == -1 && REQUEST_CODE_PAY == requestCode) {
			setResult(Activity.RESULT_OK, data);
			onBackPressed();
		}
	}


	/**
	 * Bike + Device.
	 */
	private class DeviceAdapter extends BaseListAdapter<DeviceItem> {

		public DeviceAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceViewHolder holder = null;
			// The row-height listener is registered only when a view is inflated, and it stays
			// with that view as the view is recycled for other positions.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_dev_type, null);
				holder = new DeviceViewHolder();
				holder.numberText = (TextView) convertView
						.findViewById(R.id.tvDevNum);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tvDevsName);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.tvDevsTime);
				holder.container = convertView
						.findViewById(R.id.layoutProduct);
				convertView.setTag(holder);
				// Align this item's height with its row neighbour.
				holder.alignRowHeights();
			} else {
				holder = (DeviceViewHolder) convertView.getTag();
			}
			DeviceInfoModel device = getItemAt(position).device;
			// Items are numbered from 1, so position 0 shows "1.".
			holder.numberText.setText(String.valueOf(position + 1) + ".");
			String timeText = null;
			if (!TextUtils.isEmpty(device.name)) {
				holder.nameText.setText(device.name);
			} else {
				holder.nameText.setText("");
			}
			// A normal service shows its end date in gray; other states show getServiceHint's text
			// in the warning color when isServiceDay() holds, or in red otherwise.
			if (device.isServiceNormal()) {// Show service end date only when service is normal
				timeText = "" + DateUtils.nullDateToEmpty(device.service.end_date);
				holder.timeText.setText(timeText);
				holder.timeText.setTextColor(Color.GRAY);
			} else {
				timeText = getServiceHint(device);
				holder.timeText.setText(timeText);
				if (device.isServiceDay()) {
					holder.timeText.setTextColor(getResources().getColor(
							R.color.tv_warning));
				} else {
					holder.timeText.setTextColor(Color.RED);
				}
			}
			// For these devices the service text is replaced and the item is unchecked, matching
			// isSelectable.
			if (device.isChinaMobileDev()) {
				holder.timeText.setText("不支持购买服务");
				holder.timeText.setTextColor(Color.GRAY);
				deviceGrid.setItemChecked(position, false);
			}

			// The position tag is read by the layout listener to find the row partner, and the
			// container tag gives that listener this item's root view.
			holder.numberText.setTag(Integer.valueOf(position));
			holder.container.setTag(convertView);
			return convertView;
		}

		class DeviceViewHolder {
			TextView numberText;
			TextView nameText;
			TextView timeText;
			View container;

			/**
			 * Make the height of the two items in a row equal.
			 */
			public void alignRowHeights() {
				// After every layout pass, an item at an odd position (the right cell of a
				// two-column row) compares its height with the item to its left and stretches the
				// shorter one; for example, heights 150 and 120 set the left item to 150.
				numberText.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								int index = (Integer) numberText.getTag();
								if (index > 0 && index % 2 == 1) {// second item of a row
									View firtsView = (View) container.getTag();
									int height1 = firtsView.getHeight();
									// Adapter positions are converted to child indexes by
									// subtracting the first visible position; for example,
									// position 5 with first visible 2 gives left neighbour child
									// 2.
									View secondView = deviceGrid.getChildAt(index - 1 - deviceGrid.getFirstVisiblePosition());
									if (secondView == null) {// the row is scrolled out of the grid
										return;
									}
									int height2 = secondView.getHeight();
									if (height1 > height2) {
										AbsListView.LayoutParams param = new AbsListView.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT,
												height1);
										secondView.setLayoutParams(param);
									} else if (height1 < height2) {
										AbsListView.LayoutParams param = new AbsListView.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT,
												height2);
										firtsView.setLayoutParams(param);
									}
								}
							}
						});
			}
		}
	}

	private class ProductAdapter extends BaseListAdapter<ProductModel> {

		public ProductAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProductViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_package_type, null);
				holder = new ProductViewHolder();
				holder.discountText = (TextView) convertView
						.findViewById(R.id.tvDiscount);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.tvPrice);
				holder.originalPriceText = (TextView) convertView
						.findViewById(R.id.tvProductDesc);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tvProductName);
				holder.descText = (TextView) convertView
						.findViewById(R.id.tvDesc);
				holder.layoutView=convertView.findViewById(R.id.layoutProduct);
				convertView.setTag(holder);
			} else {
				holder = (ProductViewHolder) convertView.getTag();
			}
			ProductModel product = getItemAt(position);
			// A disabled product keeps its grid cell but is shown invisible, so the positions used
			// by productIndex still match the adapter.
			if(product.getExtraoptionModel().enable){
				holder.layoutView.setVisibility(View.VISIBLE);
			} else {
				holder.layoutView.setVisibility(View.INVISIBLE);
				return convertView;
			}

			// A discount below 1 is multiplied by ten before formatting, so 0.85 is formatted from
			// 8.5; 1 or above shows no discount.
			if (product.discount < 1) {
				holder.discountText.setText((DecimalUtils.intRound(product.discount * 10, "#.#")) + "");
			} else {
				holder.discountText.setText(null);
			}
			holder.priceText.setText(DecimalUtils.intRound(product.price, "#.##"));
			holder.descText.setText(product.desc);

			// An original price of "-1" hides the old-price text; any other value is shown struck
			// through.
			if ("-1".equals(product.getExtraoptionModel().original_price)) {
				holder.originalPriceText.setVisibility(View.INVISIBLE);
			} else {
				holder.originalPriceText.setVisibility(View.VISIBLE);
				holder.originalPriceText.setText(getString(R.string.lable_price_old, product.getExtraoptionModel().original_price));
				holder.originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}
			holder.nameText.setText(product.name);
			return convertView;
		}

		class ProductViewHolder {
			TextView discountText;
			TextView priceText;
			TextView originalPriceText;
			TextView nameText;
			TextView descText;
			View layoutView;
		}
	}
}
