// Stand-in for the Taobao (Baichuan) SDK's show parameters: keeps what the app sets; not the real SDK.
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {
    private final OpenType openType;
    private final boolean closeAfterAuth;

    public AlibcShowParams(OpenType openType, boolean closeAfterAuth) {
        this.openType = openType;
        this.closeAfterAuth = closeAfterAuth;
    }
}
