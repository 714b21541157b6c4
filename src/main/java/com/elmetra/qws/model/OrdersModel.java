/*
 * Models a list of orders and the display rules for a single order. OrdersModel holds
 * PinganOrderModel items, while OrderModel defines the order type and status codes and derives
 * labels for status, end of service and duration, plus the payable amount in hundredths. Methods
 * marked serialize = false are left out when fastjson writes the object.
 */
package com.elmetra.qws.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.utils.DateUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class OrdersModel {
    public PinganOrderModel[] orders;

    /**
     * A null array counts as 0.
     */
    @JSONField(serialize = false)
    public int size() {
        return orders == null ? 0 : orders.length;
    }

    public static class OrderModel implements Serializable {
        public static final int ORDERTYPE_SERVICE = 1;//服务费
        public static final int ORDERTYPE_INSURE = 2;//保险费

        public static final int STATUS_WAITING_PAY = 0;//等待付款
        public static final int STATUS_PAY_SUCCESS = 1;//支付成功
        public static final int STATUS_UNDERWRITING_SUCCESS = 2;//核保成功等待支付
        public static final int STATUS_UNDERWRITING_FAILED = 3;//核保失败
        public static final int STATUS_ACCEPTANCE_SUCCESS = 4;//承保成功
        public static final int STATUS_COMPLETE = 5;//已完成
        public static final int STATUS_CANCEL = 6;//已取消
        public static final int STATUS_WAITING_PAY_TWO = 7;//待付款
        public static final int STATUS_WAITING_CHECK = 8;//待核保

        private static final long serialVersionUID = -7141947566539794729L;
        public int order_id;
        public int order_type;
        public int status;
        public String created_time;
        public String insurance_type;
        public String product_name;
        public String bike_name;
        public String service_end_date;
        public int service_months;
        public String detail_url;
        public int device_id;
        public double price;
        /**
         * 设备名
         */
        public String device_name;
        /**
         * 车id
         */
        public int bike_id;

        @JSONField(serialize = false)
        public String showEndServiceDate(Date created_date) {
            // When the server sends no end date, it is derived as created_date (or the current
            // time when that is null) plus service_months months; Calendar.add clamps the day, so
            // day 31 plus one month into a 30-day month lands on day 30.
            if (TextUtils.isEmpty(service_end_date)) {
                Calendar calendar = Calendar.getInstance();
                if (created_date != null) calendar.setTime(created_date);
                calendar.add(Calendar.MONTH, service_months);
                return DateUtils.formatDate(calendar.getTime(), "yyyy-MM-dd");
            }
            return service_end_date;
        }


        @JSONField(serialize = false)
        public String showStatus() {
            // Checks run in order: paid states, then closed states, then isWaitingPay, then the
            // pending-review code 8; any other code gives an empty string.
            if (status == STATUS_PAY_SUCCESS || status == STATUS_COMPLETE)
                return "已支付";
            else if (status == STATUS_UNDERWRITING_FAILED || status == STATUS_CANCEL)
                return "已关闭";
            else if (isWaitingPay())
                return "待付款";
            else if (status == STATUS_WAITING_CHECK)
                return "保单待审核";
            return "";
        }

        /**
         * 显示服务时长
         */
        @JSONField(serialize = false)
        public String showServiceMonths() {
            // Twelve months or more are shown in whole years, truncated: 18 shows 1 year and 24
            // shows 2.
            if (service_months < 12) {
                return service_months + "个月";
            } else {
                return service_months / 12 + "年";
            }
        }


        /**
         * 获取支付费用，单位为分
         */
        @JSONField(serialize = false)
        public int getPingppPrice() {
            // Multiplies by 100 and casts, dropping any fraction: 12.5 gives 1250.
            return (int) (price * 100);
        }

        /**
         * 是否待支付
         */
        @JSONField(serialize = false)
        public boolean isWaitingPay() {
            // PinganOrderModel.STATUS_ACCEPTANCE_SUCCESS is the inherited constant 4, so codes 0,
            // 2, 4 and 7 all count as awaiting payment, and showStatus labels each of them that
            // way.
            return status == STATUS_WAITING_PAY || status == STATUS_UNDERWRITING_SUCCESS
                    || status == STATUS_WAITING_PAY_TWO || status == PinganOrderModel.STATUS_ACCEPTANCE_SUCCESS;
        }
    }

}
