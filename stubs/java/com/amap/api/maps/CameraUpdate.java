// Stand-in for the AMap SDK's camera change: a step that turns the current camera into the next
// one (made by CameraUpdateFactory); not the real SDK.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(AMap map, CameraPosition current);
}
