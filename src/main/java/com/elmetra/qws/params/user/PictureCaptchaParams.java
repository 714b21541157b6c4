package com.elmetra.qws.params.user;

public class PictureCaptchaParams {
    private String url;
    private String id;
    private String input;
    private String session_id;
    private int usage;

    public PictureCaptchaParams(){}
    public PictureCaptchaParams(String url, String id, String input, String session_id, int usage){
        this.url = url;
        this.id = id;
        this.input = input;
        this.session_id = session_id;
        this.usage = usage;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }
}
