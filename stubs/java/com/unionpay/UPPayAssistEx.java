// Stand-in for the UnionPay SDK's assistant (no secure element or payment service here): the
// secure-element pay query answers onError on the main looper, so the app keeps the plain UnionPay
// channel; not the real SDK.
package com.unionpay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UPPayAssistEx {
    private UPPayAssistEx() {
    }

    public static int getSEPayInfo(Context context, final UPQuerySEPayInfoCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError("", "", "01", "SE pay not supported");
                }
            }
        });
        return 0;
    }
}
