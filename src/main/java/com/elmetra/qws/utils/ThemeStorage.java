/*
 * Keeps channel data, a startup page and a search history in a private SharedPreferences file
 * named "ThemeStorage", reached through one lazily created instance. Channel names are stored as a
 * JSON array under "channels", while each channel's URL and theme JSON sit under "urls" and
 * "themes" keys suffixed with that name. getChannelModels reads the names and then parses each
 * theme. Every write goes through commit, which stores synchronously.
 */
package com.elmetra.qws.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elmetra.qws.model.ChannelModel;
import com.elmetra.qws.model.StartupPageModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ThemeStorage {
    private SharedPreferences p;

    private ThemeStorage(Context context) {
        p = context.getSharedPreferences("ThemeStorage", Context.MODE_PRIVATE);
    }

    private static ThemeStorage instance;

    /**
     * Only the Context from the first call opens the preferences; later arguments are ignored.
     */
    public static ThemeStorage getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeStorage(context);
        }
        return instance;
    }

    public List<String> getChannels() {
        // Returns null when the key is absent or empty, not an empty list.
        String stringJson = p.getString("channels", null);
        List<String> channels = null;
        if (!TextUtils.isEmpty(stringJson)) {
            channels = JsonUtils.parseJsonArray(stringJson, String.class);
        }
        return channels;
    }

    public void saveChannel(String channel, String url, String theme) {
        List<String> channels = getChannels();

        if (channels == null) {
            channels = new ArrayList<String>();
        }
        // A name already present is not added again, but its URL and theme are still overwritten
        // below.
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
        try {
            SharedPreferences.Editor e = p.edit();
            // If serialising throws, nothing is committed, so the name, URL and theme are all left
            // unsaved.
            String stringJson = JsonUtils.toJsonArray(channels).toString();
            e.putString("channels", stringJson);
            e.putString("urls" + channel, url);
            e.putString("themes" + channel, theme);
            e.commit();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public boolean isUrlChanged(String channel, String newUrl) {

        String rawUrl = p.getString("urls" + channel, null);

        // True when no URL was saved yet or it differs: saved "a" with newUrl "a" gives false,
        // with "b" gives true.
        if (rawUrl == null || !rawUrl.equals(newUrl)) {
            return true;
        } else {
            return false;
        }
    }

    public List<ChannelModel> getChannelModels() {
        List<String> channelNames = getChannels();
        if (channelNames == null || channelNames.isEmpty()) {
            // Returns null rather than an empty list when no channels are saved.
            return null;
        }
        List<ChannelModel> channelModels = new ArrayList<ChannelModel>();
        for (String name : channelNames) {
            // getTheme returns null for a channel without theme JSON, so the list can hold null
            // entries.
            ChannelModel cm = getTheme(name);
            channelModels.add(cm);
        }
        return channelModels;
    }

    public ChannelModel getTheme(String channel) {
        String stringJson = p.getString("themes" + channel, null);
        ChannelModel channelModel = null;
        if (!TextUtils.isEmpty(stringJson)) {
            channelModel = JsonUtils.parseJsonObject(stringJson,
                    ChannelModel.class);
        }
        return channelModel;
    }

    public void setStartupPage(String startupPage) {
        SharedPreferences.Editor editor = p.edit();
        editor.putString("startuppage", startupPage);
        editor.commit();
    }

    public StartupPageModel getStartupPage() {
        String stringJson = p.getString("startuppage", null);
        StartupPageModel startupPageModel = null;
        if (!TextUtils.isEmpty(stringJson)) {
            startupPageModel = JsonUtils.parseJsonObject(stringJson,
                    StartupPageModel.class);
        }
        return startupPageModel;
    }

    private static String SEARCHHISTORY_KEY = "StoreSearchHistory";

    public List<String> getSearchHistory() {
        String stringJson = p.getString(SEARCHHISTORY_KEY, null);
        // Defaults to an empty list, but the parsed result replaces it and may be null, hence the
        // null check in addSearchHistory.
        List<String> searchHistory = new ArrayList<String>();
        if (!TextUtils.isEmpty(stringJson)) {
            searchHistory = JsonUtils.parseJsonArray(stringJson, String.class);
        }
        return searchHistory;
    }

    /**
     * Unlike saveChannel, a serialisation error is thrown to the caller.
     */
    public void addSearchHistory(String keyword) throws JSONException {
        List<String> searchHistory = getSearchHistory();
        if (searchHistory == null) {
            searchHistory = new ArrayList<String>();
        } else {
            // A repeated keyword returns early without moving it to the front.
            if (searchHistory.contains(keyword)) {
                return;
            }
        }
        // Newest first; adding a 21st keyword drops the oldest from the end, so one removal keeps
        // the list at 20.
        searchHistory.add(0, keyword);
        if (searchHistory.size() > 20) {
            searchHistory.remove(searchHistory.size() - 1);
        }

        SharedPreferences.Editor editor = p.edit();
        String stringJson = JsonUtils.toJsonArray(searchHistory).toString();
        editor.putString(SEARCHHISTORY_KEY, stringJson);
        editor.commit();
    }

    public void clearSearchHistory() {
        SharedPreferences.Editor editor = p.edit();
        // Afterwards getSearchHistory returns an empty list.
        editor.remove(SEARCHHISTORY_KEY);
        editor.commit();
    }

}
