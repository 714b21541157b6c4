/*
 * Shows a lost-bike notice page in a WebView and lets the user share it or move on to a record
 * screen. onCreate reads a read-only flag and three serialized extras, wires the bottom buttons
 * only in read-write mode, then setupWebView configures the WebView and loads the report's share
 * URL. The share button runs WebViewJsUtils.injectMetaContent with the key "share"; getMeta,
 * exposed to page script as nativeObj, parses a JSON array for that key and hands it to share on
 * the UI thread. After a successful share, the platform's share URL is reported to the server with
 * the bike's ids.
 */
package com.elmetra.qws.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.net.RequestHeaders;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.model.ReportBikeLostModel;
import com.elmetra.qws.model.ShareModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.utils.ShareHelper;
import com.elmetra.qws.utils.DeviceUtils;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.WebViewJsUtils;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.submarine.R;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

public class FindCarRevelationActivity extends BaseFragmentActivity implements View.OnClickListener{
    private static final String TAG = "FindCarRevelationActivity";

    /**
     * Used both to start FindCarRecordActivity and to match its answer in onActivityResult.
     */
    public static final int REQUEST_CODE = 1;


    private HeaderBar titleBar = new HeaderBar();
    private WebView webView;

    private BikeInfoModel bikeInfo;
    private ReportBikeLostModel reportModel;

    private ShareHelper shareHelper = new ShareHelper();

    /** true 只读（专门用于提供给查看）  false 读写*/
    private boolean readOnly;
    /**
     * Passed to shareHelper.share together with the content to share.
     */
    private DevFeatureModel devFeature;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_car_revelation);
        // "type" defaults to false, so a missing extra means read-write mode; reportModel must be
        // present because setupWebView reads its share URL unconditionally.
        readOnly = getIntent().getBooleanExtra("type", false);
        bikeInfo = (BikeInfoModel) getIntent().getSerializableExtra("param");
        reportModel = (ReportBikeLostModel) getIntent().getSerializableExtra("param1");
        devFeature = (DevFeatureModel) getIntent().getSerializableExtra("param2");


        titleBar.bindActivityHeader(this);
        titleBar.setTitle("寻车启事");
        titleBar.setBackButton(this);

        webView = (WebView) findViewById(R.id.webView);

        // Read-only mode hides the whole bottom bar, so the buttons never get listeners.
        if(readOnly) {
            findViewById(R.id.layoutBottom).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnShare).setOnClickListener(this);
            findViewById(R.id.btnStart).setOnClickListener(this);
        }

        setupWebView();
    }

    /**
     * Shares the given content and reports the shared url to the server on success.
     * @param shareModel
     */

    private void share(final ShareModel shareModel) {
        // An empty share list returns early, so nothing is shared and nothing is reported to the
        // server.
        if(shareModel.size() <=0 ){
            return;
        }
        // The helper is initialised with this activity before every share.
        shareHelper.init(this);
        shareHelper.share(shareModel, devFeature, new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                // Runs only when the share succeeds; the URL reported is the one ShareHelper
                // builds for the platform actually chosen, and bikeInfo must be non-null here.
                HttpMethods.getInstance(context).shareBikeLost(bikeInfo.bike_id, bikeInfo.lost_id,
                        shareHelper.getShareUrl(shareModel, share_media),
                        new HttpListener() {
                            @Override
                            public void onPrepare() {

                            }

                            @Override
                            public void onResult(String json) {
                                ResultV2 result = new ResultV2(json);
                                // The reply is only checked through ResultV2; no other state in
                                // this screen changes.
                                result.checkSuccess(context);
                            }
                        });
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
            }
        });
    }

    @TargetApi(11)
    private void setupWebView() {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setUseWideViewPort(true);

        RequestHeaders requestHeaders = app.getRequestHeaders();
        // The user agent becomes the WebView default, then a fixed tag, then the app's own header
        // user agent, joined by semicolons.
        ws.setUserAgentString(String.format("%s;360qws;%s", ws.getUserAgentString(), requestHeaders.getUserAgent()));

        // Mixed-content mode is set only on devices whose API supports it.
        if (DeviceUtils.supportsMixedContentMode())
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Drops these three built-in script interfaces where the platform allows removal, leaving
        // nativeObj as the bridge this screen adds.
        if (DeviceUtils.supportsRemoveJavascriptInterface()) {
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        ViewUtils.disableZoomControls(webView);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The title bar's loading indicator follows the page lifecycle: shown on start,
                // hidden on finish.
                titleBar.showLoadingIndicator();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                titleBar.hideLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Handle the error
                view.loadData("", "text/html", "utf-8");
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                handler.cancel();// Reject pages with invalid SSL certificates
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs starting with "qwsapp" are only logged; both branches fall through to the
                // default WebViewClient handling.
                if (!TextUtils.isEmpty(url) && url.startsWith("qwsapp")) {
                    BoltLogger.debug(TAG, url);
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes long presses, so the WebView's default long-press
                // behaviour does not run.
                return true;
            }
        });

        // Registered before loadUrl, so script on the page can reach nativeObj from the first
        // load.
        webView.addJavascriptInterface(new NativeObj(), "nativeObj");
        webView.loadUrl(reportModel.getShareUrl());

        BoltLogger.debug(TAG, reportModel.getShareUrl());
        // Posting defers the resize until after layout, when getHeight is measured; the width
        // becomes height / 1.6, e.g. an 800px-tall view is made 500px wide.
        webView.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = webView.getLayoutParams();
                params.width = (int)(webView.getHeight() / 1.6);
                webView.setLayoutParams(params);
            }
        });
    }

    class NativeObj {
        @JavascriptInterface
        public void getMeta(String key, String value) {
            BoltLogger.error("getMeta", key + " " + value);

            // share
            if ("share".equals(key)) {
                // Only a value starting with "[" is parsed as a JSON array of ShareDetail;
                // anything else for "share" is logged as an error.
                if ( !TextUtils.isEmpty(value) && value.startsWith("[")){
                    List<ShareModel.ShareDetail> details = JsonUtils.parseJsonArray(value, ShareModel.ShareDetail.class);
                    final ShareModel shareModel = new ShareModel();
                    // A null parse result leaves the share array null instead of empty.
                    shareModel.share = details == null ? null : details.toArray(new ShareModel.ShareDetail[0]);
                    Log.d("aaa", "shareModel:"+shareModel);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            share(shareModel);
                        }
                    });
                } else {
                    BoltLogger.error("share content error",key + " " + value);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnStart:
                final Intent intent = new Intent(context, FindCarRecordActivity.class);
                intent.putExtra("param", bikeInfo);
                intent.putExtra("type", true);
                startActivityForResult(intent, REQUEST_CODE);

                // The OK result is set as soon as the record screen is started, so the caller gets
                // RESULT_OK whenever this screen finishes afterwards.
                setResult(RESULT_OK);
                break;
            case R.id.btnShare:
                // The share button does not share directly; it asks the page for its "share" meta,
                // and the sharing itself starts from getMeta.
                WebViewJsUtils.injectMetaContent(webView, "share");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK answer to REQUEST_CODE closes this screen; a cancelled record screen returns
        // the user here.
        if(resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            finish();
        }
    }
}
