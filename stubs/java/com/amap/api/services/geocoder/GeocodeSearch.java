// Stand-in for the AMap search SDK's geocoder (the real one asks AMap's servers): a reverse-geocode
// query is answered on the main looper with code 1000 from the places kept here (addPlace, for a
// test or the start command), else from the region of the stand-in location setting and the
// coordinate itself; not the real SDK.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Only the query's point is used; its radius and coordinate type are ignored, and every query is
 * answered with code 1000.
 */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    /** Result code of a successful search. */
    static final int CODE_SUCCESS = 1000;
    /** A kept place answers queries within this many metres of it. */
    static final double PLACE_RANGE_M = 1000;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int resultCode);

        void onGeocodeSearched(GeocodeResult result, int resultCode);
    }

    private static final List<Place> PLACES = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    /**
     * The context is ignored.
     */
    public GeocodeSearch(Context context) {
    }

    /** Keeps a named place; queries near it are answered with its address and POI. */
    public static void addPlace(double latitude, double longitude, String province, String city,
                                String district, String street, String number, String poiTitle) {
        synchronized (PLACES) {
            PLACES.add(new Place(latitude, longitude, province, city, district, street, number, poiTitle));
        }
    }

    public static void clearPlaces() {
        synchronized (PLACES) {
            PLACES.clear();
        }
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final RegeocodeResult result = new RegeocodeResult(query, resolve(query.getPoint()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnGeocodeSearchListener current = listener;
                if (current != null) {
                    current.onRegeocodeSearched(result, CODE_SUCCESS);
                }
            }
        });
    }

    private static RegeocodeAddress resolve(LatLonPoint point) {
        Place nearest = null;
        int nearestIndex = -1;
        double best = PLACE_RANGE_M;
        LatLng at = new LatLng(point.getLatitude(), point.getLongitude());
        synchronized (PLACES) {
            for (int k = 0; k < PLACES.size(); k++) {
                Place place = PLACES.get(k);
                double d = AMapUtils.calculateLineDistance(at, new LatLng(place.latitude, place.longitude));
                // Only places within 1000 m count, whatever radius the query names. Because the
                // test is <=, a later-added place at the same distance wins.
                if (d <= best) {
                    best = d;
                    nearest = place;
                    nearestIndex = k;
                }
            }
        }
        if (nearest != null) {
            List<PoiItem> pois = new ArrayList<>();
            if (nearest.poiTitle != null && !nearest.poiTitle.isEmpty()) {
                pois.add(new PoiItem("poi-" + nearestIndex,
                        new LatLonPoint(nearest.latitude, nearest.longitude), nearest.poiTitle, ""));
            }
            String text = regionText(nearest.province, nearest.city, nearest.district)
                    + nearest.street + nearest.number;
            return new RegeocodeAddress(text, nearest.province, nearest.city, nearest.district,
                    new StreetNumber(nearest.street, nearest.number), pois);
        }
        // With no kept place nearby, the text is the current location's region followed by the
        // coordinate, e.g. (39.908700,116.397500).
        AMapLocation region = AMapLocationClient.currentLocation();
        String coordinates = String.format(Locale.US, "(%.6f,%.6f)", point.getLatitude(), point.getLongitude());
        String text = regionText(region.getProvince(), region.getCity(), region.getDistrict()) + coordinates;
        PoiItem poi = new PoiItem("poi-coordinate", point, coordinates, "");
        return new RegeocodeAddress(text, region.getProvince(), region.getCity(), region.getDistrict(),
                new StreetNumber("", ""), Collections.singletonList(poi));
    }

    /** As the SDK writes it: the city is left out when it repeats the province (municipalities). */
    private static String regionText(String province, String city, String district) {
        String p = province == null ? "" : province;
        String c = city == null || city.equals(p) ? "" : city;
        return p + c + (district == null ? "" : district);
    }

    private static final class Place {
        final double latitude;
        final double longitude;
        final String province;
        final String city;
        final String district;
        final String street;
        final String number;
        final String poiTitle;

        Place(double latitude, double longitude, String province, String city, String district,
              String street, String number, String poiTitle) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.province = province == null ? "" : province;
            this.city = city == null ? "" : city;
            this.district = district == null ? "" : district;
            this.street = street == null ? "" : street;
            this.number = number == null ? "" : number;
            this.poiTitle = poiTitle;
        }
    }
}
