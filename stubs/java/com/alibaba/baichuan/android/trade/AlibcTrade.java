// Stand-in for the Taobao (Baichuan) trade SDK (the Taobao services are out of reach here): show()
// loads the page's url into the given web view with the given clients and never reports a trade;
// not the real SDK.
package com.alibaba.baichuan.android.trade;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;

import java.util.Map;

public class AlibcTrade {
    private AlibcTrade() {
    }

    /** Returns 0 (shown in the app's web view); taokeParams is not used. */
    public static int show(Activity activity, WebView webView, WebViewClient webViewClient,
                           WebChromeClient webChromeClient, AlibcBasePage page, AlibcShowParams showParams,
                           Object taokeParams, Map<String, String> extraParams, AlibcTradeCallback callback) {
        if (webView != null && page != null) {
            if (webViewClient != null) {
                webView.setWebViewClient(webViewClient);
            }
            if (webChromeClient != null) {
                webView.setWebChromeClient(webChromeClient);
            }
            webView.loadUrl(page.getUrl());
        }
        return 0;
    }
}
