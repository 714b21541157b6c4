// Stand-in for the AMap search SDK's place (POI) search (the real one asks AMap's servers): a
// search is answered on the main looper with code 1000 from the places kept here (addPlace, for a
// test or the start command). A place matches when its title holds the query's keyword, its
// category is one of the query's "|"-separated categories, its district code starts with the
// query's city or district code (trailing "00" pairs dropped) and it lies inside the bound;
// bounded results come nearest first with their distance, then the page asked for is cut out;
// not the real SDK.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

    /** Result code of a successful search. */
    static final int CODE_SUCCESS = 1000;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int resultCode);

        void onPoiItemSearched(PoiItem item, int resultCode);
    }

    /** What to look for: keyword, categories joined by "|", city or district code; pages from 1. */
    public static class Query {
        private final String query;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.category = ctgr;
            this.city = city;
        }

        public String getQueryString() {
            return query;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }

        public void setPageSize(int size) {
            pageSize = size;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageNum(int num) {
            pageNum = num;
        }

        public int getPageNum() {
            return pageNum;
        }
    }

    /** A circle around a point. */
    public static class SearchBound {
        private final LatLonPoint center;
        private final int range;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.range = radiusInMeters;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return range;
        }
    }

    private static final List<PoiItem> PLACES = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    /** Keeps a place; searches that match it list it. */
    public static void addPlace(PoiItem place) {
        synchronized (PLACES) {
            PLACES.add(place);
        }
    }

    public static void clearPlaces() {
        synchronized (PLACES) {
            PLACES.clear();
        }
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final PoiResult result = search();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnPoiSearchListener current = listener;
                if (current != null) {
                    current.onPoiSearched(result, CODE_SUCCESS);
                }
            }
        });
    }

    private PoiResult search() {
        List<PoiItem> found = new ArrayList<>();
        List<String> categories = empty(query.getCategory()) ? null : Arrays.asList(query.getCategory().split("\\|"));
        String area = empty(query.getCity()) ? null : query.getCity();
        while (area != null && area.length() > 2 && area.endsWith("00")) {
            area = area.substring(0, area.length() - 2);
        }
        synchronized (PLACES) {
            for (PoiItem p : PLACES) {
                if (!empty(query.getQueryString()) && (p.getTitle() == null || !p.getTitle().contains(query.getQueryString()))) {
                    continue;
                }
                if (categories != null && !categories.contains(p.getTypeDes())) {
                    continue;
                }
                if (area != null && (p.getAdCode() == null || !p.getAdCode().startsWith(area))) {
                    continue;
                }
                PoiItem item = copy(p);
                if (bound != null) {
                    float d = AMapUtils.calculateLineDistance(
                            new LatLng(bound.getCenter().getLatitude(), bound.getCenter().getLongitude()),
                            new LatLng(p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude()));
                    if (d > bound.getRange()) {
                        continue;
                    }
                    item.setDistance(Math.round(d));
                }
                found.add(item);
            }
        }
        if (bound != null) {
            Collections.sort(found, new Comparator<PoiItem>() {
                @Override
                public int compare(PoiItem a, PoiItem b) {
                    return a.getDistance() - b.getDistance();
                }
            });
        }
        int size = Math.max(1, query.getPageSize());
        int from = Math.min(found.size(), (Math.max(1, query.getPageNum()) - 1) * size);
        int to = Math.min(found.size(), from + size);
        int pages = (found.size() + size - 1) / size;
        return new PoiResult(new ArrayList<>(found.subList(from, to)), pages);
    }

    private static PoiItem copy(PoiItem p) {
        PoiItem c = new PoiItem(p.getPoiId(), p.getLatLonPoint(), p.getTitle(), p.getSnippet());
        c.setTel(p.getTel());
        c.setTypeDes(p.getTypeDes());
        c.setAdCode(p.getAdCode());
        c.setAdName(p.getAdName());
        return c;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
