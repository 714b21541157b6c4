/*
 * Holds insurance policies as two server arrays, user-level and device-level. In each
 * InsuranceInfoModel entry, string codes for type and state drive the display helpers. Entries
 * turn the state code into labels and count the days left from insurance_sed against today's
 * yyyy-MM-dd string through DateUtils. The outer methods scan the arrays for an active entry
 * (state "1") of a given type, merge both arrays for listing, or decide whether cover has lapsed.
 * Getters marked JSONField(serialize = false) stay out of fastjson output.
 */
package com.elmetra.qws.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.submarine.R;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 保险状态
 */

public class InsuranceStatusModel implements Serializable {
    /**
     * A fixed UID stops Java serialization from deriving one from the class shape, so compatible
     * field changes don't by themselves break reading stored copies.
     */
    private static final long serialVersionUID = 173084289514972632L;

    //投保
    public final static String INSURANCE_HAS = "1";
    //未投保
    public final static String INSURANCE_NO = "0";

    //insurance	[整理前，方便定位] 用户投保数组
    public InsuranceInfoModel[] user_insurance;
    //insurance	[整理前，方便定位] 设备投保数组
    public InsuranceInfoModel[] dev_insurance;

    public static class InsuranceInfoModel implements Serializable {
        private static final long serialVersionUID = 8541499204708996216L;

        //理赔状态
        //受理保险申请
        public final static String INSURANCE_GUARANTEE = "1";
        //定损保险申请
        public final static String INSURANCE_REVIEW = "2";
        //报案保险申请
        public final static String INSURANCE_DETECTION = "3";
        //报废保险申请
        public final static String INSURANCE_LOSS_CAR_REVIEW = "4";
        //已赔付保险申请
        public final static String INSURANCE_COMPENSATE = "5";

        //[string] : bid, 车辆id
        public int id;
        //[string] : did, 设备id
        public int device_id;
        //[string] : orderid, 订单id
        public int orderid;
        //[string] : title, 标题
        public String title;
        //[string] : insurer, 保险机构
        public String insurer;
        //[string] : price, 保险价格
        public double price;
        //[string] : insurance_sbd, 保险开始时间
        public String insurance_sbd;
        //[string] : insurance_sed, 保险结束时间
        public String insurance_sed;
        //[string] : policyno, 保证单号
        public String policyno;
        //[string] : type, 保险类型，1：盗抢险，其他: 责任险
        public String type;
        //[string] : insurance, 保险状态，默认为0
        public String insurance;


        @JSONField(serialize = false)
        public boolean isTheftinsurance() {
            //如果为盗抢险
            return "1".equals(type);
        }

        /**
         * Needed for creation without arguments, since declaring the Uri constructor removes the
         * default one.
         */
        public InsuranceInfoModel() {
        }

        //通过bikeid或devid和orderid初始化
        public InsuranceInfoModel(Uri uri) {
            // Both bikeid and devid are written into id. When both pass BikeInfoModel.isBikeid,
            // devid is read second and wins. device_id is not set by this constructor.
            String bid = uri.getQueryParameter("bikeid");
            if (BikeInfoModel.isBikeid(bid)) id = Integer.parseInt(bid);

            String devid = uri.getQueryParameter("devid");
            if (BikeInfoModel.isBikeid(devid)) id = Integer.parseInt(devid);

            String orderidStr = uri.getQueryParameter("orderid");
            // An empty or non-digit orderid is ignored, leaving 0.
            if (!TextUtils.isEmpty(orderidStr) && TextUtils.isDigitsOnly(orderidStr)) orderid = Integer.parseInt(orderidStr);
        }

        public String getInsuranceDetailUrl(Context context) {
            // Fills the url_insurancev2_policy string resource with id, device_id and orderid, in
            // that order, before AppConfig turns the result into a web URL.
            return AppConfig.getInstance().getWebUrl(context.getString(R.string.url_insurancev2_policy, id, device_id, orderid));
        }

        @JSONField(serialize = false)
        public boolean isInvestReview() {
            // State "2" is the one getInsureState labels as under review.
            return "2".equals(insurance);
        }

        @JSONField(serialize = false)
        public String[] getDueToDesc(String strNow) {
            // Uses the stored bike's name when id matches one; otherwise the label is the word for
            // insurance.
            BikeInfoModel bikeInfo = UserInfoStorage.getInstance().getBikeInfo(id);
            String bikeName = bikeInfo == null ? "保险" : bikeInfo.name;
            try {
                // Returns a two-part label. Days at or below zero read as expired. A value of 5
                // gives the remaining-period text with "5天". An unparsable date shows unknown
                // days.
                int days = DateUtils.daysBetween(strNow, insurance_sed, "yyyy-MM-dd");
                if (days <= 0) {
                    return new String[]{bikeName, "已经到期"};
                } else {
                    return new String[]{bikeName + "有效期还剩", days + "天"};
                }
            } catch (ParseException e) {
                return new String[]{bikeName + "有效期还剩", "未知天"};
            }
        }

        @JSONField(serialize = false)
        public boolean isDueTo(String strNow) {
            // Plain string comparison, which follows date order only while both strings use the
            // same zero-padded yyyy-MM-dd layout. The same day counts as not yet due.
            return strNow.compareTo(insurance_sed) > 0;
        }

        @JSONField(serialize = false)
        public String getInsuranceName() {
            // Exact codes "1", "2" and "3" are checked before the "|" test. A combined code such
            // as "2|1|3" therefore gets the comprehensive name, and any other code shows the raw
            // title.
            if ("2".equals(type)) return "我的电动车意外险";
            if ("3".equals(type)) return "我的第三方责任险";
            if ("1".equals(type)) return String.format("我的盗抢险（车架号：%s）", title);
            //含有|符号的，视为综合险（如2|1|3）
            if (type != null && type.contains("|")) return "我的综合保险";
            return title;
        }

        //4:理赔期
        //5:已赔付
        public String getInsureState() {
            if ("1".equals(insurance)) return "保障中";
            if ("2".equals(insurance)) return "审核中";
            if ("3".equals(insurance)) return "报案期";
            if ("4".equals(insurance)) return "理赔期";
            if ("5".equals(insurance)) return "已赔付";
            // An unknown or null state gives an empty label.
            return "";
        }

        //保障中(剩余n天)
        //审核中
        //报案期
        //理赔期
        //已赔付
        @JSONField(serialize = false)
        public String showInsureState() {
            if ("1".equals(insurance)) {
                //保障中
                String strNow = DateUtils.formatNow("yyyy-MM-dd");
                try {
                    int days = DateUtils.daysBetween(strNow, insurance_sed, "yyyy-MM-dd");
                    // Only the active state counts days. With 12 remaining it shows 保障中(剩余12天), 0
                    // or less shows as expired, and a parse failure falls back to the plain label.
                    return days > 0 ? "保障中(剩余" + days + "天)" : "已经到期";
                } catch (ParseException e) {
                    return getInsureState();
                }
            }
            return getInsureState();
        }
    }

    /**
     * Returns null when both arrays are null. Otherwise user entries come before device entries.
     */
    @JSONField(serialize = false)
    public List<InsuranceInfoModel> getAllInsurances() {
        //保险数据
        List<InsuranceInfoModel> insuranceInfos = null;
        if (user_insurance != null) {
            insuranceInfos = new ArrayList<>();
            Collections.addAll(insuranceInfos, user_insurance);
        }
        if (dev_insurance != null) {
            if (insuranceInfos == null) insuranceInfos = new ArrayList<>();
            Collections.addAll(insuranceInfos, dev_insurance);
        }
        return insuranceInfos;
    }

    @JSONField(serialize = false)
    public boolean hasPainsurance() {
        if (user_insurance != null) {
            for (InsuranceInfoModel model : user_insurance) {
                // Looks only in user_insurance for an active policy of type "2", the accident
                // cover in getInsuranceName.
                if ("2".equals(model.type) && "1".equals(model.insurance)) return true;
            }
        }
        return false;
    }

    @JSONField(serialize = false)
    public boolean hasTplinsurance() {
        if (user_insurance != null) {
            for (InsuranceInfoModel model : user_insurance) {
                // Same search, for an active third-party policy of type "3".
                if ("3".equals(model.type) && "1".equals(model.insurance)) return true;
            }
        }
        return false;
    }

    @JSONField(serialize = false)
    public boolean hasComprehensive() {
        if (user_insurance != null) {
            for (InsuranceInfoModel model : user_insurance) {
                // Any type code containing "|" counts as comprehensive, matching getInsuranceName.
                if (model.type != null && model.type.contains("|") && "1".equals(model.insurance)) return true;
            }
        }
        return false;
    }

    @JSONField(serialize = false)
    public boolean hasTheftInsurance() {
        // Any device entry counts, whatever its state or type.
        return dev_insurance != null && dev_insurance.length > 0;
    }

    @JSONField(serialize = false)
    public boolean isAllDueTo() {
        // The first active user policy decides alone. If there is none, the first active device
        // policy of type "2" decides. With no active policy at all, everything counts as lapsed.
        String strNow = DateUtils.formatNow("yyyy-MM-dd");
        if (user_insurance != null) {
            for (InsuranceInfoModel model : user_insurance) {
                if ("1".equals(model.insurance)) return model.isDueTo(strNow);
            }
        }
        if (dev_insurance != null) {
            for (InsuranceInfoModel model : dev_insurance) {
                if ("1".equals(model.insurance) && "2".equals(model.type)) return model.isDueTo(strNow);
            }
        }
        return true;
    }
}
