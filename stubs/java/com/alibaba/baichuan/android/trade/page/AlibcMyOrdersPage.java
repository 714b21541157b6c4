// Stand-in for the Taobao (Baichuan) SDK's order list page (a Taobao service page, out of reach
// here: opens a blank page); not the real SDK.
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyOrdersPage extends AlibcBasePage {
    private final int status;
    private final boolean allOrders;

    public AlibcMyOrdersPage(int status, boolean allOrders) {
        this.status = status;
        this.allOrders = allOrders;
    }

    @Override
    public String getUrl() {
        return "about:blank";
    }
}
