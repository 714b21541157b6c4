package com.elmetra.qws.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elmetra.qws.net.RequestHeaders;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.submarine.R;

/**
 * Server settings. The API host is the string resource server_host (this machine by default)
 * unless an override is stored with {@link #setHost(String)} (preferences "app_config", key
 * "server_host"); web pages and picture files are served by the same host. The test/release
 * switch only changes the request headers (see {@link RequestHeaders#configure}).
 */
public class AppConfig {
    private static final String PREFS = "app_config";
    private static final String KEY_HOST = "server_host";

    private static AppConfig instance;

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private Context getContext() {
        return BoltApplication.getInstance();
    }

    /**
     * API base ending in "/", e.g. "http://127.0.0.1:8080/".
     */
    public String getHost() {
        Context context = getContext();
        String host = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_HOST, null);
        if (TextUtils.isEmpty(host)) {
            host = context.getString(R.string.server_host);
        }
        return host.endsWith("/") ? host : host + "/";
    }

    /**
     * Stores a host that replaces the built-in one; null or empty goes back to the built-in host.
     */
    public void setHost(String host) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (TextUtils.isEmpty(host)) {
            editor.remove(KEY_HOST);
        } else {
            editor.putString(KEY_HOST, host);
        }
        editor.commit();
    }

    /**
     * A full URL is returned as it is; a page name or path is taken under the host.
     */
    public String getWebUrl(String keyOrUrl) {
        if (keyOrUrl == null || keyOrUrl.startsWith("http") || keyOrUrl.startsWith("file:")) {
            return keyOrUrl;
        }
        return getHost() + (keyOrUrl.startsWith("/") ? keyOrUrl.substring(1) : keyOrUrl);
    }

    /**
     * Distribution channel sent on login and update checks; empty for the plain app.
     */
    public String getChannel() {
        return getContext().getString(R.string.app_channel);
    }

    public boolean isChannelUnset() {
        return TextUtils.isEmpty(getChannel());
    }

    public boolean isLogcatEnabled() {
        return BoltApplication.debugEnabled;
    }

    /**
     * Switches the request headers between release (true) and test (false); the caller stores
     * the choice with BaseInfoStorage.setEnvironment.
     */
    public void setEnvironment(Context context, boolean isRelease) {
        ((BoltApplication) context.getApplicationContext()).getRequestHeaders().configure(context, isRelease);
    }
}
