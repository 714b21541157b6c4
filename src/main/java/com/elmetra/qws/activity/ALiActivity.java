/*
 * Hosts an in-app web page that the trade SDK fills with a shopping cart, an order list or a given
 * URL, chosen by the int "type" extra. Callers build the launching Intent with one of the static
 * factory methods. These set "type" and "param_title", plus "param_url" or "param_status" where
 * needed. onCreate reads the extras back, prepares the WebView and dispatches to showOrders,
 * showUrlPage or showCart. All three hand the same WebView, clients, show params and extra params
 * to AlibcTrade.show, so the shared webViewClient and webChromeClient drive the header title and
 * loading indicator. Back presses walk the WebView history before closing, and the SDK is torn
 * down in onDestroy.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ali.auth.third.ui.context.CallbackContext;
import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

import java.util.HashMap;
import java.util.Map;

public class ALiActivity extends BaseFragmentActivity {

    // Show my orders
    private static final int TYPE_ORDERS = 1;
    /**
     * Public so callers of createShopIntent can pick a preset shop page; onCreate routes this type
     * and TYPE_ACCESSORY to the same URL page as TYPE_URL.
     */
    public static final int TYPE_LOCATOR = 2;
    public static final int TYPE_ACCESSORY = 3;
    // Show cart
    private static final int TYPE_CART = 4;
    // Show url
    private static final int TYPE_URL = 5;

    /**
     * Extra key for the order status; createOrdersIntent writes the same literal and showOrders
     * reads it back through this constant.
     */
    public static final String PARAM_STATUS = "param_status";
    private HeaderBar toolbarHelper = new HeaderBar();
    /**
     * Shared by every AlibcTrade.show call; onCreate adds the isv_code entry before any page is
     * shown.
     */
    private Map<String, String> extraParams = new HashMap<>();
    /**
     * One show configuration reused for every page, with OpenType.Auto leaving the choice of how
     * to open to the SDK.
     */
    private AlibcShowParams showParams = new AlibcShowParams(OpenType.Auto, false);

    private WebView webView;
    /**
     * Title from the launching Intent; both clients restore it whenever the WebView has no back
     * history, so the first page shows this title rather than its own.
     */
    private String pageTitle;

    /**
     * The title and url go straight into extras; onCreate puts the title in the header and
     * showUrlPage loads the url.
     */
    public static Intent createUrlIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, ALiActivity.class);
        intent.putExtra("type", TYPE_URL);
        intent.putExtra("param_title", title);
        intent.putExtra("param_url", url);
        return intent;
    }

    public static Intent createCartIntent(Context context) {
        Intent intent = new Intent(context, ALiActivity.class);
        intent.putExtra("type", TYPE_CART);
        intent.putExtra("param_title", "购物车");
        return intent;
    }

    public static Intent createOrdersIntent(Context context) {
        // Passes status 0, the same fallback showOrders uses when the extra is absent.
        return createOrdersIntent(context, 0);
    }

    /**
     * @param context 上下文
     * @param status 要显示的订单状态
     */
    public static Intent createOrdersIntent(Context context, int status) {
        Intent intent = new Intent(context, ALiActivity.class);
        intent.putExtra("type", TYPE_ORDERS);
        intent.putExtra("param_title", "淘宝订单");
        intent.putExtra("param_status", status);
        return intent;
    }

    /**
     * Maps a shop type to a fixed title and URL. For example, TYPE_LOCATOR yields an Intent with
     * type 2 and its preset URL, while any type other than 2 or 3 returns null, so callers must
     * check the result before starting it.
     */
    public static Intent createShopIntent(Context context, int firstType) {
        String title = "";
        String url = "";
        if (TYPE_LOCATOR == firstType) {
            title = "安途定位器";
            url = "https://www.bikeshop.example/shop/buydevice?from=appmain";
        } else if (TYPE_ACCESSORY == firstType) {
            title = "骑士配件";
            url = "http://tb.cn/44nL2gw";
        } else {
            return null;
        }
        Intent intent = new Intent(context, ALiActivity.class);
        intent.putExtra("type", firstType);
        intent.putExtra("param_title", title);
        intent.putExtra("param_url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        // -1 when the extra is missing; that matches no branch below, so the screen stays on an
        // empty WebView.
        int type = intent.getIntExtra("type", -1);
        pageTitle = intent.getStringExtra("param_title");
        toolbarHelper.bindActivityHeader(this);
        toolbarHelper.setTitle(pageTitle);
        toolbarHelper.setBackButton(this);
        webView = findViewById(R.id.webView);
        // Runs before the show calls below so JavaScript and cookies are already enabled when the
        // SDK loads a page.
        initWebView();

        // Added before dispatch so every page shown through the SDK carries this parameter.
        extraParams.put("isv_code", "appisvcode");
        if (TYPE_ORDERS == type) {
            showOrders();
        } else if (TYPE_URL == type || TYPE_LOCATOR == type || TYPE_ACCESSORY == type) {
            showUrlPage();
        } else if (TYPE_CART == type) {
            showCart();
        }
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Static setting on CookieManager, so it applies to the whole process rather than to this
        // WebView only.
        CookieManager.setAcceptFileSchemeCookies(true);
        // Third-party cookies are switched on only when the app config reports the channel as
        // unset. They also need Lollipop or later, where the per-WebView
        // setAcceptThirdPartyCookies call exists.
        if (AppConfig.getInstance().isChannelUnset()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }
    }

    /**
     * 展示我的购物车页面
     */
    private void showCart() {
        AlibcMyCartsPage cartPage = new AlibcMyCartsPage();
        // Both callbacks are empty, so a load failure is visible only in the WebView itself.
        AlibcTrade.show(this, webView, webViewClient, webChromeClient, cartPage, showParams, null, extraParams, new AlibcTradeCallback() {
            @Override
            public void onFailure(int i, String s) {

            }

            @Override
            public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {

            }
        });
    }

    /**
     * 展示我的订单
     */
    private void showOrders() {
        // Reads the value put by createOrdersIntent; 0 when that extra is absent.
        int status = getIntent().getIntExtra(PARAM_STATUS, 0);
        AlibcMyOrdersPage orderPage = new AlibcMyOrdersPage(status, true);
        AlibcTrade.show(this, webView, webViewClient, webChromeClient, orderPage, showParams, null, extraParams,
                new AlibcTradeCallback() {
                    @Override
                    public void onFailure(int i, String s) {

                    }

                    @Override
                    public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {

                    }
                });
    }

    /**
     * 展示链接页面
     */
    private void showUrlPage() {
        String url = getIntent().getStringExtra("param_url");
        // The url comes from param_url as is; if the Intent lacked it, null reaches AlibcPage.
        AlibcPage alibcPage = new AlibcPage(url);
        AlibcTrade.show(this, webView, webViewClient, webChromeClient, alibcPage, showParams, null, extraParams,
                new AlibcTradeCallback() {
                    @Override
                    public void onFailure(int i, String s) {
                    }

                    @Override
                    public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {
                    }
                });
    }

    /**
     * Field initializers run before onCreate, so both clients exist by the time the show methods
     * hand them to the SDK.
     */
    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
            // Paired with hideLoadingIndicator in the chrome client, which fires only when
            // progress reaches 100.
            toolbarHelper.showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            // Checks the activity's WebView rather than the callback parameter to choose between
            // the loaded page's title and the fixed pageTitle.
            if (ALiActivity.this.webView.canGoBack()) {
                toolbarHelper.setTitle(webView.getTitle());
            } else {
                toolbarHelper.setTitle(pageTitle);
            }
        }
    };

    WebChromeClient webChromeClient = new WebChromeClient() {

        /**
         * 网页加载完成时隐藏加载提示
         */
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // Intermediate progress values are ignored, so the indicator stays until exactly 100.
            if (newProgress == 100) {
                toolbarHelper.hideLoadingIndicator();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Same rule as onPageFinished, so a title arriving late for the first page cannot
            // overwrite pageTitle.
            if (ALiActivity.this.webView.canGoBack()) {
                toolbarHelper.setTitle(title);
            } else {
                toolbarHelper.setTitle(pageTitle);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //转交给百川 SDK 处理回调
        CallbackContext.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView history first; the activity closes only once no earlier
        // page is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        //页面退出时销毁百川 SDK
        AlibcTradeSDK.destory();
        super.onDestroy();
    }
}
