// Stand-in for the AMap location client (no GPS, network or native library): startLocation posts,
// on the main looper, a fix taken from the setting made through setTestLocation (a default fix in
// Shanghai when none is set), once or every interval until stopped; not the real SDK.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

    private static AMapLocation testLocation;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocationListener current = listener;
            if (option.isOnceLocation()) {
                started = false;
            } else {
                mainHandler.postDelayed(this, option.getInterval());
            }
            if (current != null) {
                current.onLocationChanged(currentLocation());
            }
        }
    };

    public AMapLocationClient(Context context) {
    }

    /**
     * Sets the place every client reports from now on (a test or the start command calls this).
     * Road, street and POI name take the address text.
     */
    public static void setTestLocation(double latitude, double longitude, String province, String city,
                                       String district, String address) {
        AMapLocation location = new AMapLocation("lbs");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(30f);
        location.setProvince(province);
        location.setCity(city);
        location.setDistrict(district);
        location.setAddress(address);
        location.setRoad(address);
        location.setStreet(address);
        location.setPoiName(address);
        setTestLocation(location);
    }

    /** Sets the fix every client reports from now on, error code included; null restores the default. */
    public static synchronized void setTestLocation(AMapLocation location) {
        testLocation = location == null ? null : new AMapLocation(location);
    }

    /** The fix the clients report now: a copy of the set one, or the default. */
    public static synchronized AMapLocation currentLocation() {
        AMapLocation source = testLocation != null ? testLocation : defaultLocation();
        AMapLocation fix = new AMapLocation(source);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static AMapLocation defaultLocation() {
        AMapLocation location = new AMapLocation("lbs");
        location.setLatitude(31.230416);
        location.setLongitude(121.473701);
        location.setAccuracy(30f);
        location.setProvince("上海市");
        location.setCity("上海市");
        location.setDistrict("黄浦区");
        location.setCityCode("021");
        location.setAdCode("310101");
        location.setRoad("人民大道");
        location.setStreet("人民大道");
        location.setStreetNum("200号");
        location.setPoiName("人民广场");
        location.setAddress("上海市黄浦区人民大道200号");
        return location;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        mainHandler.removeCallbacks(deliver);
        started = true;
        mainHandler.post(deliver);
    }

    public void stopLocation() {
        started = false;
        mainHandler.removeCallbacks(deliver);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** Web-page assisted location is not available here: nothing to start. */
    public void startAssistantLocation() {
    }

    public void stopAssistantLocation() {
    }
}
