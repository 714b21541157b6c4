// Stand-in for the AMap SDK's offline-map province entry; not the real SDK.
package com.amap.api.maps.offlinemap;

public class Province {
    private String provinceName = "";

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }
}
