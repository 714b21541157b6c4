/*
 * Selects splash pages from a server list by time window, priority and image cache. getValidPage
 * picks the page to show now, and getDelayPage gathers the pages whose end time has not yet
 * passed. Both read each Page's begintime and endtime strings in the yyyy-MM-dd HH:mm:ss pattern.
 */
package com.elmetra.qws.model;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.image.ImageWorker;
import com.elmetra.qws.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StartupPageModel {

    public Page[] page;

    /**
     * 取出符合当前时间的优先级最高且图片已缓存的page
     */
    @JSONField(serialize = false)
    public Page getValidPage(Context context) {
        Page validpage = null;
        if (page != null) {
            long now = System.currentTimeMillis();

            // A lower priority number wins, and the strict < keeps the earlier page on a tie, so
            // valid cached pages with priorities 3, 1 and 2 give the one with 1. The result is
            // null when no page qualifies.
            for (Page page1 : page) {
                if (page1.isValid(now) && (validpage == null || page1.priority < validpage.priority)
                        && ImageWorker.getInstance(context).isCached(page1.picture)) {
                    validpage = page1;
                }
            }
            return validpage;
        }
        return null;
    }

    /**
     * Collects pages that have not yet ended, including pages not yet started; returns an empty
     * list when none qualify and null when page is null.
     */
    @JSONField(serialize = false)
    public List<Page> getDelayPage() {
        if (page != null) {
            List<Page> delaydpages = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Page page1 : page) {
                if (page1.isDelayPage(now)) {
                    delaydpages.add(page1);
                }
            }
            return delaydpages;
        }
        return null;
    }

    public static class Page {
        public String picture;
        public int displaytime;
        public int priority;
        public String location;
        public String begintime;
        public String endtime;
        public String url;
        public String channel;

        /**
         * Both bounds are inclusive. If either time string fails to parse, the stack trace is
         * printed and the page counts as invalid.
         */
        @JSONField(serialize = false)
        public boolean isValid(long now) {
            try {
                Date beginTime = DateUtils.parseDate(begintime, "yyyy-MM-dd HH:mm:ss");
                Date endTime = DateUtils.parseDate(endtime, "yyyy-MM-dd HH:mm:ss");
                return now >= beginTime.getTime() && now <= endTime.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return false;
        }

        @JSONField(serialize = false)
        public boolean isDelayPage(long now) {
            try {
                Date endTime = DateUtils.parseDate(endtime, "yyyy-MM-dd HH:mm:ss");
                return now < endTime.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return false;
        }

        @JSONField(serialize = false)
        public boolean isJumpUrl() {
            return !TextUtils.isEmpty(url);
        }
    }
}
