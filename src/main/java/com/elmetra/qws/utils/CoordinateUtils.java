/*
 * Converts a raw GPS latitude/longitude pair into AMap map coordinates with the AMap SDK's
 * CoordinateConverter.
 */
package com.elmetra.qws.utils;

import android.content.Context;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

public class CoordinateUtils {
    /**
     * GPS坐标转高德坐标系
     */
    public static LatLng convertGpsToAmap(Context context,
                                          double latitude,
                                          double longitude) {
        // A new converter is built on each call; from() must set the source type before convert()
        // runs.
        CoordinateConverter converter = new CoordinateConverter(context);
// CoordType.GPS 待转换坐标类型
        converter.from(CoordinateConverter.CoordType.GPS);
// sourceLatLng待转换坐标点 LatLng类型
        converter.coord(new LatLng(latitude, longitude));
// 执行转换操作
        return converter.convert();
    }
}
