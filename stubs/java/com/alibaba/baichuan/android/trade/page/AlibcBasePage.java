// Stand-in for the Taobao (Baichuan) SDK's page base: the url a trade page opens; not the real SDK.
package com.alibaba.baichuan.android.trade.page;

public abstract class AlibcBasePage {
    /** The url shown in the web view; "about:blank" for pages only the Taobao service can build. */
    public abstract String getUrl();
}
