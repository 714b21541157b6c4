package com.elmetra.qws.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.elmetra.qws.model.MapNaviParam;

import java.net.URISyntaxException;

/**
 * Hands a route to a map app installed on the phone.
 */
public class NaviUtils {

    private static final String TAG = "NaviUtils";

    private NaviUtils() {
    }

    /**
     * Starts the first installed map app, in the order AMap (same coordinates as the app's
     * map), Baidu, Baidu HD, Tencent; toasts when none is installed.
     */
    public static void startNavi(FragmentActivity activity, MapNaviParam param) {
        try {
            Intent intent = null;
            if (DeviceUtils.isAppInstalled(activity, "com.autonavi.minimap")) {
                intent = param.buildAMapIntent(activity);
            } else if (DeviceUtils.isAppInstalled(activity, "com.baidu.BaiduMap")) {
                intent = param.buildBaiDuMapIntent(activity);
            } else if (DeviceUtils.isAppInstalled(activity, "com.baidu.BaiduMap.pad")) {
                intent = param.buildBaiDuHDMapIntent(activity);
            } else if (DeviceUtils.isAppInstalled(activity, "com.tencent.map")) {
                intent = param.buildQQMapIntent(activity);
            }
            if (intent == null) {
                AppUtil.makeGeneralToast(activity, "请先安装地图应用");
                return;
            }
            activity.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            BoltLogger.error(TAG, e);
            AppUtil.makeGeneralToast(activity, "无法打开地图应用");
        }
    }
}
