// Stand-in for the AMap SDK's offline-map province with its cities; not the real SDK.
package com.amap.api.maps.offlinemap;

import java.util.ArrayList;

public class OfflineMapProvince extends Province {
    private ArrayList<OfflineMapCity> cityList = new ArrayList<>();

    public OfflineMapProvince() {
    }

    public ArrayList<OfflineMapCity> getCityList() {
        return cityList;
    }

    public void setCityList(ArrayList<OfflineMapCity> cityList) {
        this.cityList = cityList;
    }
}
