/*
 * Models the logged-in user as fastjson binds it: the token, a profile bean with a nested home
 * bean, an optional picture captcha and the list of switched-off functions. Plain getters and
 * setters carry the JSON keys. The derived helpers (disabled-function text, trial and co-branded
 * flags, gender checks, default avatar) are marked serialize=false, so they do not become extra
 * keys when the model is written back. funcEnable scans appfunc to decide whether a feature key is
 * allowed. The profile and home beans implement clone, so a copied profile gets its own home bean.
 */
package com.elmetra.qws.model.login;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.model.PictureCaptcha;
import com.elmetra.submarine.R;

import java.io.Serializable;

/**
 * The logged-in user: the data of user/login, kept by UserInfoStorage as JSON.
 * {token, user_info:{..}, appfunc:[{func, enable}], func_disabled_info, app_prototype,
 * unite_produce, picture_captcha (code 91 only)}.
 */
public class UserInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String token;
    private UserInfoBean user_info;
    /**
     * Present only in a response that asks for a captcha; otherwise it stays null.
     */
    private PictureCaptcha picture_captcha;
    /** Switched-off functions; a key not listed is allowed. */
    private AppfuncModel[] appfunc;
    /** Text shown when the user tries a switched-off function. */
    private String func_disabled_info;
    /** 1 = trial account. */
    private int app_prototype;
    /** 1 = the account came with a co-branded bike. */
    private int unite_produce;

    public UserInfoModel() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UserInfoBean getUser_info() {
        return user_info;
    }

    public void setUser_info(UserInfoBean user_info) {
        this.user_info = user_info;
    }

    public PictureCaptcha getPicture_captcha() {
        return picture_captcha;
    }

    public void setPicture_captcha(PictureCaptcha picture_captcha) {
        this.picture_captcha = picture_captcha;
    }

    public AppfuncModel[] getAppfunc() {
        return appfunc;
    }

    public void setAppfunc(AppfuncModel[] appfunc) {
        this.appfunc = appfunc;
    }

    public String getFunc_disabled_info() {
        return func_disabled_info;
    }

    public void setFunc_disabled_info(String func_disabled_info) {
        this.func_disabled_info = func_disabled_info;
    }

    public int getApp_prototype() {
        return app_prototype;
    }

    public void setApp_prototype(int app_prototype) {
        this.app_prototype = app_prototype;
    }

    public int getUnite_produce() {
        return unite_produce;
    }

    public void setUnite_produce(int unite_produce) {
        this.unite_produce = unite_produce;
    }

    /**
     * A function is off when it, or a parent key ("mybikes" for "mybikes_add"), is listed with
     * enable false.
     */
    public boolean funcEnable(String funcKey) {
        // With no list or no key, nothing counts as switched off, so the function is allowed.
        if (appfunc == null || funcKey == null) {
            return true;
        }
        // The first disabled entry that matches ends the scan with false. Enabled entries never
        // block, so a key listed once as enabled and once as disabled is still off.
        for (AppfuncModel func : appfunc) {
            // A prefix match needs the underscore: a disabled "mybikes" entry blocks "mybikes" and
            // "mybikes_add" but not "mybikesx".
            if (func != null && func.func != null && !func.funcEnable()
                    && (funcKey.equals(func.func) || funcKey.startsWith(func.func + "_"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * This getter and the other derived ones are excluded from serialization, so the stored JSON
     * holds only the server's fields.
     */
    @JSONField(serialize = false)
    public String getFuncDisabledInfo() {
        // Falls back to a fixed message when the server sent none or an empty one.
        return TextUtils.isEmpty(func_disabled_info) ? "该功能暂不可用" : func_disabled_info;
    }

    @JSONField(serialize = false)
    public boolean isAppPrototype() {
        return app_prototype == 1;
    }

    @JSONField(serialize = false)
    public boolean isUniteProduce() {
        return unite_produce == 1;
    }

    @JSONField(serialize = false)
    public boolean isMan() {
        // With no profile the user counts as male, matching how UserInfoBean.isMan treats an unset
        // gender.
        return user_info == null || user_info.isMan();
    }

    /**
     * Both show helpers here return an empty string when there is no profile.
     */
    public String showSex() {
        return user_info == null ? "" : user_info.showSex();
    }

    public String showBirthday() {
        return user_info == null ? "" : user_info.showBirthday();
    }

    @JSONField(serialize = false)
    public int getDefalutSexResid() {
        // The default avatar follows isMan, so a missing profile or gender gets the male drawable.
        return isMan() ? R.drawable.ic_defalut_man : R.drawable.ic_defalut_woman;
    }

    public static class UserInfoBean implements Cloneable, Serializable {
        private static final long serialVersionUID = 1L;

        private int user_id;
        private String nick_name;
        private String real_name;
        private String phone_num;
        private String id_card_no;
        /** Avatar URL; Base64 of a new picture while it is being uploaded. */
        private String icon;
        /** yyyy-MM-dd */
        private String birthday;
        /** "1" male, "2" female */
        private String gender;
        private String location;
        private String comment;
        private HomeinfoBean homeinfo;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // super.clone copies fields shallowly. The home bean is cloned again so the copy's
            // home can change without touching the original; the string fields are immutable and
            // can be shared.
            UserInfoBean bean = (UserInfoBean) super.clone();
            if (homeinfo != null) {
                bean.homeinfo = (HomeinfoBean) homeinfo.clone();
            }
            return bean;
        }

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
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

        public String getPhone_num() {
            return phone_num;
        }

        public void setPhone_num(String phone_num) {
            this.phone_num = phone_num;
        }

        public String getId_card_no() {
            return id_card_no;
        }

        public void setId_card_no(String id_card_no) {
            this.id_card_no = id_card_no;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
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

        public HomeinfoBean getHomeinfo() {
            return homeinfo;
        }

        public void setHomeinfo(HomeinfoBean homeinfo) {
            this.homeinfo = homeinfo;
        }

        /** Only "2" is female; an unset gender counts as male. */
        @JSONField(serialize = false)
        public boolean isMan() {
            return !"2".equals(gender);
        }

        public String showSex() {
            // Any value other than "1" or "2", including null, shows as empty, even though isMan
            // counts it as male.
            if ("1".equals(gender)) {
                return "男";
            } else if ("2".equals(gender)) {
                return "女";
            }
            return "";
        }

        /** The date part, "yyyy-MM-dd", of the stored birthday. */
        public String showBirthday() {
            if (TextUtils.isEmpty(birthday)) {
                return "";
            }
            // Keeps the first ten characters, so a "yyyy-MM-dd HH:mm:ss" value becomes
            // "yyyy-MM-dd". A value of ten characters or fewer is returned as is.
            return birthday.length() > 10 ? birthday.substring(0, 10) : birthday;
        }
    }

    /** The user's home: address, position and whether the home-position alert is on. */
    public static class HomeinfoBean implements Cloneable, Serializable {
        private static final long serialVersionUID = 1L;

        private String homeaddr;
        private double homelat;
        private double homelon;
        /** 1 on, 2 off */
        private int home_addr_switch;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // The home bean holds only primitives and one string, so the shallow super.clone
            // already yields an independent copy.
            return super.clone();
        }

        public String getHomeaddr() {
            return homeaddr;
        }

        public void setHomeaddr(String homeaddr) {
            this.homeaddr = homeaddr;
        }

        public double getHomelat() {
            return homelat;
        }

        public void setHomelat(double homelat) {
            this.homelat = homelat;
        }

        public double getHomelon() {
            return homelon;
        }

        public void setHomelon(double homelon) {
            this.homelon = homelon;
        }

        public int getHome_addr_switch() {
            return home_addr_switch;
        }

        public void setHome_addr_switch(int home_addr_switch) {
            this.home_addr_switch = home_addr_switch;
        }

        @JSONField(serialize = false)
        public boolean isHomeBtnSwitch() {
            // Only 1 means on; 2, the default 0 or any other value reads as off.
            return home_addr_switch == 1;
        }
    }
}
