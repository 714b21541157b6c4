/*
 * Holds a channel's info and its bike models, looks up a model by id, and checks whether a JSON
 * string has both top-level sections.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelModel {

    public ChannelInfoModel channel_info;

    public BikeModel[] bike_info;


    @JSONField(serialize = false)
    public BikeModel getBike(int modelid) {
        if (bike_info != null) {
            for (BikeModel m : bike_info) {
                if (m.modelid == modelid) {
                    return m;
                }
            }
        }
        return null;
    }

    @JSONField(serialize = false)
    public static boolean isChannelJson(String json){
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            if(jsonObject.has("channel_info") && jsonObject.has("bike_info")){
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static class ChannelInfoModel {
        public String name;
        public String channel;
        public String slogan;
        public String logo_big;
        public String logo_mid;
        public String logo_small;
        public String weburl;
        public String servicenum;
    }

    public static class BikeModel {
        public int modelid;
        public String model;
        public String channel;
        public String pic_small;
        public String pic_big;
    }
   
}
