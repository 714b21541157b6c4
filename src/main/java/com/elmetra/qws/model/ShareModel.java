/*
 * Holds the share targets for a share action, each a ShareDetail with a platform code from the
 * SHARETO constants and its own text, icon and link. getSupportShares exposes only the platform
 * codes, in list order, and each detail can read an event id from its url.
 */
package com.elmetra.qws.model;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;

public class ShareModel {

    public ShareDetail[] share;

    @Override
    public String toString() {
        return "ShareModel{" +
                "share=" + Arrays.toString(share) +
                '}';
    }

    /**
     * Copies each detail's shareto code in array order. Returns null rather than an empty array
     * when share is null, whereas size() returns 0 in that case.
     */
    @JSONField(serialize = false)
    public int[] getSupportShares() {
        if (share == null) {
            return null;
        }
        int[] shared = new int[share.length];
        for (int i = 0; i < share.length; i++) {
            shared[i] = share[i].shareto;
        }
        return shared;
    }

    @JSONField(serialize = false)
    public int size() {
        return share == null ? 0 : share.length;
    }

    public static class ShareDetail {
        public static final int SHARETO_WX = 1;
        public static final int SHARETO_WX_FRENDS = 2;
        public static final int SHARETO_QQ = 3;
        public static final int SHARETO_QZONE = 4;
        public static final int SHARETO_SINA = 5;

        public int shareto;
        public String icon;
        public String title;
        public String content;
        public String topic;
        public String url;
        public String at;

        /**
         * Uses the first picture of the given DevFeatureModel when that model is non-null and its
         * pictureSize is nonzero, and this detail's own icon otherwise.
         */
        @JSONField(serialize = false)
        public String getIcon(DevFeatureModel devFeatureModel) {
            return devFeatureModel != null && devFeatureModel.pictureSize() != 0 ? devFeatureModel.pictures[0] :
                    icon;
        }

        /**
         * Reads the eventid query parameter from url and returns it only when it is non-empty and
         * all digits: eventid=42 gives 42, while a missing value or 4a gives 0. A digit string too
         * large for an int makes parseInt throw.
         */
        @JSONField(serialize = false)
        public int getEventid() {
            String eventid = Uri.parse(url).getQueryParameter("eventid");
            return !TextUtils.isEmpty(eventid) && TextUtils.isDigitsOnly(eventid) ? Integer.parseInt(eventid) : 0;
        }

        @Override
        public String toString() {
            return "ShareDetail{" +
                    "shareto=" + shareto +
                    ", icon='" + icon + '\'' +
                    ", title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", topic='" + topic + '\'' +
                    ", at='" + at + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
