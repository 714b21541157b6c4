/*
 * Holds a brand record and answers whether a brand is set and which name to show.
 */
package com.elmetra.qws.model.bike;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class BrandInfoModel implements  Serializable{
    public int brand_id; //品牌ID
    public String name;	//品牌名称
    public String channel;//微信服务号公众号
    public String channel_theme;//主题词
    public String service_num;//客服电话

    @JSONField(serialize = false)
    public boolean hasBrand(){
        // A brand counts as present if it has a positive id or a non-empty name. So a brand with
        // id 0 and a name set still returns true.
        return brand_id > 0 || !TextUtils.isEmpty(name);
    }

    @JSONField(serialize = false)
    public String getBrand(){
        if(!TextUtils.isEmpty(name)){
            return name;
        }

        // This placeholder is returned when name is null or empty.
        return "未填写";
    }

    @Override
    public String toString() {
        return "BrandInfoModel{" +
                "brand_id=" + brand_id +
                ", name='" + name + '\'' +
                ", channel='" + channel + '\'' +
                ", channel_theme='" + channel_theme + '\'' +
                ", service_num='" + service_num + '\'' +
                '}';
    }
}
