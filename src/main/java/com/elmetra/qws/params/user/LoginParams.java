/*
 * Holds the fields of a login request: phone number, device and app details, optional partner
 * data, a login trigger code and an optional picture captcha. The password is never stored as
 * given, because both the constructor and setPassword pass it through md5Password, so getPassword
 * returns the digest rather than the typed text. access_channel and access_type are not
 * constructor arguments and keep their defaults of 0 and "APP" unless their setters are called.
 */
package com.elmetra.qws.params.user;

import com.elmetra.qws.model.PictureCaptcha;
import com.elmetra.qws.utils.DigestUtil;

public class LoginParams {
    private String phone_num;
    private String password;
    private String dev_id;
    private String channel;
    private String app_version;
    private PartnerParams partner;
    private int access_channel = 0;
    private String access_type = "APP";
    private int login_trigger;
    private PictureCaptcha picture_captcha;

    public LoginParams(String phone_num, String password, String dev_id, String channel, String app_version, PartnerParams partner, int login_trigger, PictureCaptcha picture_captcha) {
        this.phone_num = phone_num;
        // Hashed at once, so a value that is already a digest would be hashed a second time.
        this.password = md5Password(password);
        this.dev_id = dev_id;
        this.channel = channel;
        this.app_version = app_version;
        this.partner = partner;
        this.login_trigger = login_trigger;
        this.picture_captcha = picture_captcha;
    }

    public void setPhone_num(String phone_num) {
        this.phone_num = phone_num;
    }

    public void setPassword(String password) {
        this.password = md5Password(password);
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setPartner(PartnerParams partner) {
        this.partner = partner;
    }

    public void setAccess_channel(int access_channel) {
        this.access_channel = access_channel;
    }

    public void setAccess_type(String access_type) {
        this.access_type = access_type;
    }

    public void setLogin_trigger(int login_trigger) {
        this.login_trigger = login_trigger;
    }

    public void setPicture_captcha(PictureCaptcha picture_captcha) {
        this.picture_captcha = picture_captcha;
    }

    public String getPhone_num() {
        return phone_num;
    }

    public String getPassword() {
        return password;
    }

    public String getDev_id() {
        return dev_id;
    }

    public String getChannel() {
        return channel;
    }

    public String getApp_version() {
        return app_version;
    }

    public PartnerParams getPartner() {
        return partner;
    }

    public int getAccess_channel() {
        return access_channel;
    }

    public String getAccess_type() {
        return access_type;
    }

    public int getLogin_trigger() {
        return login_trigger;
    }

    public PictureCaptcha getPicture_captcha() {
        return picture_captcha;
    }
    /**
     * Wraps the password in a fixed prefix and suffix before the MD5 call; for "abc" the digest
     * input is "Gabc100", and a null password becomes "Gnull100" through string concatenation.
     */
    private String md5Password(String password) {
        return DigestUtil.md5("G" + password + "100");
    }
}
