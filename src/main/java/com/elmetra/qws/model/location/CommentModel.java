/*
 * Holds a list of comments parsed from JSON, each with a nickname, score, cost, timestamp and
 * optional picture strings.
 */
package com.elmetra.qws.model.location;

import com.alibaba.fastjson.annotation.JSONField;

public class CommentModel {

    public Comment[] comments;

    public static class Comment {
        public String nickname;
        public int commentid;
        public int score;
        public String comment;
        public int avgcost;
        public String ts;
        public String picture[];

        @JSONField(serialize = false)
        public int pictureSize() {
            // A null picture array counts as zero, so callers can loop without a null check; the
            // annotation keeps this out of JSON output.
            return picture == null ? 0 : picture.length;
        }
    }
}
