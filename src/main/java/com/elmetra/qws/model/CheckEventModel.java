/*
 * Models the server's event list and keeps only the events whose time window covers the present
 * moment. getAvailableEvents takes one timestamp and asks each Event's isAvailable, which parses
 * begintime and endtime as yyyy-MM-dd HH:mm:ss through DateUtils. Each Event also carries display
 * switches in its Control block, and page and post URLs whose {token} placeholder is filled with
 * the token held by the HttpMethods instance.
 */
package com.elmetra.qws.model;

import android.content.Context;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 事件查询
 */

public class CheckEventModel {
    //节日
    public final static int EVENT_NEW_YEAR = 1;
    //被盗查勘
    public final static int EVENT_THEFT_INVEST = 2;

    /**
     * Null when the response held no events. getAvailableEvents then returns null, but it returns
     * an empty list when events exist and none is active.
     */
    public Event[] events;

    public static class Event {
        public int eventid;
        public String begintime;
        public String endtime;
        public int action;
        public String page;
        public int type;
        public String icon;
        public String poster;
        public String post_url;
        public Control control;

        /**
         * A missing control block counts as false here and in isShowIcon, so neither the poster
         * nor the icon is shown.
         */
        public boolean isShowPoster() {
            return control != null && control.poster;
        }

        public boolean isShowIcon() {
            return control != null && control.icon;
        }

        //判断当前的时间是否是需要触发的时间；
        public boolean isAvailable(Date currentTime) {
            // A begin or end time that fails to parse is replaced by the moment of this call. That
            // moment is normally not earlier than the currentTime passed in, so a bad begintime
            // leaves the event unavailable.
            Date beginTime;
            try {
                beginTime = DateUtils.parseDate(begintime, "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                e.printStackTrace();
                beginTime = new Date();
            }
            Date endTime;
            try {
                endTime = DateUtils.parseDate(endtime, "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                e.printStackTrace();
                endTime = new Date();
            }

            long currentTimeMillis = currentTime.getTime();

            // The window is open at the start and closed at the end. With begin 1000 ms and end
            // 2000 ms, a currentTime of 1000 is rejected and 2000 is accepted.
            return currentTimeMillis > beginTime.getTime() && currentTimeMillis <= endTime.getTime();
        }

        public static class Control {
            public boolean icon, poster;
        }

        public String getPostUrl(Context context) {
            // String.replace swaps every {token} occurrence. A null URL stays null without asking
            // HttpMethods for a token; getPageUrl does the same.
            return post_url == null ? null : post_url.replace("{token}", HttpMethods.getInstance(context).getToken());
        }

        public String getPageUrl(Context context) {
            return page == null ? null : page.replace("{token}", HttpMethods.getInstance(context).getToken());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Event)) return false;

            Event event = (Event) o;

            // Every field except control is compared, so two events that differ only in their
            // display switches are equal.
            if (eventid != event.eventid) return false;
            if (action != event.action) return false;
            if (type != event.type) return false;
            if (begintime != null ? !begintime.equals(event.begintime) : event.begintime != null)
                return false;
            if (endtime != null ? !endtime.equals(event.endtime) : event.endtime != null)
                return false;
            if (page != null ? !page.equals(event.page) : event.page != null) return false;
            if (icon != null ? !icon.equals(event.icon) : event.icon != null) return false;
            if (poster != null ? !poster.equals(event.poster) : event.poster != null) return false;
            return post_url != null ? post_url.equals(event.post_url) : event.post_url == null;

        }

        @Override
        public String toString() {
            return "Event{" +
                    "eventid=" + eventid +
                    ", begintime='" + begintime + '\'' +
                    ", endtime='" + endtime + '\'' +
                    ", action=" + action +
                    ", page='" + page + '\'' +
                    ", type=" + type +
                    ", icon='" + icon + '\'' +
                    ", poster='" + poster + '\'' +
                    ", post_url='" + post_url + '\'' +
                    '}';
        }

    }

    //获取当前有效的事件
    public List<Event> getAvailableEvents() {
        if (events != null) {
            List<Event> availabelEvents = new ArrayList<>();
            // One timestamp serves the whole loop, so every event is judged against the same
            // instant.
            Date currentTime = new Date();
            for (Event event : events) {
                if (event.isAvailable(currentTime)) {
                    availabelEvents.add(event);
                }
            }
            return availabelEvents;
        }
        return null;
    }

}
