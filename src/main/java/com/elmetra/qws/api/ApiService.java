package com.elmetra.qws.api;

import android.content.Context;

import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.params.SubmitOrderParams;
import com.elmetra.qws.params.UpdateBikeProfileParamsV2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
    /**
     * An insurance order of one unit for the user (order/submitorder with the insured person).
     * The phone's device id the older screens pass is not part of that request.
     */
    public HttpTask submitOrder(String deviceId, ProductsModel.ProductModel product, SubmitOrderParams params, HttpListener listener) {
        return http.createOrder(0, 0, product, params, listener);
    }

    /**
     * The policy of one order (insurance/insurancestatus): the entry with this order id is handed on
     * as the older screens read it (prodname, insurer, policyno, price, begindate, enddate,
     * insurancetype); without one it answers bad input (100007).
     */
    public HttpTask getInsuranceDetail(final int orderId, final HttpListener listener) {
        return http.getInsuranceStatus(new HttpListener() {
            @Override
            public void onPrepare() {
                listener.onPrepare();
            }

            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if (!ResultV2.CODE_SUCCESS.equals(json.optString("code")) || data == null) {
                        listener.onResult(result);
                        return;
                    }
                    for (String key : new String[]{"user_insurance", "dev_insurance"}) {
                        JSONArray list = data.optJSONArray(key);
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject policy = list.getJSONObject(i);
                            if (policy.optInt("orderid") == orderId) {
                                JSONObject detail = new JSONObject();
                                detail.put("prodname", policy.optString("title"));
                                detail.put("insurer", policy.optString("insurer"));
                                detail.put("policyno", policy.optString("policyno"));
                                detail.put("price", policy.optDouble("price", 0));
                                detail.put("begindate", policy.optString("insurance_sbd"));
                                detail.put("enddate", policy.optString("insurance_sed"));
                                detail.put("insurancetype", policy.optString("type"));
                                json.put("data", detail);
                                listener.onResult(json.toString());
                                return;
                            }
                        }
                    }
                    listener.onResult(ResultV2.toErrorJson("100007"));
                } catch (JSONException e) {
                    listener.onResult(ResultV2.toErrorJson("100005"));
                }
            }
        });
    }
}
