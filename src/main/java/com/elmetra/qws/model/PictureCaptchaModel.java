/*
 * Wraps the picture_captcha object of a response behind a getter and setter.
 */
package com.elmetra.qws.model;

public class PictureCaptchaModel {

    private PictureCaptcha picture_captcha;

    public PictureCaptcha getPicture_captcha() {
        return picture_captcha;
    }

    public void setPicture_captcha(PictureCaptcha picture_captcha) {
        this.picture_captcha = picture_captcha;
    }


}
