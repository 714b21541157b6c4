/*
 * Shows one web page in a WebView, chosen in onCreateView from the hosting activity's intent
 * extras. The "type" extra picks a bundled asset page, a fixed help page, a battery statistics
 * URL, an HTML message built from a template, or a caller-supplied URL. For logged-in users on
 * matching http URLs, a key, the user id and the app version are added as query parameters or
 * placeholder substitutions, and then configureWebView loads the result. The page talks back in
 * two ways: through qwsapp: links caught in shouldOverrideUrlLoading, and through the NativeObj
 * JavaScript bridge, whose token methods answer only when the caller passes the key held in
 * nativeToken. Flags such as exitCallbackFunction, canClose, loadFailed and backButtonShown are
 * set by the bridge or the WebView clients and read by back handling and title updates.
 * File-chooser and payment results come back through onActivityResult.
 */
package com.elmetra.qws.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocationClient;
import com.elmetra.qws.activity.MainActivity;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.MessageModel;
import com.elmetra.qws.model.ShareModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.net.RequestHeaders;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DeviceUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.IoUtils;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ShareHelper;
import com.elmetra.qws.utils.UrlBuilder;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.utils.WebViewJsUtils;
import com.elmetra.submarine.R;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.util.List;

public class WebFragment extends BaseFragment {
    /**
     * Page type constants, compared against the intent's "type" extra in onCreateView; a missing
     * extra gives -1, which falls into the generic URL branch.
     */
    public static final int TYPE_BUY_INSURE = 2;
    public static final int TYPE_USER_USE_AGREEMENT = 3;
    public static final int TYPE_CASUALTY_INSURANCE = 4;
    public static final int TYPE_COMPREHENSIVE_INSURANCE = 5;
    public static final int TYPE_PINGAN_INSURANCE = 6;
    public static final int TYPE_THIRD_PARTY_INSURANCE = 7;
    public static final int TYPE_HELP_CENTER = 8;
    public static final int TYPE_BIKE_BATTERY = 9;
    public static final int TYPE_USER_AGREEMENT = 10;
    public static final int TYPE_WARNING_MESSAGE = 11;
    /**
     * Name under which NativeObj is exposed to page JavaScript, so pages call
     * nativeObj.method(...).
     */
    public static final String NATIVE_OBJ_NAME = "nativeObj";
    /**
     * Intent extra; when true, a qwsapp close link sets RESULT_OK on the activity before finishing
     * it.
     */
    public static final String PARAM_CLOSE_AND_AGREE = "param_close_and_agree";
    private static final String TAG = "WebFragment";
    /**
     * Request code passed to the payment screen; any result with this code finishes the activity
     * with RESULT_OK.
     */
    private static final int REQUEST_PAY = 1;// 购保结果
    /**
     * Request code for the image chooser; onActivityResult uses it to route results to the pending
     * WebView file callback.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 10000;
    private HeaderBar titleBar = new HeaderBar();
    private WebView webView;
    private TextView notFoundView;
    private View coverView;
    private ProgressDialog progressDialog;
    private Toast hintToast;
    /**
     * JavaScript function name registered by the page through getExitMsgCallback; while non-empty,
     * back and close call this function instead of navigating or finishing.
     */
    private String exitCallbackFunction = null;
    /**
     * Built in onCreateView. For TYPE_WARNING_MESSAGE it holds filled HTML markup rather than a
     * URL and is loaded with loadData.
     */
    private String url;
    private int pageType;
    private boolean closeAndAgree;
    /**
     * Callback used by the older openFileChooser entry points; it is answered with a single Uri
     * and then cleared.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Callback from onShowFileChooser; it takes an array of Uris and is answered and cleared in
     * handleFileChooserResult.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private AMapLocationClient locationClient = null;
    private ShareHelper shareHelper = new ShareHelper();
    private MessageModel message;
    /**
     * When false, the loaded page's own title replaces the header title (see onReceivedTitle and
     * onPageFinished); when true, the title set in onCreateView is kept.
     */
    private boolean webTitleEnabled = true;
    /**
     * Set by the page through qwsWebViewCanClose; when false, close links, the Close button and
     * back navigation do not leave the page.
     */
    private boolean canClose = true;
    /**
     * Set once a qwsapp link with an unrecognised host is handed to another activity; after that,
     * an "action_close_web" broadcast finishes this activity.
     */
    private boolean openedExternal = false;
    /**
     * Read from intent extras only for the battery page, defaulting to -1 when absent.
     */
    private int bikeId, devId;
    private UrlBuilder qwsKeyProvider;
    /**
     * Key derived from url before query parameters are added. It is appended to the page URL as
     * qwskey, and NativeObj compares incoming keys against it.
     */
    private String nativeToken;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it only receives events
     * while the view exists.
     */
    private LocalBroadcast.OnEvent localEventListener = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            // Events can arrive while the fragment is detached; in that case activity calls are
            // skipped.
            if (!isAdded()) return;
            if ("action_buy_insure".equals(action)) {
                if (!activity.isFinishing()) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            } else if ("action_buy_insure2".equals(action)) {
                // Unlike "action_buy_insure", this only marks the result and leaves the page open.
                activity.setResult(Activity.RESULT_OK);
            } else if ("action_close_web".equals(action)) {
                if (openedExternal) {
                    activity.finish();
                }
            }
        }

        @Override
        public String[] registerActions() {
            return new String[]{
                    "action_buy_insure",
                    "action_buy_insure2",
                    "action_close_web"
            };
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so layout params come from the fragment container when the
        // view is attached.
        View view = inflater.inflate(R.layout.fragment_web, null);
        shareHelper.init(activity);
        titleBar.bindFragmentHeaderNoPadding(this, view);
        if (activity instanceof OptionActivity) {
            ((OptionActivity) activity).setLayoutBackground(titleBar.getStyle());
        }
        webView = (WebView) view.findViewById(R.id.webView);
        notFoundView = (TextView) view.findViewById(R.id.tvNotFound);
        coverView = view.findViewById(R.id.layoutCover);
        LocalBroadcast.getInstance().register(localEventListener);

        Intent intent = activity.getIntent();
        // Lets the caller preset RESULT_OK, so backing out still reports success.
        if (intent.getBooleanExtra("param_result_ok", false)) {
            activity.setResult(Activity.RESULT_OK);
        }
        pageType = intent.getIntExtra("type", -1);
        closeAndAgree = intent.getBooleanExtra(PARAM_CLOSE_AND_AGREE, false);
        message = (MessageModel) intent.getSerializableExtra("param_msg");
        // This branch assigns no url, so the page loads whatever setUrl stored before the view was
        // created.
        if (TYPE_BUY_INSURE == pageType) {
            UserInfoModel user = app.getUserInfo();
            // When the user's insurance payment feature is disabled, a toast explains why and a
            // cover view is shown over the page.
            if (!user.funcEnable("insurance_pay")) {
                AppUtil.makeGeneralToast(activity, user.getFuncDisabledInfo());
                view.findViewById(R.id.viewCover).setVisibility(View.VISIBLE);
            }
            // The insurance target id is kept on the application object, outside this fragment.
            app.paramId = activity.getIntent().getIntExtra("param_id", -1);
            titleBar.setTitle("购买保险");
            titleBar.setLeftIcon(R.drawable.ic_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        } else if (TYPE_USER_USE_AGREEMENT == pageType) {
            titleBar.setTitle("用户使用协议");
            titleBar.setBackButton(activity);
            url = "file:///android_asset/regist_agreement.html";
        } else if (TYPE_USER_AGREEMENT == pageType) {
            titleBar.setTitle("用户协议");
            titleBar.setBackButton(activity);
            url = "file:///android_asset/regist_agreement.html";
        } else if (TYPE_CASUALTY_INSURANCE == pageType) {
            titleBar.setTitle("全年意外险");
            titleBar.setBackButton(activity);
            url = "file:///android_asset/insurance_casualty.html";
        } else if (TYPE_COMPREHENSIVE_INSURANCE == pageType) {
            // 全年综合意外险
            titleBar.setTitle("全年综合意外险");
            titleBar.setBackButton(activity);
            url = "file:///android_asset/insurance_comprehensive.html";
        } else if (TYPE_PINGAN_INSURANCE == pageType) {
            // 平安保险
            titleBar.setTitle("平安保险");
            titleBar.setBackButton(activity);
            url = "file:///android_asset/insurance_pingan.html";
        } else if (TYPE_THIRD_PARTY_INSURANCE == pageType) {
            // 第三方险
            titleBar.setTitle("全年第三方责任险");
            titleBar.setBackButton(activity);
            url = "file:///android_asset/insurance_third.html";
        } else if (TYPE_HELP_CENTER == pageType) {
            // 普通网页
            titleBar.setTitle("帮助中心");
            titleBar.setBackButton(activity);
            url = "https://m.vendor.example/service";
        } else if (TYPE_BIKE_BATTERY == pageType) {
            // 电量统计
            webTitleEnabled = false;
            String title = intent.getStringExtra("param_title");
            titleBar.setTitle(title);
            titleBar.setBackButton(activity);
            bikeId = intent.getIntExtra("param_bike_id", -1);
            devId = intent.getIntExtra("param_dev_id", -1);
            BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
            // Ownership flag sent to the page: "1" only when the bike is stored locally and the
            // user is its master.
            String master = (bike != null && bike.isMaster()) ? "1" : "0";
            // Id 0 loads the bare battery page. Any other id, including -1 from a missing extra,
            // gets parameters; for example bikeId 12, master, devId 34 gives
            // "?bikeid=12&ismaster=1&devid=34", plus model_id when the bike has a model.
            if (bikeId == 0) {
                url = AppConfig.getInstance().getWebUrl("battdetail");
            } else {
                StringBuffer sb = new StringBuffer(AppConfig.getInstance().getWebUrl("battdetail"));
                sb.append("?bikeid=").append(bikeId)
                        .append("&ismaster=").append(master)
                        .append("&devid=").append(devId);
                if (bike != null && bike.model != null) {
                    sb.append("&model_id=").append(bike.model.model_id);
                }
                url = sb.toString();
            }
        } else if (TYPE_WARNING_MESSAGE == pageType) {
            // The asset template's {title} and {desc} placeholders are replaced with HTML-escaped
            // message text, so markup in the message shows as text. If reading fails, url keeps
            // its earlier value.
            MessageModel warn = (MessageModel) activity.getIntent().getSerializableExtra("param_warn");
            titleBar.setTitle(warn.mctitle);
            titleBar.setBackButton(activity);
            try {
                url = IoUtils.readText(activity.getAssets().open("msg_template.html"));
                url = url.replace("{title}", TextUtils.htmlEncode(warn.mctitle));
                url = url.replace("{desc}", TextUtils.htmlEncode(warn.mcdesc));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            webTitleEnabled = false;
            String title = intent.getStringExtra("param_title");
            url = intent.getStringExtra("param_url");
            // A value that does not start with http is treated as a key and resolved through
            // AppConfig.getWebUrl.
            if (url != null && !url.startsWith("http")) {
                url = AppConfig.getInstance().getWebUrl(url);
            }
            if (TextUtils.isEmpty(title)) {
                titleBar.setTitle("网页");
            } else {
                titleBar.setTitle(title);
            }
            // Hides the header when the URL carries fullscreen=1.
            configureTitleBar(url);
        }

        qwsKeyProvider = new UrlBuilder();
        // The key is computed from url before parameters are added below, so it matches the bare
        // page address.
        nativeToken = qwsKeyProvider.buildEncryptedUrl(activity, url);
        // Parameters are added only to http(s) URLs, only when the channel is unset or the host
        // contains one of the listed domains, and only when logged in; the warning page is
        // excluded because its url is HTML markup.
        if (TYPE_WARNING_MESSAGE != pageType && url != null &&
                url.startsWith("http") && (AppConfig.getInstance().isChannelUnset() ||
                url.contains("brand-cn.example") || url.contains("brand.example") || url.contains("vendor.example"))
                && HttpMethods.getInstance(activity).isLoggedIn()) {
            if (!url.contains("{qwskey}")) {
                if (url.contains("?")) {
                    url = String.format("%s&qwskey=%s", url, nativeToken);
                } else {
                    url = String.format("%s?qwskey=%s", url, nativeToken);
                }
            } else {
                url = url.replace("{qwskey}", nativeToken);
            }
            String userId = String.valueOf(UserInfoStorage.getInstance().getUserInfo().getUser_info().getUser_id());
            if (!url.contains("{userid}")) {
                if (url.contains("?")) {
                    url = String.format("%s&userid=%s", url, userId);
                } else {
                    url = String.format("%s?userid=%s", url, userId);
                }
            } else {
                url = url.replace("{userid}", userId);
            }
            String appVersion = AppUtil.getVersionName(activity);
            if (!url.contains("{appversion}")) {
                if (url.contains("?")) {
                    url = String.format("%s&appversion=%s", url, appVersion);
                } else {
                    url = String.format("%s?appversion=%s", url, appVersion);
                }
            } else {
                url = url.replace("{appversion}", appVersion);
            }
            // The session token is inserted only where the page asks for it with a placeholder; it
            // is never appended.
            if (url.contains("{token}")) {
                url = url.replace("{token}", HttpMethods.getInstance(activity).getToken());
            }
        }
        // Must run after url is final, because configureWebView ends by loading it.
        configureWebView();
        return view;
    }

    /**
     * Called from the generic branch of onCreateView and again on every onPageFinished, so the
     * header follows the fullscreen flag of whichever page is current.
     */
    private void configureTitleBar(String url) {
        if (isFullscreen(Uri.parse(url))) {
            titleBar.hideHeaderContent();
        } else {
            titleBar.showHeaderContent();
            titleBar.setBackButton(activity);
        }
    }

    /**
     * getQueryParameter throws on opaque URIs such as "tel:123"; this catch turns that into
     * not-fullscreen.
     */
    private boolean isFullscreen(Uri uri) {
        try {
            return "1".equals(uri.getQueryParameter("fullscreen"));
        } catch (Exception e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        RequestHeaders requestHeaders = app.getRequestHeaders();
        // Keeps the platform user agent and appends an app marker plus the app's request user
        // agent, so servers can recognise requests from inside the app.
        settings.setUserAgentString(String.format("%s;360qws;%s", settings.getUserAgentString(), requestHeaders.getUserAgent()));

        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        if (DeviceUtils.hasJellyBean()) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Started for WebView location assistance and stopped and destroyed in onDestroyView.
        locationClient = new AMapLocationClient(activity.getApplication());
        locationClient.startAssistantLocation();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);

        // Remote debugging and third-party cookies are enabled only when the channel is unset and
        // the device is an emulator.
        if (AppConfig.getInstance().isChannelUnset() && DeviceUtils.isEmulator()) {
            WebView.setWebContentsDebuggingEnabled(true);
            if (DeviceUtils.supportsMixedContentMode()) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }
        ViewUtils.disableZoomControls(webView);
        // Removes the JavaScript interfaces with these names, which some older platform versions
        // attach to every WebView by default.
        if (DeviceUtils.supportsRemoveJavascriptInterface()) {
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        if (DeviceUtils.supportsMixedContentMode()) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Page titles update the header only in page-title mode and only while the current
                // load has not failed, so an error page's title does not replace the header.
                if (!webTitleEnabled && !loadFailed) {
                    titleBar.setTitle(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading indicator shown in onPageStarted is hidden once progress reaches
                // 100.
                if (newProgress == 100) {
                    titleBar.hideLoadingIndicator();
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin is granted geolocation without prompting, and the grant is retained
                // for later requests.
                callback.invoke(origin, true, true);// 允许启用定位功能
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // These overloads are not overrides; older WebView versions look them up by name. Each
            // one stores the single-Uri callback and opens the same image chooser.
            public void openFileChooser( ValueCallback<Uri> valueCallback) {
                fileCallback = valueCallback;
                openImageChooser();
            }

            public void openFileChooser( ValueCallback valueCallback, String acceptType ) {
                fileCallback = valueCallback;
                openImageChooser();
            }

            public void openFileChooser( ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                fileCallback = valueCallback;
                openImageChooser();
            }

            // Returning true tells the WebView that filePathCallback will be answered, which
            // happens in handleFileChooserResult.
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                WebFragment.this.filePathCallback = filePathCallback;
                openImageChooser();
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                titleBar.showLoadingIndicator();
                notFoundView.setVisibility(View.GONE);
                // Resets the failure flag so a new load can update the title again after an
                // earlier error.
                loadFailed = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                configureTitleBar(url);
                if (!webTitleEnabled && !loadFailed) {
                    titleBar.setTitle(view.getTitle());
                }

                // A Close text button appears while the WebView has history and is removed when
                // history is empty; backButtonShown keeps setLeftText from running on every page
                // finish.
                if (webView.canGoBack()) {
                    if (!backButtonShown) {
                        backButtonShown = true;
                        titleBar.setLeftText("关闭", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goBackOrFinish();
                            }
                        });
                    }
                } else {
                    if (backButtonShown) {
                        backButtonShown = false;
                        titleBar.setLeftText(null, null);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Shows the not-found view and blocks title updates until the next onPageStarted.
                notFoundView.setVisibility(View.VISIBLE);
                loadFailed = true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Either dialog button cancels the handler, so a page with a certificate error is
                // not loaded whichever button is pressed.
                CustomDialog.Builder b = new CustomDialog.Builder(activity);
                b.setMessage((CharSequence) "您的连接不是私密连接");
                b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.cancel();
                    }
                });
                b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.cancel();
                    }
                });
                b.create().show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("qwsapp")) {
                        BoltLogger.debug(TAG, url);
                        Uri uri = Uri.parse(url);
                        String host = uri.getHost();
                        if ("tel".equals(host)) {
                            String phone = uri.getQueryParameter("pn");
                            AppUtil.dialPhone(activity, phone);
                        } else if ("share".equals(host)) {
                            // Runs script that reads the page's "share" meta content; the page
                            // then reports it back through NativeObj.getMeta, which starts
                            // sharing.
                            WebViewJsUtils.injectMetaContent(view, "share");
                        } else if ("close".equals(host)) {
                            String gotoPage = uri.getQueryParameter("goto");
                            if (!TextUtils.isEmpty(gotoPage)) {
                                String devId = uri.getQueryParameter("devid");
                                handleGotoPage(devId, gotoPage);
                            }
                            // Result and finish are separate steps: closeAndAgree marks success
                            // even when canClose keeps the page open.
                            if (closeAndAgree) {
                                activity.setResult(Activity.RESULT_OK);
                            }
                            if (canClose) {
                                activity.finish();
                            }
                        } else if ("goto".equals(host)) {
                            String path = uri.getQueryParameter("page");
                            String devId = uri.getQueryParameter("devid");
                            handleGotoPage(devId, path);
                        } else {
                            // Any other qwsapp host is sent to whatever activity handles that URI.
                            Intent intent = new Intent();
                            intent.setData(uri);
                            startActivity(intent);
                            openedExternal = true;
                        }
                        String close = uri.getQueryParameter("close");
                        if ("1".equals(close) && !activity.isFinishing()) {
                            activity.finish();
                        }
                        return true;
                    } else if (url.startsWith("tel")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("alipays:") || url.startsWith("alipay")
                            || url.startsWith("weixin:") || url.startsWith("weixin")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }
                return false;
            }
        });
        // Consuming every long click suppresses the WebView's default long-press behaviour, such
        // as text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.addJavascriptInterface(new NativeObj(), NATIVE_OBJ_NAME);
        // The warning page is raw HTML, so it goes through loadData instead of loadUrl.
        if (TYPE_WARNING_MESSAGE == pageType) {
            webView.loadData(url, "text/html; charset=UTF-8", null);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Does nothing unless devId passes BikeInfoModel.isBikeid, so parseInt only sees ids accepted
     * by that check. For "mybikes_add" with a pending insurance prompt, it finishes with RESULT_OK
     * instead of opening MainActivity.
     */
    private void handleGotoPage(String devId, String gotoPage) {
        if (BikeInfoModel.isBikeid(devId)) {
            if ("mybikes_add".equals(gotoPage)) {
                if (app.insurancePrompt == null) {
                    MainActivity.start(activity, 1, gotoPage, Integer.parseInt(devId));
                } else {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            } else {
                MainActivity.start(activity, 1, gotoPage, Integer.parseInt(devId));
            }
        }
    }

    /**
     * Only takes effect for page types whose branch in onCreateView does not assign url, and only
     * when called before the view is created.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Tracks whether the Close text is in the header, so onPageFinished changes it only on a
     * transition.
     */
    private boolean backButtonShown = false;
    /**
     * Set in onReceivedError and cleared in onPageStarted; it suppresses title updates from a
     * failed page.
     */
    private boolean loadFailed = false;

    /**
     * Reports only when the share model has a detail for the chosen platform; the response is
     * ignored.
     */
    private void reportShareResult(SHARE_MEDIA share_media, ShareModel shareModel, boolean succeeded) {
        ShareModel.ShareDetail detail = shareHelper.getShareDetail(shareModel, share_media);
        if (detail != null) {
            HttpMethods.getInstance(activity).reportShareResult(detail.getEventid(),
                    detail.shareto, succeeded, new HttpListener() {
                        @Override
                        public void onPrepare() {

                        }

                        @Override
                        public void onResult(String result) {

                        }
                    });
        }
    }

    /**
     * Only success and error are reported to the server; cancel and start are ignored.
     */
    public void share(final ShareModel shareModel) {
        shareHelper.share(shareModel, null, new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA share_media) {
                reportShareResult(share_media, shareModel, true);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                reportShareResult(share_media, shareModel, false);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {

            }

            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }
        });
    }

    @Override
    public boolean shouldBlockBack() {
        if (!TextUtils.isEmpty(exitCallbackFunction)) {
            webView.loadUrl(String.format("javascript:%s()", exitCallbackFunction));
            return true;
        } else {
            if (webView.canGoBack()) {
                if (canClose) {
                    webView.goBack();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Invoked by the Close text button: it calls the page's exit callback if one is registered,
     * otherwise it finishes the activity when canClose allows.
     */
    public void goBackOrFinish() {
        if (!TextUtils.isEmpty(exitCallbackFunction)) {
            webView.loadUrl(String.format("javascript:%s()", exitCallbackFunction));
        } else {
            if (canClose) {
                activity.finish();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses any dialog still shown through the bridge before its window goes away.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Child views are removed before destroy, and the WebView is not used after this point.
        webView.removeAllViews();
        webView.destroy();
        if (locationClient != null) {
            locationClient.stopAssistantLocation();
            locationClient.onDestroy();
        }
        LocalBroadcast.getInstance().unregister(localEventListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (FILE_CHOOSER_REQUEST_CODE == requestCode) {
            if (fileCallback == null && filePathCallback == null) return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            if (filePathCallback != null) {
                handleFileChooserResult(requestCode, resultCode, intent);
            } else if (fileCallback != null) {
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            }
        } else {
            shareHelper.onActivityResult(requestCode, resultCode, intent);
            if (REQUEST_PAY == requestCode && !activity.isFinishing()) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    /**
     * Uses the fragment's startActivityForResult, so the result returns to this fragment's
     * onActivityResult. Only image types are offered.
     */
    private void openImageChooser() {
        // 使用Intent.ACTION_GET_CONTENT这个Action
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "选择图片"), FILE_CHOOSER_REQUEST_CODE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null)
            return;

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String singleDataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                if (singleDataString != null) {
                    results = new Uri[]{Uri.parse(singleDataString)};
                }
            }
        }
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override
    public String getTitle() {
        return "WebFragment";
    }

    /**
     * Bridge methods are called from the WebView's JavaScript thread, which is why the methods
     * that touch views or load script post that work through runOnUiThread.
     */
    class NativeObj {

        @JavascriptInterface
        public String getToken(String qwsKey) {
            if (qwsKey != null && qwsKey.equals(nativeToken)) {
                return HttpMethods.getInstance(activity).getToken();
            } else {
                return "";
            }
        }

        @JavascriptInterface
        public void getNewTokenCallbackProperty(String qwsKey, final String getTokenCallbackName, final String cbProperty) {
            if (qwsKey != null && qwsKey.equals(nativeToken)) {
                HttpMethods.getInstance(activity).getUserInfo(new HttpListener() {
                    @Override
                    public void onPrepare() {

                    }

                    @Override
                    public void onResult(String result) {
                        ResultV2 resultV2 = new ResultV2(result);
                        final String text;
                        if (resultV2.isSuccess(activity)) {
                            String token = HttpMethods.getInstance(activity).getToken();
                            text = String.format("javascript:%s(%d,'%s','%s')", getTokenCallbackName, resultV2.getCodeAsInt(), token, cbProperty);
                        } else {
                            text = String.format("javascript:%s(%d,'','%s')", getTokenCallbackName, resultV2.getCodeAsInt(), cbProperty);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(text);
                            }
                        });
                    }
                });
            } else {
                final String text = String.format("javascript:%s(%d,'','%s')", getTokenCallbackName, 1, cbProperty);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(text);
                    }
                });
            }
        }

        @JavascriptInterface
        public String getMsgid() {
            return message != null ? message.msgid : "";
        }

        @JavascriptInterface
        public void getExitMsgCallback(String callback) {
            exitCallbackFunction = callback;
        }

        @JavascriptInterface
        public void getMeta(String name, String content) {
            BoltLogger.error("getMeta", String.format("%s %s", name, content));
            if ("share".equals(name)) {
                if (content != null && content.startsWith("[")) {
                    List<ShareModel.ShareDetail> list = JsonUtils.parseJsonArray(content, ShareModel.ShareDetail.class);
                    final ShareModel shareModel = new ShareModel();
                    shareModel.share = list == null ? null : list.toArray(new ShareModel.ShareDetail[0]);
                    // runOnUiThread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            share(shareModel);
                        }
                    });
                } else {
                    BoltLogger.error(TAG, "share content error");
                }
            }
        }

        @JavascriptInterface
        public void qwsShowHudHintCanOperate(String hint) {
            qwsShowHudHintCanOperate(hint, "YES");
        }

        @JavascriptInterface
        public void qwsShowHudHintCanOperate(String hint, String couldClick) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(activity, null, "请稍候...");
            }
            progressDialog.setTitle(null);
            progressDialog.setMessage(hint);
            progressDialog.setCanceledOnTouchOutside(couldClick == null || "YES".equals(couldClick.toUpperCase()));
            progressDialog.show();
        }

        @JavascriptInterface
        public void qwsHideHud() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @JavascriptInterface
        public void qwsShowHint(String hint) {
            if (hintToast != null) {
                hintToast.cancel();
            }
            hintToast = AppUtil.makeGeneralToast(activity, hint);
            hintToast.show();
        }

        @JavascriptInterface
        public void qwsHideHint() {
            if (hintToast != null) {
                hintToast.cancel();
            }
        }

        /**
         * Sets the navigation bar title.
         *
         * @param title title
         */
        @JavascriptInterface
        public void setNavigationBarTitle(final String title) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleBar.setTitle(title);
                }
            });
        }

        @JavascriptInterface
        public void setNavigationBarColor(String color) {
            final int parsedColor;
            try {
                parsedColor = Color.parseColor(color);
            } catch (RuntimeException e) { // unknown name or bad hex; an empty string throws StringIndexOutOfBoundsException
                BoltLogger.error(TAG, "invalid color");
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleBar.setHeaderBackgroundColor(parsedColor);
                    if (activity instanceof OptionActivity) {
                        ((OptionActivity) activity).setLayoutBackground(parsedColor);
                    }
                }
            });
        }

        @JavascriptInterface
        public void payPingAnInsurance(String content) {
            // 支付保险
            OptionActivity.startPayFromJson(WebFragment.this, content, REQUEST_PAY);
        }

        @JavascriptInterface
        public void qwsWebViewCanClose(String flag) {
            // Only the exact string "NO" disables closing; any other value, including null,
            // enables it.
            canClose = !"NO".equals(flag);
        }

        @JavascriptInterface
        public void qwsWebViewCanOperate(String flag) {
            // Only the exact string "NO" makes the cover view non-clickable; any other value makes
            // it clickable.
            final boolean canClick = !"NO".equals(flag);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    coverView.setClickable(canClick);
                }
            });
        }

        @JavascriptInterface
        public void occupyToken() {
            LoginManager.showKickNotice(activity, "");
        }
    }
}
