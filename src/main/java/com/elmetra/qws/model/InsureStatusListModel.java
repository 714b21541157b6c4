/*
 * Models a list of insurance orders grouped by status code and derives the counts, filtered lists
 * and display text that screens show. Each ListBean pairs one status with its orders, and each
 * OrderlistBean turns its raw fields into labels for the policy period, the remaining time and the
 * status. The outer model sums or picks group sizes by status, merges chosen groups into one list
 * sorted newest first, and packs the counts of three statuses into an InsureStatusMark.
 */
package com.elmetra.qws.model;

import android.text.TextUtils;

import com.elmetra.qws.model.viewmodel.InsureStatusMark;
import com.elmetra.qws.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InsureStatusListModel {

    private List<ListBean> list;


    public List<ListBean> getList() {
        return list;
    }


    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * One group of orders; getOrderCount and getOrders match groups by this status code, while the
     * orders inside carry their own status field.
     */
    public static class ListBean {

        private int status;
        private List<OrderlistBean> orderlist;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public List<OrderlistBean> getOrderlist() {
            return orderlist;
        }

        public void setOrderlist(List<OrderlistBean> orderlist) {
            this.orderlist = orderlist;
        }


        public static class OrderlistBean {

            private String type;
            private int product_id;
            private String product_name;
            private String product_desc;
            private String product_picture;
            private float product_price;
            private int status;
            private String insured_name;
            private String begin_date;
            private String end_date;
            private String insurer;
            private String vin;
            private String bike_name;
            private int order_id;
            private String detail_url;
            private String action_url;
            private String action_button;
            private String bike_brand;
            private int insurance_amount;
            private int insurance_endmin;
            private String phone_num;
            private String idcard;
            private long order_created;
            private String insurance_name;

            /**
             * The action button shows only when both its target URL and its label are non-empty; a
             * label without a URL, or a URL without a label, hides it.
             */
            public boolean hasActionButton() {
                return !TextUtils.isEmpty(action_url) && !TextUtils.isEmpty(action_button);
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public int getProduct_id() {
                return product_id;
            }

            public void setProduct_id(int product_id) {
                this.product_id = product_id;
            }

            public String getProduct_name() {
                return product_name;
            }

            public void setProduct_name(String product_name) {
                this.product_name = product_name;
            }

            public String getProduct_desc() {
                return product_desc;
            }

            public void setProduct_desc(String product_desc) {
                this.product_desc = product_desc;
            }

            public String getProduct_picture() {
                return product_picture;
            }

            public void setProduct_picture(String product_picture) {
                this.product_picture = product_picture;
            }

            public float getProduct_price() {
                return product_price;
            }

            public void setProduct_price(float product_price) {
                this.product_price = product_price;
            }

            public int getStatus() {
                return status;
            }

            /**
             * 显示保险期的日期
             *
             * @return 起始时间~结束时间
             */
            public String getBeginEndDate() {
                // Statuses 2, 9 and 10 (under review, to be claimed and awaiting payment in
                // getStatusDesc) return a fixed not-yet-in-force text, whatever the dates hold.
                if (status == 9 || status == 2 || status == 10) return "保单未生效";
                if (!TextUtils.isEmpty(begin_date) && !TextUtils.isEmpty(end_date)) {
                    // With both dates present, each is cut by subTime and the two are joined with
                    // a tilde.
                    return subTime(begin_date) + "~" + subTime(end_date);
                }
                // With one date missing, the two values are concatenated with no separator.
                return subTime(begin_date) + subTime(end_date);
            }

            private String subTime(String str) {
                // Keeps the first 11 characters, so a 19-character date-time string loses its last
                // 8; null or shorter strings come back unchanged.
                return str != null && str.length() >= 11 ? str.substring(0, 11) : str;
            }

            //显示剩余时长
            public String showSurplusTime() {
                if (insurance_endmin > 0) {

                    // insurance_endmin is in minutes and integer division truncates: 1500 gives
                    // day 1 (1500/60 = 25, 25/24 = 1) and hour 1 (25 % 24), so the text shows one
                    // day and one hour.
                    int day = insurance_endmin / 60 / 24;
                    int hour = insurance_endmin / 60 % 24;
                    // With under an hour left (1 to 59 minutes), day and hour are both 0, so the
                    // method falls through to the empty string, as it also does for zero or
                    // negative minutes.
                    if (day > 0) {
                        return "剩余" + day + "天" + hour + "小时";
                    } else if (hour > 0) {
                        return "剩余" + hour + "小时";
                    }
                }
                return "";
            }

            public String getStatusDesc() {
                // Codes 1 to 10 map to fixed labels; any other code yields an empty string.
                switch (status) {
                    case 1:
                        return "保障中";
                    case 2:
                        return "审核中";
                    case 3:
                        return "报案期";
                    case 4:
                        return "丢车理赔中";
                    case 5:
                        return "已赔付";
                    case 6:
                        return "已作废";
                    case 7:
                        return "将到期";
                    case 8:
                        return "已过期";
                    case 9:
                        return "待领取";
                    case 10:
                        return "待付款";
                }
                return "";
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public String getInsured_name() {
                return insured_name;
            }

            public void setInsured_name(String insured_name) {
                this.insured_name = insured_name;
            }

            public String getBegin_date() {
                return begin_date;
            }

            public void setBegin_date(String begin_date) {
                this.begin_date = begin_date;
            }

            public String getEnd_date() {
                return end_date;
            }

            public void setEnd_date(String end_date) {
                this.end_date = end_date;
            }

            public String getInsurer() {
                return insurer;
            }

            public void setInsurer(String insurer) {
                this.insurer = insurer;
            }

            public String getVin() {
                return vin;
            }

            public void setVin(String vin) {
                this.vin = vin;
            }

            public String getBike_name() {
                return bike_name;
            }

            public void setBike_name(String bike_name) {
                this.bike_name = bike_name;
            }

            public int getOrder_id() {
                return order_id;
            }

            public void setOrder_id(int order_id) {
                this.order_id = order_id;
            }

            public String getDetail_url() {
                return detail_url;
            }

            public void setDetail_url(String detail_url) {
                this.detail_url = detail_url;
            }

            public String getAction_url() {
                return action_url;
            }

            public void setAction_url(String action_url) {
                this.action_url = action_url;
            }

            public String getAction_button() {
                return action_button;
            }

            public void setAction_button(String action_button) {
                this.action_button = action_button;
            }

            public String getBike_brand() {
                return bike_brand;
            }

            public void setBike_brand(String bike_brand) {
                this.bike_brand = bike_brand;
            }

            public int getInsurance_amount() {
                return insurance_amount;
            }

            public void setInsurance_amount(int insurance_amount) {
                this.insurance_amount = insurance_amount;
            }

            public int getInsurance_endmin() {
                return insurance_endmin;
            }

            public void setInsurance_endmin(int insurance_endmin) {
                this.insurance_endmin = insurance_endmin;
            }

            public String getPhone_num() {
                return phone_num;
            }

            public void setPhone_num(String phone_num) {
                this.phone_num = phone_num;
            }

            public String getIdcard() {
                return idcard;
            }

            public void setIdcard(String idcard) {
                this.idcard = idcard;
            }

            public String getInsurance_name() {
                return insurance_name;
            }

            public void setInsurance_name(String insurance_name) {
                this.insurance_name = insurance_name;
            }

            public long getOrder_created() {
                return order_created;
            }

            public void setOrder_created(long order_created) {
                this.order_created = order_created;
            }
        }

        /**
         * Null-safe count that the outer model uses for its totals.
         */
        public int size() {
            return orderlist == null ? 0 : orderlist.size();
        }
    }

    public int size() {
        return list != null ? list.size() : 0;
    }

    /**
     * Status 0 means all groups: every group's size is summed. Any other code returns the size of
     * the first group with that status, so a second group with the same code is not counted; no
     * match, a null list or an empty list gives 0.
     */
    public int getOrderCount(int status) {
        if (list == null || list.isEmpty()) return 0;
        if (status == 0) {
            int i = 0;
            for (ListBean bean : list) {
                i = i + bean.size();
            }
            return i;
        }
        for (ListBean bean : list) {
            if (bean.getStatus() == status) return bean.size();
        }
        return 0;
    }

    public List<ListBean.OrderlistBean> getOrders(List<Integer> types) {
        // A null or empty list yields null rather than an empty list, so callers must check for
        // null.
        if (list == null || list.isEmpty()) return null;
        List<ListBean.OrderlistBean> orders = new ArrayList<>();

        for (ListBean bean : list) {
            // A null or empty filter, or one containing 0, keeps every group; otherwise only
            // groups whose status is in the filter contribute their orders.
            if (types != null && !types.isEmpty() && !types.contains(0) && !types.contains(bean.getStatus()))
                continue;
            // Groups with a null or empty order list are skipped.
            if (CollectionUtils.size(bean.getOrderlist()) > 0)
                orders.addAll(bean.getOrderlist());
        }
        Collections.sort(orders, new Comparator<ListBean.OrderlistBean>() {
            @Override
            public int compare(ListBean.OrderlistBean bean1, ListBean.OrderlistBean bean2) {
                // Orders with the larger order_created come first, so the merged list runs newest
                // to oldest; Collections.sort is stable, so equal timestamps keep their group
                // order.
                return bean2.getOrder_created() < bean1.getOrder_created() ? -1 : (bean2.getOrder_created() == bean1.getOrder_created() ? 0 : 1);
            }
        });
        return orders;
    }

    /**
     * Each count comes from getOrderCount, so only the first group per status is counted, and a
     * null list gives zero for all three.
     */
    public InsureStatusMark toInsureStatusMark() {
        InsureStatusMark statusMark = new InsureStatusMark();
        statusMark.setOverdue(getOrderCount(8));//已过期
        statusMark.setUnclaimed(getOrderCount(9));//待领取
        statusMark.setObligation(getOrderCount(10));//待付款

        return statusMark;
    }
}
