/*
 * Models a list of places, with helpers that read each place's pictures and distance for display;
 * fastjson skips these helpers when serializing.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.utils.DecimalUtils;

import java.util.ArrayList;

public class PlacesModel {

    public PlaceModel[] places;

    public static class PlaceModel {
        public String name;
        public String address;
        public String phone_num;
        public String type;
        public String adcode;
        public String area;
        public double lati;
        public double longi;

        public float score;
        public int certified;
        public float avgcost;
        public JSONArray picture;

        public int distance;
        public int placeid;

        //获取图片集合
        @JSONField(serialize = false)
        public ArrayList<String> getPictures() {
            // A missing picture array yields null; otherwise each element is read as a string, in
            // order.
            if (picture == null) return null;
            ArrayList<String> pics = new ArrayList<>();
            for (int i = 0; i < picture.size(); i++) {
                pics.add(picture.getString(i));
            }
            return pics;
        }

        @JSONField(serialize = false)
        public String getDefalutPic() {
            // Returns null for a missing or empty array, otherwise the first picture.
            if (picture == null) return null;
            if (picture.size() == 0) return null;
            return picture.getString(0);
        }

        @JSONField(serialize = false)
        public String toDistance() {
            // distance is in metres: 850 shows as 850 metres, while 1234 becomes 1.234 and is
            // formatted with the pattern 0.00 as kilometres.
            if (distance < 1000) {
                return String.valueOf(distance) + "米";
            }
            return DecimalUtils.format((float) distance / 1000f, "0.00") + "公里";
        }

    }
}
