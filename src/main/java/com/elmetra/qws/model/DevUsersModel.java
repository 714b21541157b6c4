/*
 * Carries the users linked to a device in two server lists, bikeusers and auditing, and flattens
 * both for display through getAllData. BikeUserModel adds derived values: master flag, pending
 * state, default avatar, full icon URL and display name. The JSONField(serialize = false) getters
 * are left out of fastjson output, so they are not written as properties.
 */
package com.elmetra.qws.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.model.viewmodel.BikeUserViewModel;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.submarine.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DevUsersModel implements Serializable {
    public BikeUserModel[] bikeusers;
    public BikeUserModel[] auditing;


    public static class BikeUserModel implements Serializable {
        public int user_id;
        public String account;
        public String nick_name;
        public String real_name;
        public String icon;
        public String comment;
        public String gender;
        public String is_master;//[string]:  0 - 从用户, 1 - 主用户
        public String birthday;
        public String id_card_no;
        public String phone_num;
        public String ub_status;//[string] : 申请状态, 0 - 已失效, 1 - 待用户确认, 2 - 待设备主确认, 3 - 已同意, 4 - 已拒绝
        public String reg_time;//申请时间
        public String created_time;
        public String location;
        public int integrity;//认证度

        @JSONField(serialize = false)
        public boolean isMaster() {
            // Comparing from the literal side makes a null is_master read as not master.
            return "1".equals(is_master);
        }

        /**
         * True only for code "2", which the field comment lists as waiting for the device owner's
         * confirmation.
         */
        @JSONField(serialize = false)
        public boolean isUb_status() {
            return ub_status.equals("2");
        }

        @JSONField(serialize = false)
        public int getDefalutSexResid() {
            // Gender "2" picks the female default image. Every other value, null included, gets
            // the male default.
            if ("2".equals(gender)) {
                return R.drawable.ic_defalut_woman;
            } else {
                return R.drawable.ic_defalut_man;
            }
        }

        @JSONField(serialize = false)
        public String getIcon() {
            if (TextUtils.isEmpty(icon)) return null;

            // Names not starting with "http" (so "https" also passes through) are treated as file
            // names under the server's picture base.
            if (!icon.startsWith("http")) {
                // For example, icon "a.jpg" becomes the configured host followed by
                // file/pictures/user/a.jpg. The host string is joined directly, with no separator
                // added.
                return String.format("%sfile/pictures/user/%s", AppConfig.getInstance().getHost(), icon);
            } else {
                return icon;
            }
        }

        //优先显示comment
        public String getCommentName() {
            // A null or empty comment falls back to nick_name.
            return TextUtils.isEmpty(comment) ? nick_name : comment;
        }

    }


    /**
     * Always returns a list, possibly empty. Bikeusers come first, each tagged 2, then auditing
     * entries tagged 1, both in array order.
     */
    public List<BikeUserViewModel> getAllData() {
        List<BikeUserViewModel> bikeUserList = new ArrayList<>();

        if (bikeusers != null && bikeusers.length > 0) {
            for (BikeUserModel user : bikeusers) {
                bikeUserList.add(new BikeUserViewModel(2, user));
            }
        }

        if (auditing != null && auditing.length > 0) {
            for (BikeUserModel user : auditing) {
                bikeUserList.add(new BikeUserViewModel(1, user));
            }
        }

        return bikeUserList;
    }

}
