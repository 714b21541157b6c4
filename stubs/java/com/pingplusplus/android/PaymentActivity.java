// Stand-in for the Ping++ payment screen (declared in the manifest): takes the charge and finishes
// at once with RESULT_OK and "pay_result" = Pingpp.testPayResult ("cancel" unless a test set it);
// nothing is paid; not the real SDK.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    public static final String CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";
    public static final String EXTRA_PAY_RESULT = "pay_result";
    public static final String RESULT_CANCEL = "cancel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra(EXTRA_PAY_RESULT, Pingpp.testPayResult);
        data.putExtra("error_msg", "");
        data.putExtra("extra_msg", "");
        setResult(RESULT_OK, data);
        finish();
    }
}
