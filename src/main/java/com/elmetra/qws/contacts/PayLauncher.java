/*
 * Starts a payment for a channel name. Only the UPMP channel acts here: it launches the app's own
 * WXPayEntryActivity for a result, with the charge string as an extra. The other named channels
 * and unknown names do nothing.
 */
package com.elmetra.qws.contacts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

public class PayLauncher {

    public static final String ALIPAY = "alipay";
    public static final String WX = "wx";
    public static final String UPMP = "upmp";
    public static final String BFB = "bfb";

    public void startPay(Activity context, String channel, String charge, int reqCode) {
        if (UPMP.equals(channel)) {

            Intent intent = new Intent();
            String packageName = context.getPackageName();
            // The class name is built from the running package, so a package a.b targets
            // a.b.wxapi.WXPayEntryActivity. That activity must exist in the app's manifest or
            // startActivityForResult throws.
            ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
            intent.setComponent(componentName);
            intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
            // The outcome comes back to the caller's onActivityResult under reqCode.
            context.startActivityForResult(intent, reqCode);
        } else if (WX.equals(channel)) {
            // 此渠道在这里不做处理
        } else if (ALIPAY.equals(channel)) {
            // 此渠道在这里不做处理
        } else if (BFB.equals(channel)) {

        }
    }
}
