/*
 * Holds one picture-captcha challenge as a serializable bean: the image URL, an id, the user's
 * typed answer, a session id and a usage number. A no-argument constructor and setters let it be
 * bound from JSON, and a full constructor builds one directly.
 */
package com.elmetra.qws.model;

import java.io.Serializable;

/**
 * Picture captcha the server asks for (code 91): shown from url, answered in input, sent back
 * whole with the login or SMS-code request.
 */
public class PictureCaptcha implements Serializable {
    /**
     * A fixed serialization version keeps serialized instances readable as long as the fields keep
     * their shape.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private String id;
    /**
     * Holds the user's typed answer; the remaining fields describe the challenge itself.
     */
    private String input;
    private String session_id;
    private int usage;

    public PictureCaptcha(){}
    public PictureCaptcha(String url, String id, String input, String session_id, int usage){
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

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getInput() {
        return input;
    }

    public String getSession_id() {
        return session_id;
    }

    public int getUsage() {
        return usage;
    }
}
