/*
 * Carries longitude, latitude and city from an AMapLocation through the local broadcast under
 * ACTION_Location.
 */
package com.elmetra.qws.event;

import com.amap.api.location.AMapLocation;
import com.elmetra.qws.utils.LocalBroadcast;

public class LocationEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "ACTION_Location";

    /**
     * Copies the three values at construction, so the event does not keep the AMapLocation object.
     */
    public LocationEvent(AMapLocation amap) {
        this.longitude = amap.getLongitude();
        this.latitude = amap.getLatitude();
        this.city = amap.getCity();
    }

    private double longitude;
    private double latitude;
    private String city;

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getCity() {
        return city;
    }
}
