/*
 * Holds nearby places returned by a search. Each place carries position, rating, cost and contact
 * data, plus two helpers that format distance and average cost as display text.
 */
package com.elmetra.qws.model.location;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.qws.utils.DecimalUtils;

import java.io.Serializable;

public class PlaceNearbyModel {
    public Place[] places;

    public static class Place extends PositionModel implements Serializable {
        private static final long serialVersionUID = -4855847383893835181L;
        public int placeid;
        public String name;
        public int distance;// 距离
        public float score;// 评价
        public float avgcost;// 人均价格
        public String area;
        public String address;
        public String phone_num;
        public String picture[];

        @JSONField(serialize = false)
        public String toDistance() {
            // Below 1000 the value is shown as-is with 米. Otherwise it is divided by 1000 and
            // shown with two decimals, so 1500 becomes 1.50公里.
            if (distance < 1000) {
                return String.valueOf(distance) + "米";
            } else {
                return DecimalUtils.format(distance / 1000f, "0.00") + "公里";
            }
        }

        @JSONField(serialize = false)
        public String toAvgcost() {
            // The average cost is formatted with no decimal places between a currency sign and a
            // per-person suffix.
            return "￥ " + DecimalUtils.format(avgcost, "0") + "/人均";
        }
    }
}
