/*
 * Holds service end date, warranty and gift insurance details, and builds the insurance pickup
 * link with the current token.
 */
package com.elmetra.qws.model;

import android.content.Context;

import com.elmetra.qws.api.HttpMethods;

import java.io.Serializable;

public class CheckBindModel implements Serializable {
    public String serviceenddate;
    public int gifttheftinsurance;//赠送保险，1 表示赠送
    public String locwarranty;//保修期
    public String gtipickupurl;//领取链接，token 用 {token} 占位
    public String gtifillurl;//一键填写地址（gtifillurl）


    public boolean hasTheftInsurance() {
        return 1 == gifttheftinsurance;
    }

    public String getInsuranceUrl(Context context) {
        // Only the exact text token={token} is replaced; gtipickupurl must be non-null, because
        // contains is called on it.
        if (gtipickupurl.contains("token={token}")) {
            return gtipickupurl.replace("token={token}", "token=" + HttpMethods.getInstance(context).getToken());
        } else return gtipickupurl;
    }

}
