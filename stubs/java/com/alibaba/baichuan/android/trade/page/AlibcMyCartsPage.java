// Stand-in for the Taobao (Baichuan) SDK's shopping cart page (a Taobao service page, out of reach
// here: opens a blank page); not the real SDK.
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyCartsPage extends AlibcBasePage {
    public AlibcMyCartsPage() {
    }

    @Override
    public String getUrl() {
        return "about:blank";
    }
}
