/*
 * Shows a paged, pull-to-refresh list of stores for one city, filtered by distance, district,
 * store type or keyword. A single SearchPlaceParams object holds the current query, and every
 * filter writes into it before asking the PlaceLoader to reload. The loader calls back into
 * onLoadRequested, which goes through onPlacesLoaded to PlaceLoader.searchStores, and
 * placesCallback appends each returned page to PlaceAdapter. The city comes from AppStorage or
 * from CityActivity (request code CITY_REQUEST_CODE); a new city re-initialises the query, drops
 * the area popup and refreshes. Both filter popups are built lazily on first show and then reused.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.adapter2.SelectableListAdapter;
import com.elmetra.qws.api.Result2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.net.PagingState;
import com.elmetra.qws.fragment.StoreSearchFragment;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.CityDistrictModel;
import com.elmetra.qws.model.PlacesModel;
import com.elmetra.qws.model.ServiceCityModel;
import com.elmetra.qws.params.SearchPlaceParams;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.PlaceLoader;
import com.elmetra.submarine.R;

/**
 * 门店列表界面
 */
public class StoreListActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ListView.OnItemClickListener, PlaceLoader.Listener {

    // 查询城市请求码
    private static final int CITY_REQUEST_CODE = 1;

    private HeaderBar toolbarHelper = new HeaderBar();
    // 刷新布局
    private SwipeRefreshLayout refreshLayout;
    // 列表
    private ListView storeList;
    // 城市文本框
    private TextView cityText;
    // 搜索文本框
    private EditText searchEdit;
    // 区域筛选文本框
    private TextView areaFilterText;
    // 类型筛选文本框
    private TextView typeFilterText;
    // 区域弹窗
    private PopupWindow areaPopup;
    // 类型弹窗
    private PopupWindow typePopup;
    // 区域弹窗的列表
    private ListView areaListView;
    // 维修站复选框。类型弹窗中
    private CheckBox repairCheck;
    // 充电站复选框。类型弹窗中
    private CheckBox chargingCheck;
    // 停车点复选框。类型弹窗中
    private CheckBox parkingCheck;
    // 电动车商复选框。类型弹窗中
    private CheckBox electrocarCheck;
    // 区域单选按钮
    private RadioButton areaButton;
    // 列表适配器
    private PlaceAdapter storeAdapter;
    // 所属城市
    private ServiceCityModel.CityModel currentCity;
    // 搜索参数
    private SearchPlaceParams searchParams;
    // 搜索。分页加载器
    private PlaceLoader storeLoader;
    // 距离列表的适配器
    private RadiusAdapter radiusAdapter;
    // 区域列表的适配器
    private DistrictAdapter districtAdapter;
    /**
     * 筛选框的点击事件侦听
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        // Shared by the radius and district buttons in the area popup and the search button in the
        // type popup, so it dispatches on the clicked view's id rather than on the popup.
        @Override
        public void onClick(View v) {
            int rid = v.getId();
            if (rid == R.id.rtnRadius) {
                // 距离
                showRadiusList();
            } else if (rid == R.id.rtnArea) {
                // 区
                CityDistrictModel cityDistrictModel = app.getCachedDistricts(currentCity.adcode);
                // The district list is shown only when the app already holds cached districts for
                // the current city's adcode.
                if (cityDistrictModel != null) {
                    showDistricts(cityDistrictModel);
                } else {
                    onKeywordChanged(currentCity.adcode);
                }
            } else if (rid == R.id.btnTypeSearch) {
                // 类型搜索
                searchParams.setType(repairCheck.isChecked(), chargingCheck.isChecked(),
                        parkingCheck.isChecked(), electrocarCheck.isChecked());
                // The four checkbox states are written into searchParams before the reload, so the
                // reload searches with the new types.
                storeLoader.reload(true);
                // The button that reaches this branch lives inside typePopup, so the popup
                // normally exists and is closed once the search has started.
                if (typePopup != null) {
                    if (typePopup.isShowing()) {
                        typePopup.dismiss();
                    }
                }
            }
        }
    };

    /**
     * The views must be bound and the adapter set before initData runs, because initData writes
     * cityText and builds the PlaceLoader on storeList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_list);

        toolbarHelper.bindActivityHeader(this);
        toolbarHelper.setTitle("");
        toolbarHelper.setBackButton(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        storeList = (ListView) findViewById(R.id.list);
        cityText = (TextView) findViewById(R.id.tvCity);
        searchEdit = (EditText) findViewById(R.id.etSearch);
        areaFilterText = (TextView) findViewById(R.id.tvAreaFilter);
        typeFilterText = (TextView) findViewById(R.id.tvTypeFilter);

        cityText.setOnClickListener(this);
        areaFilterText.setOnClickListener(this);
        typeFilterText.setOnClickListener(this);
        searchEdit.setOnClickListener(this);

        // 下拉刷新的配色
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.refresh_color_1),
                ContextCompat.getColor(context, R.color.refresh_color_2),
                ContextCompat.getColor(context, R.color.refresh_color_3),
                ContextCompat.getColor(context, R.color.refresh_color_4));
        // A pull-down gesture goes through onRefresh to storeLoader.reload, which is the same path
        // used after a city change.
        refreshLayout.setOnRefreshListener(this);

        // 列表适配器
        storeAdapter = new PlaceAdapter(context);
        storeList.setAdapter(storeAdapter);

        // 初始化数据
        initData();
    }

    /**
     * 点击类型筛选后显示窗口
     */
    private void showTypePopup(View anchorView) {
        // The popup and its checkboxes are built on first show only, so the checkbox fields stay
        // null until the type filter has been opened once.
        if (typePopup == null) {
            View popview = LayoutInflater.from(context).inflate(R.layout.popview_type, null);
            typePopup = new PopupWindow();
            typePopup.setContentView(popview);
            typePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            typePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            typePopup.setBackgroundDrawable(new ColorDrawable());
            typePopup.setOutsideTouchable(false);
            typePopup.setFocusable(true);

            repairCheck = (CheckBox) popview.findViewById(R.id.cbRepairStation);
            chargingCheck = (CheckBox) popview.findViewById(R.id.cbChargingStation);
            parkingCheck = (CheckBox) popview.findViewById(R.id.cbParking);
            electrocarCheck = (CheckBox) popview.findViewById(R.id.cbElectrocarStore);

            popview.findViewById(R.id.btnTypeSearch).setOnClickListener(filterClickListener);
        }
        // 默认选中上次选择结果
        repairCheck.setChecked(searchParams.isRepairStation());
        chargingCheck.setChecked(searchParams.isChargingStation());
        parkingCheck.setChecked(searchParams.isParking());
        electrocarCheck.setChecked(searchParams.isElectrocarStore());
        typePopup.showAsDropDown(anchorView);
    }

    /**
     * 点击区域筛选后显示的窗口
     */
    private void showAreaPopup(View anchorView) {
        // On first build the area list starts on the radius choices; later shows keep whichever
        // list was last displayed.
        if (areaPopup == null) {
            View popview = LayoutInflater.from(context).inflate(R.layout.popview_area, null);
            areaPopup = new PopupWindow();
            areaPopup.setContentView(popview);
            areaPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            areaPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            areaPopup.setBackgroundDrawable(new ColorDrawable());
            areaPopup.setOutsideTouchable(false);
            areaPopup.setFocusable(true);

            areaListView = (ListView) popview.findViewById(R.id.areaListView);
            areaButton = (RadioButton) popview.findViewById(R.id.rtnArea);

            popview.findViewById(R.id.rtnRadius).setOnClickListener(filterClickListener);
            popview.findViewById(R.id.rtnArea).setOnClickListener(filterClickListener);
            areaListView.setOnItemClickListener(this);

            // 加载距离列表
            showRadiusList();
        }

        // The city can change between shows, so the district button's label is refreshed from
        // currentCity each time.
        areaButton.setText(currentCity.city);
        areaPopup.showAsDropDown(anchorView);
    }


    /**
     * 显示距离列表
     */
    private void showRadiusList() {
        // The labels come from R.array.Radius and the numbers from R.array.RadiusValue by the same
        // index (see getRadiusValue), so the two resource arrays must stay the same length and
        // order.
        if (radiusAdapter == null) {
            radiusAdapter = new RadiusAdapter(context, areaListView);
            areaListView.setAdapter(radiusAdapter);

            String[] radius = getResources().getStringArray(R.array.Radius);
            radiusAdapter.setItems(radius);
        } else {
            // The area list swaps between the radius and district adapters, so the existing
            // adapter is put back rather than rebuilt.
            areaListView.setAdapter(radiusAdapter);
        }
    }

    /**
     * 显示区域列表
     */
    private void showDistricts(CityDistrictModel searchResultModel) {
        // A null model on first creation leaves the adapter empty; on later calls a null model
        // clears the previous city's districts instead of showing them.
        if (districtAdapter == null) {
            districtAdapter = new DistrictAdapter(context);
            areaListView.setAdapter(districtAdapter);
            if (searchResultModel != null) {
                districtAdapter.setItems(searchResultModel.districts);
            }
        } else {
            areaListView.setAdapter(districtAdapter);
            if (searchResultModel != null) {
                districtAdapter.setItems(searchResultModel.districts);
            } else {
                districtAdapter.clearItems();
            }
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The loader drives paging on storeList and calls back through onLoadRequested, which
        // reads searchParams, so searchParams must be set before any load runs.
        storeLoader = new PlaceLoader(storeList, this);
        searchParams = new SearchPlaceParams();

        currentCity = AppStorage.getInstance(context).getSelectedCity();
        // On first use a default city is stored and CityActivity is opened; the screen still
        // initialises with the default city so the query is valid while the user chooses.
        if (currentCity == null) {
            //第一次使用，首先显示城市选择界面
            currentCity = new ServiceCityModel.CityModel();
            currentCity.setDefalutCity();
            AppStorage.getInstance(context).setSelectedCity(currentCity);
            Intent intent = new Intent(context, CityActivity.class);
            intent.putExtra("param", currentCity);
            startActivityForResult(intent, CITY_REQUEST_CODE);
        }
        // 初始化城市
        cityText.setText(currentCity.city);
        searchParams.init(currentCity);
        // All four store types start selected, which matches the checkboxes the first time the
        // type popup opens.
        searchParams.setType(true, true, true, true);
    }

    /**
     * 重置区域弹窗
     */
    private void resetAreaPopup() {
        // Dropping the popup forces it to be rebuilt on the next show. Clearing the district
        // selection keeps the old city's highlighted district from carrying over.
        areaPopup = null;
        if (districtAdapter != null) {
            districtAdapter.setSelectedPosition(-1);//取消筛选状态
        }
    }

    /**
     * When cycled is true the list is cleared before the request, so a reload replaces the rows
     * while a later page is appended.
     */
    public void onPlacesLoaded(SearchPlaceParams params, PagingState state, boolean cycled) {
        if (cycled) {
            storeAdapter.clearItems();
        }
        PlaceLoader.searchStores(context, params, state, placesCallback);
    }

    // 门店搜索结果：加入列表
    private HttpListener placesCallback = new HttpListener() {
        @Override
        public void onPrepare() {
            // The spinner is driven by the request's own lifecycle, so it also shows for page
            // loads that were not started by a pull.
            refreshLayout.setRefreshing(true);
        }

        @Override
        public void onResult(String content) {
            // The loader receives every response, including failed ones, before the success check;
            // only successful data is parsed and appended.
            refreshLayout.setRefreshing(false);
            Result2 result = new Result2(content);
            storeLoader.handleResult(context, result);
            if (result.checkSuccess(context)) {
                PlacesModel places = JsonUtils.parseJsonObject(result.getData(), PlacesModel.class);
                storeAdapter.addItems(places.places);
            }
        }
    };

    /**
     * searchtype 3 marks a keyword search, alongside 1 for radius and 2 for district set in
     * onItemClick; the keyword is mirrored into the search box and the list reloads with it.
     */
    public void searchByKeyword(String keyword) {
        this.searchParams.searchtype = 3;
        this.searchParams.searchwd = keyword;
        this.searchEdit.setText(keyword);
        this.storeLoader.reload();
    }

    /**
     * Handles the city label, the two filter labels and the search box; tapping the search box
     * opens StoreSearchFragment in layoutSearch instead of editing in place.
     */
    @Override
    public void onClick(View v) {
        int rid = v.getId();
        if (rid == R.id.tvCity) {
            // 城市
            Intent intent = new Intent(context, CityActivity.class);
            intent.putExtra("param", currentCity);
            startActivityForResult(intent, CITY_REQUEST_CODE);
        } else if (rid == R.id.tvTypeFilter) {
            // 类型
            showTypePopup(v);
        } else if (rid == R.id.tvAreaFilter) {
            // 区域
            showAreaPopup(v);
        } else if (rid == R.id.etSearch) {
            // 搜索
            replaceFragment(R.id.layoutSearch, new StoreSearchFragment());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from CityActivity is handled, and its "param" extra is expected to
        // carry the chosen CityModel.
        if (resultCode == RESULT_OK) {
            if (requestCode == CITY_REQUEST_CODE) {
                currentCity = (ServiceCityModel.CityModel) data.getSerializableExtra("param");
                cityText.setText(currentCity.city);
                // The query is re-initialised for the new city before the area popup is reset and
                // the list refreshed, so the reload uses the new city's parameters.
                searchParams.init(currentCity);
                resetAreaPopup();
                onRefresh();
            }
        }
    }

    @Override
    public void onLoadRequested(boolean cycled, PagingState state) {
        // Every page request reads the current searchParams, so filter changes made between pages
        // apply to the next page loaded.
        onPlacesLoaded(searchParams, state, cycled);
    }

    @Override
    public void onRefresh() {
        storeLoader.reload();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the list in the area popup registers this listener; the id check keeps other lists
        // from reaching the casts below.
        int rid = parent.getId();
        if (rid == R.id.areaListView) {
            // 区域弹窗的列表元素点击侦听
            Adapter adapter = parent.getAdapter();
            ((SelectableListAdapter) adapter).setSelectedPosition(position);
            // The adapter currently set on the list shows which list was tapped: a radius tap sets
            // searchtype 1, a district tap sets searchtype 2 with that district's adcode.
            if (adapter instanceof RadiusAdapter) {
                // 选择了距离
                searchParams.searchtype = 1;
                // For example, tapping row 2 puts the value at index 2 of R.array.RadiusValue into
                // the query, not the displayed label.
                searchParams.radius = ((RadiusAdapter) adapter).getRadiusValue(position);
            } else if (adapter instanceof DistrictAdapter) {
                // 选择了区域
                searchParams.searchtype = 2;
                searchParams.adcode = ((DistrictAdapter) adapter).getItemAt(position).adcode;
            }
            // The popup is dismissed only after the reload has started with the new filter.
            storeLoader.reload();
            if (areaPopup.isShowing()) {
                areaPopup.dismiss();
            }
        }
    }

    private void onKeywordChanged(String keyword) {
        // 空实现
    }

    /**
     * 距离列表适配器
     *
     */
    private class RadiusAdapter extends SelectableListAdapter<String> {
        public RadiusAdapter(Context context, ListView listView) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // simple_list_item_1 has a TextView as its root, which is why the recycled or new row
            // can be cast straight to TextView.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView t = (TextView) convertView;
            t.setTextColor(getColorFor(position));
            t.setText(getItemAt(position));
            return convertView;
        }

        public int getRadiusValue(int position) {
            // The integer array is read from resources on each call and indexed by the tapped
            // position.
            return StoreListActivity.this.getResources().getIntArray(R.array.RadiusValue)[position];
        }
    }

    /**
     * 区域列表适配器
     *
     */
    private class DistrictAdapter extends SelectableListAdapter<CityDistrictModel.DistrictModel> {
        public DistrictAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView t = (TextView) convertView;
            t.setTextColor(getColorFor(position));
            t.setText(getItemAt(position).district);
            return convertView;
        }
    }

    /**
     * 门店列表的适配器
     *
     */
    private class PlaceAdapter extends BaseListAdapter<PlacesModel.PlaceModel> implements View.OnClickListener {

        public PlaceAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            PlaceViewHolder holder;
            if (convertView == null) {
                holder = new PlaceViewHolder();
                v = inflater.inflate(R.layout.item_store, null);
                holder.pictureView = (ImageView) v.findViewById(R.id.iv);
                holder.nameText = (TextView) v.findViewById(R.id.tvName);
                holder.addressText = (TextView) v.findViewById(R.id.tvAddress);
                holder.distanceText = (TextView) v.findViewById(R.id.tvDistance);
                holder.scoreBar = (RatingBar) v.findViewById(R.id.rbarScore);
                v.setTag(holder);
            } else {
                holder = (PlaceViewHolder) convertView.getTag();
                v = convertView;
            }

            PlacesModel.PlaceModel place = getItemAt(position);
            // 加载图片
            ImageLoader.getInstance().loadInto(StoreListActivity.this, place.getDefalutPic(), holder.pictureView);
            // The row position is stored on the image so the shared click handler can find which
            // place was tapped.
            holder.pictureView.setTag(position);
            holder.pictureView.setOnClickListener(this);

            holder.nameText.setText(place.name);
            holder.addressText.setText(place.address);
            holder.distanceText.setText(place.toDistance());
            // The score is truncated toward zero for the rating bar, so a score of 3.7 sets
            // progress 3.
            holder.scoreBar.setProgress((int) place.score);
            return v;
        }

        @Override
        public void onClick(View v) {
            // 图片点击后，开启预览界面
            int index = Integer.parseInt(v.getTag().toString());
            PlacesModel.PlaceModel place = getItemAt(index);
            Intent intent = new Intent(context, PicPreviewActivity.class);
            // All of the place's pictures go to PicPreviewActivity under the "param" extra.
            intent.putExtra("param", place.getPictures());
            StoreListActivity.this.startActivity(intent);
        }

        /**
         * 元素控件
         *
         */
        private class PlaceViewHolder {
            public ImageView pictureView;
            public TextView nameText;
            public TextView addressText;
            public TextView distanceText;
            public RatingBar scoreBar;

        }
    }
}
