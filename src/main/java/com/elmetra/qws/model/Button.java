/*
 * Holds a button's id, text, type and link; getUrl replaces every {token} in the link with the
 * token from HttpMethods.
 */
package com.elmetra.qws.model;

import android.content.Context;

import com.elmetra.qws.api.HttpMethods;

public class Button {

    public int button_id;
    public String text;
    public int type;
    public String url;

    public String getUrl(Context context) {
        if(url == null){
            return null;
        }else{
            return url.replace("{token}", HttpMethods.getInstance(context).getToken());
        }

    }
}
