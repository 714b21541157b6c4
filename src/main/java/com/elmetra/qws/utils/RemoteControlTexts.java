/*
 * Picks the user-facing Chinese texts for the remote power-cut and remote-lock screens from two
 * flags fixed at construction: powerOn, and whether the device is a G500. Most text getters check
 * powerOn first, then g500, and only in the last branch read a string resource through the stored
 * Context. The other getters depend on g500 alone or return constants. getFunctionDescriptionRange
 * locates a link span inside the text from getLockIntroText, so those two methods must be kept in
 * step.
 */
package com.elmetra.qws.utils;

import android.content.Context;

import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.submarine.R;

public class RemoteControlTexts {
    private Context context;
    /**
     * The initializer is always overwritten by the constructor.
     */
    private boolean g500 = false;
    private boolean powerOn;

    public RemoteControlTexts(Context context, DeviceInfoModel deviceInfo, boolean powerOn) {
        // Only the boolean is copied, so later changes to deviceInfo do not affect texts from this
        // instance.
        g500 = deviceInfo.isG500();
        this.powerOn = powerOn;
        this.context = context;
    }

    public String getPowerOnText() {
        // powerOn takes precedence over g500 here and in every getter that tests both.
        if (powerOn) {
            return "开启供电";
        } else {
            return  g500 ? "远程解锁" : "远程供电";
        }
    }

    /**
     * When powerOn is true the result matches the non-G500 branch, so only powerOn false with g500
     * true yields a different text.
     */
    public String getPowerOffText() {
        if (powerOn) {
            return "远程断电";
        } else {
            return g500 ? "远程锁车" : "远程断电";
        }
    }

    /**
     * The Context is used only in the final fallback branches, so a null context fails only when
     * both flags are false.
     */
    public String getLossPowerUpText() {
        if (powerOn) {
            return "保险车辆的盗抢险已进入破案等待期流程，启动“开启供电”程序将默认您已找回车辆，此次报案将消除同时系统将为您恢复保险保障。";
        } else if (g500) {
            return "保险车辆的盗抢险已进入破案等待期流程，启动“远程解锁”程序将默认您已找回车辆，此次报案将消除同时系统将为您恢复保险保障。";
        } else {
            return context.getString(R.string.lable_loss_power_up);
        }
    }

    public String getDetectionProcessText() {
        if (powerOn) {
            return "保险车辆的整车盗抢险已进入破案流程，如在此期间找回被盗车辆可点击\"开启供电\"";
        } else if (g500) {
            return "保险车辆的整车盗抢险已进入破案流程，如在此期间找回被盗车辆可点击\"远程解锁\"";
        } else {
            return context.getString(R.string.lable_detection_process);
        }
    }

    public String getClaimsProcessText() {
        if (powerOn) {
            return "保险车辆的整车盗抢险已进入理赔流程，如找回被盗车辆联系保险公司进行消案处理，再联系云途客服执行\"开启供电\"程序";
        } else if (g500) {
            return "保险车辆的整车盗抢险已进入理赔流程，如找回被盗车辆联系保险公司进行消案处理，再联系云途客服执行\"远程解锁\"程序";
        } else {
            return context.getString(R.string.lable_claims_process);
        }
    }

    public String getHavePayText() {
        if (powerOn) {
            return "保险车辆的整车盗抢险赔款已经支付到您的银行帐户中，系统默认启动了\"远程断电\"程序。如找回被盗车辆请联系保险公司或理赔专员处理相关事宜";
        } else if (g500) {
            return "保险车辆的整车盗抢险赔款已经支付到您的银行帐户中，系统默认启动了\"远程锁车\"程序。如找回被盗车辆请联系保险公司或理赔专员处理相关事宜";
        } else {
            return context.getString(R.string.lable_have_pay);
        }
    }

    /**
     * Unlike the text getters above, this one and the getters below it ignore powerOn.
     */
    public String getActionName() {
        return g500 ? "远程解锁" : "开启供电";
    }

    public String getConfirmText() {
        if (g500) {
            return "请确认是否远程解锁，远程解锁后您的车辆将恢复正常状态。";
        } else {
            return "请确认是否开启供电，开启供电后您的车辆将恢复正常状态。";
        }

    }

    public String getNoticeText() {
        if (g500) {
            return "*爱车远程锁车状态下，车辆遥控器无法解锁。\n*使用此功能，请保持车辆处于网络畅通出，否则无法远程解锁";
        } else {
            return "*爱车远程断电状态下，车辆遥控器无法开启供电。\n*使用此功能，请保持车辆处于网络畅通出，否则无法远程供电";
        }
    }

    public String getControlActionText() {
        return g500 ? "远程锁车" : "远程断电";
    }

    public String getLockDescriptionText() {
        if (g500) {
            return "远程锁车后，车辆将进入设防状态，直至远程解锁后恢复正常。";
        } else {
            return "远程断电后，车辆将无法骑行，直至开启供电后恢复正常。";
        }
    }

    public String getRemoteNoticeText() {
        if (g500) {
            return "*远程锁车后，车辆遥控器无法解锁，请谨慎使用。\n*使用此功能，请保持车辆处于网络畅通出，否则无法远程锁车";
        } else {
            return "*远程断电后，车辆遥控器无法开启供电，请谨慎使用。\n*使用此功能，请保持车辆处于网络畅通出，否则无法远程断电";
        }
    }

    // Start and end index of the function description link inside the lock intro text
    public int[] getFunctionDescriptionRange() {
        // The key occurs once, at the very end of the intro text, so the end index equals the text
        // length; if the key were missing, indexOf gives -1 and the pair becomes {-1, key.length()
        // - 1}.
        String lockIntroText = getLockIntroText();
        String key = "远程锁车功能说明";
        return new int[]{lockIntroText.indexOf(key), lockIntroText.indexOf(key) + key.length()};
    }

    public String getProgressText() {
        if (powerOn) {
            return "正在开启供电，受车辆网络环境影响，该过程可能需要几分钟，请耐心等待";
        } else if (g500) {
            return "正在远程解锁，受车辆网络环境影响，该过程可能需要几分钟，请耐心等待，可以尝试开关电门以加快进程。";
        } else {
            return context.getString(R.string.lable_suoding_gd);
        }
    }

    public String getLockedStatusText() {
        if (powerOn) {
            return "车辆已开启供电，可以正常骑行";
        } else if (g500) {
            return "车辆已远程解锁，可以正常骑行";
        } else {
            return context.getString(R.string.lable_suoding_false);
        }
    }

    public String getLockingProgressText() {
        if (powerOn) {
            return "正在远程断电，受车辆网络环境影响，该过程可能需要几分钟，请耐心等待";
        } else if (g500) {
            return "正在远程锁车，受车辆网络环境影响，该过程可能需要几分钟，请耐心等待";
        } else {
            return context.getString(R.string.lable_suoding_ing);
        }
    }

    public String getStateText() {
        if (powerOn) {
            return "车辆处于远程断电状态，无法启动。";
        } else if (g500) {
            return "当您的车辆停止骑行时，车辆将进入设防状态，直至远程解锁后恢复正常。";
        } else {
            return context.getString(R.string.lable_suoding_true);
        }
    }

    /**
     * These labels and notices are constants, independent of both flags.
     */
    public String getPowerOffLabel() {
        return "远程断电";
    }
    public String getPowerOnLabel() {
        return "开启供电";
    }

    public String getPowerOffWarning() {
        return "远程断电后，车辆将无法启动，直至您开启供电";
    }

    public String getPowerOffNotice() {
        return "*使用此功能，请保持车辆处于网络畅通处，否则无法远程断电";
    }

    public String getPowerOnHint() {
        return "开启供电后，车辆可以正常启动";
    }

    public String getPowerOnNotice() {
        return "*使用此功能，请保持车辆处于网络畅通处，否则无法开启供电";
    }

    public String getConfirmLockQuestion() {
        return "是否确认远程锁车";
    }

    /**
     * Must keep containing the key searched by getFunctionDescriptionRange, or the range becomes
     * invalid.
     */
    public String getLockIntroText() {
        return "远程锁车后，车辆将进入设防状态，直至远程解锁后恢复正常，如需了解更多，点击查看远程锁车功能说明";
    }

    public String getLockNoticeText() {
        return "*远程锁车后，车辆遥控器无法解锁，请谨慎使用。\n*使用此功能，请保持车辆处于网络畅通出，否则无法远程锁车";
    }
}
