// Stand-in for the AMap SDK's offline-map city with its download state; not the real SDK.
package com.amap.api.maps.offlinemap;

public class OfflineMapCity extends City {
    /** State of a city that was never downloaded (the SDK's "check updates" value). */
    static final int NOT_DOWNLOADED = 6;

    private int state = NOT_DOWNLOADED;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return getCity() + "(" + state + ")";
    }
}
