/*
 * Holds historical track segments, each with begin and end time strings and a status, for which
 * "1" means normal and "2" means exception.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 历史摘要
 */

public class HistrackSummaryModel {
    public final static String STATUS_NORMAL = "1";
    public final static String STATUS_EXCEPTION = "2";

    public Tracksummary[] tracksummary;

    public static class Tracksummary {
        public String begintime;
        public String endtime;
        public String status;
    }

    @JSONField(serialize = false)
    public int size() {
        // A null array counts as zero segments.
        return tracksummary == null ? 0 : tracksummary.length;
    }
}
