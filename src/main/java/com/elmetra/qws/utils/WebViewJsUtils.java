/*
 * Runs javascript: URLs in a WebView that pass page data to the nativeObj interface's
 * getMeta(name, value). The value is either the content of the first element with a given name or
 * the head's inner HTML under the name "Html".
 */
package com.elmetra.qws.utils;

import android.webkit.WebView;

public class WebViewJsUtils {

    public static void injectMetaContent(WebView webView, String metaName) {
        // %1$s reuses the single argument as both the label and the getElementsByName lookup; if
        // no element has that name, [0] is undefined and the script fails before getMeta is
        // called.
        String jsToGetMeta = String.format(
                "javascript:window.nativeObj.getMeta('%1$s', document.getElementsByName('%1$s')[0].content)",
                metaName
        );
        BoltLogger.d("JsToJavaUtils_getMeta", jsToGetMeta);
        webView.loadUrl(
                jsToGetMeta
        );
    }

    public static void injectHtmlHead(WebView webView) {
        String jsToGetHtml = "javascript:window.nativeObj.getMeta('Html', document.head.innerHTML)";
        BoltLogger.d("JsToJavaUtils_getHtml", jsToGetHtml);
        webView.loadUrl(jsToGetHtml);
    }
}
