// Stand-in for the Taobao (Baichuan) SDK's lifecycle entry; nothing to release; not the real SDK.
package com.alibaba.baichuan.android.trade;

public class AlibcTradeSDK {
    private AlibcTradeSDK() {
    }

    public static void destory() {
    }
}
