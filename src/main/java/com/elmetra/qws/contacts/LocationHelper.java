/*
 * Wraps an AMap location client set up for a single high-accuracy fix and forwards only successful
 * fixes that are not (0,0) to one registered callback. startLocation and stopLocation drive the
 * client and the locating flag. The listener also clears that flag on any result, errors included.
 * destroy releases the client, after which the other methods cannot be used.
 */
package com.elmetra.qws.contacts;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.MapView;
import com.elmetra.qws.utils.BoltLogger;

public class LocationHelper {
    private AMapLocationClient locationClient;
    private AMapLocationClientOption clientOption;

    private LocationCallback callback;
    /** A lookup was started and has given no fix yet. */
    private boolean locating;

    public interface LocationCallback extends AMapLocationListener {
    }

    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            BoltLogger.debug("onLocationChanged", aMapLocation.toString());
            // Cleared before the checks, so a failed lookup also counts as finished.
            locating = false;
            // Error results and (0,0) positions are dropped without notice, so the callback only
            // ever sees usable fixes.
            if (aMapLocation.getErrorCode() ==
                    AMapLocation.LOCATION_SUCCESS &&
                    !(aMapLocation.getLatitude() == 0 &&
                            aMapLocation.getLongitude() == 0)) {
                if (callback != null) {
                    callback.onLocationChanged(aMapLocation);
                }
            }
        }
    };

    public LocationHelper(Context context) {
        initClient(context.getApplicationContext());
    }

    public LocationHelper(Context context, MapView mapView) {
        initClient(context.getApplicationContext());
    }

    private AMapLocationClientOption createDefaultOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Once-location mode stops the client after one fix; the 2000 ms interval matters only
        // once setOnceLocation(false) turns on repeated updates, and network requests time out
        // after 30 s.
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setGpsFirst(false);
        option.setHttpTimeOut(30000);
        option.setInterval(2000);
        option.setNeedAddress(true);
        option.setOnceLocation(true);
        option.setOnceLocationLatest(false);
        // This setter is static, so the HTTP protocol applies to every client in the process.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        option.setSensorEnable(false);
        option.setWifiScan(true);
        option.setLocationCacheEnable(true);
        option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        return option;
    }

    private void initClient(Context context) {
        locationClient = new AMapLocationClient(context);
        clientOption = createDefaultOption();
        locationClient.setLocationOption(clientOption);
        locationClient.setLocationListener(locationListener);
    }

    public void setLocationCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void clearLocationCallback(LocationCallback callback) {
        this.callback = null;
    }

    public void setOnceLocation(boolean onceLocation) {
        // The option is handed to the client again so the change takes effect.
        clientOption.setOnceLocation(onceLocation);
        locationClient.setLocationOption(clientOption);
    }

    public void startLocation() {
        locating = true;
        locationClient.startLocation();
    }

    public void stopLocation() {
        locating = false;
        locationClient.stopLocation();
    }

    public boolean isLocating() {
        return locating;
    }

    public void destroy() {
        // Fields are nulled so a second destroy does nothing.
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            clientOption = null;
        }
    }
}
