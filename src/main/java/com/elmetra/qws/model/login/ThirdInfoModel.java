/*
 * Builds a user profile, made of image, nickname and gender, from a third-party login result map,
 * chosen by partner code. The codes qq, sina and wx select a reader. Any other code leaves all
 * three fields null. All three readers use the same map keys.
 */
package com.elmetra.qws.model.login;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

public class ThirdInfoModel {
    public String userimgurl;//  用户图像url
    public String nickname;// 用户昵称
    public String gender; // 性别： 男女

    public ThirdInfoModel(String partner, Map<String, String> map) {
        if ("qq".equals(partner)) {
            initFromQQ(map);
        } else if ("sina".equals(partner)) {
            initFromSina(map);
        } else if ("wx".equals(partner)) {
            initFromWx(map);
        }

    }


    @JSONField(serialize = false)
    private void initFromQQ(Map<String, String> map) {
        userimgurl = map.get("profile_image_url");
        nickname = map.get("screen_name");
        // The QQ gender value is copied unchanged.
        gender = map.get("gender");
    }

    @JSONField(serialize = false)
    private void initFromSina(Map<String, String> map) {
        userimgurl = map.get("profile_image_url");
        nickname = map.get("screen_name");
        // A value of 1 maps to 男, and anything else to 女. A missing gender key makes equals throw
        // NullPointerException.
        gender = map.get("gender").equals("1") ? "男" : "女";
    }

    @JSONField(serialize = false)
    private void initFromWx(Map<String, String> map) {
        userimgurl = map.get("profile_image_url");
        nickname = map.get("screen_name");
        // Same mapping and same missing-key failure as the sina reader.
        gender = map.get("gender").equals("1") ? "男" : "女";
    }

    @JSONField(serialize = false)
    private String getSex(String gender) {
        if (TextUtils.isEmpty(gender)) {
            return null;
        }
        if ("男女".contains(gender)) {
            return gender;
        } else if ("1".equals(gender)) {
            return "男";
        } else {
            return "女";
        }
    }

}
