// Stand-in for the AMap SDK's offline-map city entry; not the real SDK.
package com.amap.api.maps.offlinemap;

public class City {
    private String city = "";

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
