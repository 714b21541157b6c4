/*
 * Turns a device's remaining service days into renewal data: a discount tier, an expiry message, a
 * status line, a button label and a renewal action. Most methods share the same thresholds. More
 * than 0 days counts as expiring, down to -14 still allows renewal in the app, and from -15 the
 * user is directed to call customer service.
 */
package com.elmetra.qws.contacts;

import android.app.Activity;
import android.content.Context;

import com.elmetra.qws.activity.CreateOrderActivity;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.submarine.R;

/**
 * 安防产品续费
 */
public class ServiceStatusHelper {
    /**
     * [获取]折扣率
     */
    public static int getDiscountPercent(DeviceInfoModel mainDevice) {
        // Tiers by left_days: above 30 gives 0, 21 to 30 gives 30, 16 to 20 gives 20, 11 to 15
        // gives 15, and 9 to 10 gives 10. 8 or fewer, including negative values, gives 7.
        int l = mainDevice.service.left_days;
        int d;
        if (l > 30) {
            d = 0;
        } else if (l > 20) {
            d = 30;
        } else if (l > 15) {
            d = 20;
        } else if (l > 10) {
            d = 15;
        } else if (l > 8) {
            d = 10;
        } else {
            d = 7;
        }
        return d;
    }

    public static String getExpireMessage(DeviceInfoModel mainDevice, BikeInfoModel bike) {
        int l = mainDevice.service.left_days;
        String msg;
        if (l > 0) {
            msg = "车辆【" + bike.name + "】的服务将在" + mainDevice.service.left_days + "天后过期，过期后无法使用定位及报警相关服务，安全保护怎能不在，马上续费";
        } else if (l > -15) {
            msg = "车辆【" + bike.name + "】服务已过期，定位及报警服务均已过期，安全保护怎能不在，马上续费";
        } else {
            msg = "车辆【" + bike.name + "】服务已过期，定位及报警服务均已过期，请致电客服重新开通服务";
        }
        return msg;
    }

    /**
     * 文案提示
     */
    public static String getSafetyStatusText(DeviceInfoModel mainDevice) {
        String safety;
        if (mainDevice.service.left_days > 0) {
            safety = "安全服务即将过期";
        } else {
            safety = "安全服务已经过期";
        }
        return safety;
    }

    public static String getRenewActionText(DeviceInfoModel mainDevice) {
        String actionText;
        int l = mainDevice.service.left_days;
        if (l > 0) {
            actionText = "立即续费";
        } else if (l > -15) {
            actionText = "马上续费";
        } else {
            actionText = "致电客服";
        }
        return actionText;
    }

    /**
     * 过期不足15天时打开续费订单, 否则拨打客服电话
     */
    public static void openRenewOrder(DeviceInfoModel model, int from, Context context) {
        int l = model.service.left_days;

        // From -14 days upward the order screen opens, and context must then be an Activity or the
        // cast throws. From -15 downward the aftermarket phone number is dialed.
        if (l > -15) {
            CreateOrderActivity.launchBuyServiceActivity((Activity) context, from, model.device_id, 0);
        } else {
            AppUtil.dialPhone(context, context.getString(R.string.phone_aftermarket));
        }
    }


    /**
     * 统一处理用户是否已经申请过折扣
     */
    public static boolean applyDiscount(DeviceInfoModel mainDevice) {
        // Above 30 days, reminders for the device are re-enabled and the result is true. The 7
        // tier returns false. Any other tier returns true only if its reminder is off; for
        // example, 12 days gives tier 15 and checks isReminderEnabled(id, 15).
        int p = ServiceStatusHelper.getDiscountPercent(mainDevice);
        if (p == 0) {
            UserInfoStorage.getInstance().enableReminders(mainDevice.device_id);
            return true;
        } else if (p == 7) {
            return false;
        } else {
            return !UserInfoStorage.getInstance().isReminderEnabled(mainDevice.device_id, p);
        }
    }

}
