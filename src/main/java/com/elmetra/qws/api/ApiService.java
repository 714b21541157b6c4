package com.elmetra.qws.api;

import android.content.Context;

import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.params.UpdateBikeProfileParamsV2;

/**
 * The older screens' name for the API. Its requests are {@link HttpMethods} requests taking the
 * bike id as text, as the older screens keep it.
 */
public class ApiService {
    private static ApiService instance;

    private final HttpMethods http;

    private ApiService(Context context) {
        http = HttpMethods.getInstance(context);
    }

    public static ApiService getInstance(Context context) {
        if (instance == null) {
            instance = new ApiService(context);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return http.isLoggedIn();
    }

    public String getToken() {
        return http.getToken();
    }

    public UserInfoModel getUserInfo() {
        return UserInfoStorage.getInstance().getUserInfo();
    }

    /**
     * Bike, devices and state of one bike (bike/getbikelist); the caller re-reads storage.
     */
    public HttpTask queryDevDetail(String bikeId, HttpListener listener) {
        if (!BikeInfoModel.isBikeid(bikeId)) {
            listener.onResult(ResultV2.toErrorJson("100007"));
            return null;
        }
        return http.getBikeListForId(Integer.parseInt(bikeId), listener);
    }

    public HttpTask getDevFeature(String bikeId, HttpListener listener) {
        if (!BikeInfoModel.isBikeid(bikeId)) {
            listener.onResult(ResultV2.toErrorJson("100007"));
            return null;
        }
        return http.getBikeFeature(Integer.parseInt(bikeId), listener);
    }

    /**
     * Renames a stored bike (bike/updatebikeprofile).
     */
    public HttpTask requestUpdateDeviceName(String bikeId, String name, HttpListener listener) {
        BikeInfoModel bike = BikeInfoModel.isBikeid(bikeId)
                ? UserInfoStorage.getInstance().getBikeInfo(Integer.parseInt(bikeId)) : null;
        if (bike == null) {
            listener.onResult(ResultV2.toErrorJson("100007"));
            return null;
        }
        UpdateBikeProfileParamsV2 params = new UpdateBikeProfileParamsV2(bike);
        params.updateBikeName(name);
        return http.updateBikeProfile(params, listener);
    }
}
