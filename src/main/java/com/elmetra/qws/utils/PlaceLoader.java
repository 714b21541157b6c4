package com.elmetra.qws.utils;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.elmetra.qws.api.Result2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.CityDistrictModel;
import com.elmetra.qws.model.location.PlaceNearbyParams;
import com.elmetra.qws.net.PagingState;
import com.elmetra.qws.params.SearchPlaceParams;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.submarine.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages a list of the places API (Result2), as ListLoader does for the main API: the next page
 * when the list is scrolled to its end and the server has more, the first page again on reload.
 */
public class PlaceLoader implements AbsListView.OnScrollListener {

    public interface Listener {
        /**
         * cycled: the list starts over at the first page, the rows shown so far go; else the
         * next page is appended.
         */
        void onLoadRequested(boolean cycled, PagingState state);
    }

    private final Listener listener;
    private PagingState pagingState = new PagingState();
    private boolean loading;

    /**
     * Takes over the list's scroll listener. The first page is asked for as soon as the list is
     * laid out empty (not from within this constructor, where the list reports its scroll state
     * at once and the caller's query is not set up yet).
     */
    public PlaceLoader(ListView listView, Listener listener) {
        this.listener = listener;
        loading = true;
        listView.setOnScrollListener(this);
        loading = false;
    }

    public void reload() {
        reload(true);
    }

    /**
     * Asks for the first page again; cycled is handed to the listener.
     */
    public void reload(boolean cycled) {
        pagingState = new PagingState();
        pagingState.incrementPage();
        loading = true;
        listener.onLoadRequested(cycled, pagingState);
    }

    /**
     * Takes the total of a successful response; any response ends the running load.
     */
    public void handleResult(Context context, Result2 result) {
        loading = false;
        if (result.isSuccess(context)) {
            pagingState.updateFromResponse(result);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading && firstVisibleItem + visibleItemCount >= totalItemCount && pagingState.hasMore()) {
            pagingState.incrementPage();
            loading = true;
            listener.onLoadRequested(false, pagingState);
        }
    }

    /** Result code of a map place search that answered. */
    private static final int SEARCH_OK = 1000;

    /**
     * One page of the store search: nearby (searchtype 1: the circle of radius around lati and
     * longi), in a district (2: adcode) or by keyword (3: searchwd, within adcode), among the
     * chosen store types. Answered from the map's place search, see {@link #search}.
     */
    public static void searchStores(Context context, SearchPlaceParams params, PagingState state, HttpListener listener) {
        // type codes: 1 repair, 2 charging, 3 parking, 4 shop
        int[] names = {R.string.title_repair_station, R.string.title_charging_station, R.string.title_parking,
                R.string.title_electrocar_store};
        StringBuilder categories = new StringBuilder();
        for (int i = 0; params.type != null && i < params.type.length(); i++) {
            int code = params.type.optInt(i);
            if (code >= 1 && code <= names.length) {
                categories.append(categories.length() == 0 ? "" : "|").append(context.getString(names[code - 1]));
            }
        }
        if (params.searchtype == SearchPlaceParams.SEARCH_DISTANCE) {
            search(context, "", categories.toString(), null, new LatLonPoint(params.lati, params.longi), params.radius,
                    state, listener);
        } else {
            String keyword = params.searchtype == SearchPlaceParams.SEARCH_KEYWORD ? params.searchwd : "";
            search(context, keyword, categories.toString(), params.adcode, null, 0, state, listener);
        }
    }

    /**
     * One page of the places of one type around lati and longi, nearest first (NearbyListActivity).
     */
    public static void searchNearby(Context context, PlaceNearbyParams params, PagingState state, HttpListener listener) {
        search(context, "", params.getTypeName(context), null, new LatLonPoint(params.lati, params.longi), params.radius,
                state, listener);
    }

    /**
     * Asks the map's place search for the page of the state and answers the listener on the main
     * thread with a Result2 reply: data {places:[{name, address, phone_num, type, adcode, area,
     * lati, longi, distance}]} and total = pages x page size. The district of each place found is
     * kept for the district filter (BoltApplication.getCachedDistricts).
     */
    private static void search(final Context context, String keyword, String categories, String city, LatLonPoint center,
                               int radius, PagingState state, final HttpListener listener) {
        final PoiSearch.Query query = new PoiSearch.Query(keyword, categories, city);
        query.setPageSize(state.getPageSize());
        query.setPageNum(state.getPageIndex());
        PoiSearch search = new PoiSearch(context, query);
        if (center != null) {
            search.setBound(new PoiSearch.SearchBound(center, radius));
        }
        search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int resultCode) {
                if (resultCode != SEARCH_OK || result == null) {
                    listener.onResult(Result2.toErrorJson("100001"));
                    return;
                }
                try {
                    JSONArray places = new JSONArray();
                    for (PoiItem item : result.getPois()) {
                        JSONObject place = new JSONObject();
                        place.put("name", item.getTitle());
                        place.put("address", item.getSnippet());
                        place.put("phone_num", item.getTel());
                        place.put("type", item.getTypeDes());
                        place.put("adcode", item.getAdCode());
                        place.put("area", item.getAdName());
                        place.put("lati", item.getLatLonPoint().getLatitude());
                        place.put("longi", item.getLatLonPoint().getLongitude());
                        place.put("distance", Math.max(0, item.getDistance()));
                        places.put(place);
                        if (item.getAdCode() != null) {
                            CityDistrictModel.DistrictModel district = new CityDistrictModel.DistrictModel();
                            district.district = item.getAdName();
                            district.adcode = item.getAdCode();
                            ((BoltApplication) context.getApplicationContext()).cacheDistrict(district);
                        }
                    }
                    JSONObject reply = new JSONObject();
                    reply.put("code", Result2.CODE_SUCCESS);
                    reply.put("message", "");
                    reply.put("data", new JSONObject().put("places", places));
                    reply.put("total", result.getPageCount() * query.getPageSize());
                    listener.onResult(reply.toString());
                } catch (JSONException e) {
                    listener.onResult(Result2.toErrorJson("100005"));
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem item, int resultCode) {
            }
        });
        listener.onPrepare();
        search.searchPOIAsyn();
    }
}
