// Stand-in for the Ping++ payment SDK (payment services are out of reach here): createPayment opens
// the stand-in PaymentActivity, which answers the caller's onActivityResult(REQUEST_CODE_PAYMENT,
// RESULT_OK) with "pay_result" = "cancel" - never paid unless a test sets testPayResult; not the real SDK.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {
    public static final int REQUEST_CODE_PAYMENT = 1;

    public static boolean isPermissionSEPay = false;

    /** Only tests set this ("success", "fail", "cancel" or "invalid"); the stand-in answers "cancel". */
    public static String testPayResult = PaymentActivity.RESULT_CANCEL;

    private Pingpp() {
    }

    public static void createPayment(Activity activity, String charge, String qwalletScheme) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.CHARGE, charge);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
