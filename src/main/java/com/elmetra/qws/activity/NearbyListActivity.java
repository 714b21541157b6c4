/*
 * Shows a paged list of places near a position passed in the launching intent, with up to four
 * sort buttons whose labels and values come from the search parameters for the chosen type.
 * onCreate reads the type and position, wires the list, the sort buttons and a PlaceLoader, then
 * applyType fills the title and buttons, and selectSort(0) starts the first load. PlaceLoader
 * calls onLoadRequested for each page. The page is kept in requestedPage and the request is sent
 * with searchCallback, which uses that page to decide whether to replace or append rows. A
 * one-shot location fix runs separately and is only stored in AppStorage.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.api.Result2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.LocationHelper;
import com.elmetra.qws.model.Condition;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.qws.model.location.PlaceNearbyModel;
import com.elmetra.qws.model.location.PlaceNearbyParams;
import com.elmetra.qws.net.PagingState;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.PlaceLoader;
import com.elmetra.submarine.R;

public class NearbyListActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, PlaceLoader.Listener {
    /**
     * Holds the coordinates, type and sort fields sent with every page request; selectSort changes
     * the sort fields before each reload.
     */
    private PlaceNearbyParams searchParams = new PlaceNearbyParams();
    // 显示的列表
    private ListView listView;
    // 单选按钮
    private RadioButton[] sortButtons;
    private LocationHelper locationHelper;
    /**
     * Sort options for the current type, aligned by index with sortButtons: entry i labels button
     * i and supplies the sortby and sorttype values for it.
     */
    private Condition[] sortConditions;

    private HeaderBar titleBar = new HeaderBar();
    private PlaceAdapter placeAdapter = null;
    // 列表内容
    private PlaceLoader listHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_list);
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        // position is read below without a null check, so the launching intent must carry this
        // extra.
        PositionModel position = (PositionModel) intent.getSerializableExtra("param_location");

        titleBar.bindActivityHeader(this);
        titleBar.setBackButton(this);

        listView = (ListView) findViewById(R.id.list);
        // Four buttons are always set up; applyType hides the ones that have no matching sort
        // option.
        sortButtons = new RadioButton[4];
        sortButtons[0] = (RadioButton) findViewById(R.id.rbtnSort1);
        sortButtons[1] = (RadioButton) findViewById(R.id.rbtnSort2);
        sortButtons[2] = (RadioButton) findViewById(R.id.rbtnSort3);
        sortButtons[3] = (RadioButton) findViewById(R.id.rbtnSort4);

        placeAdapter = new PlaceAdapter(context);
        listView.setAdapter(placeAdapter);

        listView.setOnItemClickListener(this);
        for (int i = 0; i < sortButtons.length; i++) {
            sortButtons[i].setOnCheckedChangeListener(this);
        }

        // The loader must exist before applyType, because applyType reaches selectSort and then
        // refreshList, which reloads through it.
        listHelper = new PlaceLoader(listView, this);

        // Coordinates are set before applyType for the same reason: the first page request is
        // issued from inside applyType.
        searchParams.lati = position.lati;
        searchParams.longi = position.longi;
        applyType(type);

        // The fix is taken once; its result arrives through locationListener, which onResume
        // registers.
        locationHelper = new LocationHelper(context);
        locationHelper.setOnceLocation(true);
        startLocating();
    }

    /**
     * The type drives the adapter's row fields, the request parameters, the title and the sort
     * options, so all of them are set here before the first sort is chosen.
     */
    private void applyType(String type) {
        placeAdapter.setType(type);
        searchParams.setType(context, type);
        String typeName = searchParams.getTypeName(context);
        titleBar.setTitle(typeName);

        sortConditions = searchParams.getSortby(context);
        // Labels fill the buttons from index 0 upward; buttons past the option count keep their
        // layout text until they are hidden below.
        for (int i = 0; i < sortConditions.length; i++) {
            sortButtons[i].setText(sortConditions[i].name);
        }

        // 隐藏多余的排序按钮
        switch (sortConditions.length) {
            case 2:
                findViewById(R.id.linearSort3).setVisibility(View.GONE);
                sortButtons[2].setVisibility(View.GONE);
            case 3:
                findViewById(R.id.linearSort4).setVisibility(View.GONE);
                sortButtons[3].setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Checking button 0 fires onCheckedChanged, which calls selectSort(0) again; in the inner
        // call the button is already checked, so no further event fires, and both calls reload the
        // list.
        selectSort(0);
    }

    private void selectSort(int sortIndex) {
        sortButtons[sortIndex].setChecked(true);
        // value and value1 of the chosen Condition become the request's sortby and sorttype.
        searchParams.sortby = sortConditions[sortIndex].value;
        searchParams.sorttype = sortConditions[sortIndex].value1;

        refreshList();
    }

    // 清空列表，重新加载第一页
    private void refreshList() {
        // Rows are cleared before the reload so that a new sort never shows rows in the old order
        // while its first page is pending.
        placeAdapter.clearItems();
        listHelper.reload();
    }

    /**
     * Runs for each page request sent by onLoadRequested; onPrepare shows the header spinner, and
     * onResult hides it whatever the outcome.
     */
    private HttpListener searchCallback = new HttpListener() {

        @Override
        public void onResult(String content) {
            titleBar.hideLoading();
            Result2 result = new Result2(content);

            // The loader sees every result, successful or not, so it can keep its paging state;
            // rows change only on success.
            listHelper.handleResult(context, result);
            if (result.isSuccess(context)) {
                PlaceNearbyModel placeModel = JsonUtils
                        .parseJsonObject(result.getData(),
                                PlaceNearbyModel.class);
                // a first page replaces the rows (a new sort may have asked for it twice)
                if (requestedPage.getPageIndex() == 1) {
                    placeAdapter.setItems(placeModel.places);
                } else {
                    placeAdapter.addItems(placeModel.places);
                }
            }
        }

        @Override
        public void onPrepare() {
            titleBar.showLoading();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The detail screen gets the tapped place and the current type from searchParams, so it
        // knows which kind of place it shows.
        PlaceNearbyModel.Place place = placeAdapter.getItemAt(position);
        Intent intent = new Intent(context, NearbyDetailActivity.class);
        intent.putExtra("param", place);
        intent.putExtra("type", searchParams.getType());
        startActivity(intent);
    }

    /**
     * Set by onLoadRequested just before each request and read by searchCallback when the response
     * arrives: page index 1 means replace, any other index means append.
     */
    private PagingState requestedPage;

    @Override
    public void onLoadRequested(boolean isSuccess, PagingState pagenation) {
        // Stored before sending so the callback knows which page it is answering.
        requestedPage = pagenation;
        PlaceLoader.searchNearby(context, searchParams, pagenation, searchCallback);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Events for a button being unchecked are ignored; only the newly checked button starts a
        // new sort.
        if (isChecked) {
            // Maps each button id to its index in sortConditions; the third and fourth ids can
            // only fire when applyType left those buttons visible.
            int id = buttonView.getId();
            if(id == R.id.rbtnSort1) {
                selectSort(0);
            } else if(id == R.id.rbtnSort2) {
                selectSort(1);
            } else if(id == R.id.rbtnSort3) {
                selectSort(2);
            } else if(id == R.id.rbtnSort4) {
                selectSort(3);
            }
        }
    }

    /**
     * Row adapter whose visible fields depend on the type that applyType sets.
     */
    private class PlaceAdapter extends BaseListAdapter<PlaceNearbyModel.Place> {
        private String currentType;

        public PlaceAdapter(Context context) {
            super(context);
        }

        public void setType(String type) {
            this.currentType = type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaceViewHolder holder;
            // Recycled rows carry their holder as their tag, so the findViewById lookups run once
            // per inflated row.
            if (convertView == null) {
                holder = new PlaceViewHolder();
                convertView = inflater.inflate(R.layout.item_nearby, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.ivNearby);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
                holder.addressView = (TextView) convertView.findViewById(R.id.tvAddress);
                holder.distanceView = (TextView) convertView.findViewById(R.id.tvDistance);
                holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rbarScore);
                holder.securityRatingBar = (RatingBar)convertView.findViewById(R.id.rbarSecurityScore);
                holder.costView = (TextView) convertView.findViewById(R.id.tvAvgcost);
                convertView.setTag(holder);
            } else {
                holder = (PlaceViewHolder) convertView.getTag();
            }

            PlaceNearbyModel.Place placeInfo = getItemAt(position);
            holder.nameView.setText(placeInfo.name);
            holder.addressView.setText(placeInfo.address);
            holder.distanceView.setText(placeInfo.toDistance());
            // Each type shows a different mix: 1 shows the rating only, 2 the rating and average
            // cost, 3 the cost only, 4 the security rating only. Any other type leaves the
            // visibility from the inflated layout, or from the row's earlier use.
            if("1".equals(currentType)) {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.securityRatingBar.setVisibility(View.GONE);
                holder.costView.setVisibility(View.GONE);
                holder.ratingBar.setRating(placeInfo.score);
            } else if("2".equals(currentType)) {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.securityRatingBar.setVisibility(View.GONE);
                holder.costView.setVisibility(View.VISIBLE);
                holder.ratingBar.setRating(placeInfo.score);
                holder.costView.setText(placeInfo.toAvgcost());
            } else if("3".equals(currentType)) {
                holder.ratingBar.setVisibility(View.GONE);
                holder.securityRatingBar.setVisibility(View.GONE);
                holder.costView.setVisibility(View.VISIBLE);
                holder.costView.setText(placeInfo.toAvgcost());
            } else if("4".equals(currentType)) {
                holder.ratingBar.setVisibility(View.GONE);
                holder.securityRatingBar.setVisibility(View.VISIBLE);
                holder.costView.setVisibility(View.GONE);
                // Type 4 uses the same score field, but on the security rating bar.
                holder.securityRatingBar.setRating(placeInfo.score);
            }

            return convertView;
        }

        class PlaceViewHolder {
            ImageView icon;
            TextView nameView, addressView, distanceView, costView;
            RatingBar ratingBar, securityRatingBar;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered here and removed in onPause, so it is attached only between
        // those two calls.
        locationHelper.setLocationCallback(locationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationHelper.clearLocationCallback(locationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationHelper.destroy();
    }

    /**
     * Runs in the one-shot mode set in onCreate.
     */
    public void startLocating() {
        locationHelper.startLocation();
    }

    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {

        @Override
        public void onLocationChanged(AMapLocation location) {
            // Only stores the fix; the list keeps using the coordinates from the launching intent.
            AppStorage appStorage = AppStorage.getInstance(context);
            appStorage.setNearby(location.getLatitude(), location.getLongitude());
        }
    };
}
