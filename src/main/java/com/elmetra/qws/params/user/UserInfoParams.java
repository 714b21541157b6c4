package com.elmetra.qws.params.user;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.model.login.UserInfoModel;

/**
 * Body of user/updateprofile (the getters are the JSON keys). icon is the Base64 of a new
 * avatar; an avatar URL copied from the stored profile is not sent again.
 */
public class UserInfoParams {
    private String nick_name;
    private String real_name;
    private String id_card_no;
    private String birthday;
    private String location;
    private String comment;
    private String icon;
    /** "1" male, "2" female */
    private String gender;
    private UserInfoModel.HomeinfoBean homeInfo;

    public UserInfoParams() {
    }

    public UserInfoParams(UserInfoModel.UserInfoBean user) {
        if (user != null) {
            nick_name = user.getNick_name();
            real_name = user.getReal_name();
            id_card_no = user.getId_card_no();
            birthday = user.getBirthday();
            location = user.getLocation();
            comment = user.getComment();
            icon = user.getIcon();
            gender = user.getGender();
            homeInfo = user.getHomeinfo();
        }
    }

    /**
     * Makes the icon ready to send, then runs the send: an icon that is still the stored avatar's
     * URL is left out, so the server keeps that avatar.
     */
    public void getIconCallback(Context context, Runnable send) {
        if (icon != null && (icon.startsWith("http://") || icon.startsWith("https://"))) {
            icon = null;
        }
        send.run();
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getId_card_no() {
        return id_card_no;
    }

    public void setId_card_no(String id_card_no) {
        this.id_card_no = id_card_no;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    @JSONField(name = "homeinfo")
    public UserInfoModel.HomeinfoBean getHomeInfo() {
        return homeInfo;
    }

    @JSONField(name = "homeinfo")
    public void setHomeInfo(UserInfoModel.HomeinfoBean homeInfo) {
        this.homeInfo = homeInfo;
    }
}
