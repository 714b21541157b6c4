/*
 * Runs one OkHttp request on an AsyncTask, turns every outcome into a JSON string, and hands it to
 * the listeners on the UI thread. On execute, onPreExecute calls onPrepare on each listener.
 * doRequest then asks the provider for a request if one is set, adds the app's headers, builds the
 * shared client on first use, and runs the call synchronously, returning either the body or an
 * error JSON. In onPostExecute, handleResponse parses the JSON with Result2 or ResultV2 depending
 * on the protocol type that setRequest derived from the URL. Code "64" shows the kick notice. Code
 * "06" parks the task in the static pendingRequests queue and starts at most one re-login, after
 * which every parked task is retried with the new token. The client, the executor, the queue and
 * forceLogout are static and shared by all tasks.
 */
package com.elmetra.qws.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.Result2;
import com.elmetra.qws.api.ResultException;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.params.user.LoginParams;
import com.elmetra.qws.params.user.PartnerParams;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DeviceUtils;
import com.elmetra.qws.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask {

    /**
     * This value in milliseconds is applied to connect, write and read on the shared client. A
     * per-task timeout equal to it reuses the shared client unchanged.
     */
    public static final int DEFAULT_TIMEOUT = 20 * 1000;
    public static final int TYPE_SIMPLE = 1;//普通协议
    public static final int TYPE_EXTENDED = 2; //扩展协议

    /**
     * Once this is set, every later response of any task goes to the kick notice and none of them
     * reaches its listeners. No code here clears it.
     */
    public static boolean forceLogout;
    /**
     * token过期时，将后续的请求放入队列，挂起，等待重新登录后重试
     */
    private static Queue<HttpTask> pendingRequests = new LinkedList<HttpTask>();

    private static final String TAG = "HttpAsyncTask";

    /**
     * The client is created once by initClient and then shared by every task. Its cookie store
     * lives only in memory.
     */
    private static OkHttpClient client = null;
    /**
     * The executor is only built on Honeycomb or later. On older devices it stays null, and
     * execute uses AsyncTask.execute instead.
     */
    private static Executor parallelExecutor = null;

    private RequestTask task;
    private RequestProvider provider;
    /**
     * A value of zero or less means the shared client's DEFAULT_TIMEOUT is used.
     */
    private int timeout = 0;
    private ArrayList<HttpListener> listeners;
    private Request request;
    private Context context;
    private Call call;
    private Object tag;
    /**
     * This is set just before listeners receive a result or an error. It stays false while the
     * task is parked waiting for a re-login, and also when the kick notice swallows the response.
     */
    private boolean delivered = false;
    /**
     * setRequest overwrites this value. A task given only a provider keeps the extended protocol
     * even if the provided URL is on another host.
     */
    private int protocolType = TYPE_EXTENDED; //默认扩展协议

    public boolean isDelivered() {
        return delivered;
    }

    /**
     * Finished once the listeners got the answer or the call was cancelled; a request waiting for
     * a new login is still running.
     */
    public boolean isFinished() {
        return delivered || (call != null && call.isCanceled());
    }

    public boolean isRunning() {
        return !isFinished();
    }

    /**
     * Debug builds pass no certificates, so they trust only the system CAs. Other builds
     * additionally trust the certificates in the fullchain.pem asset. Cookies are kept per host.
     * An IOException from opening the asset reaches doRequest and becomes an error JSON there.
     */
    private static void initClient(Context context) throws IOException {
        if (null == client) {
            SSLSocketFactory ssl = DeviceUtils.isDebugBuild()
                    ? SslSocketFactories.createFactory(new InputStream[0])
                    : SslSocketFactories.createFactory(context.getAssets().open("fullchain.pem"));

            final Map<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .hostnameVerifier(OkHostnameVerifier.INSTANCE)
                    .sslSocketFactory(ssl)
                    .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            // This replaces rather than merges, so a response that sets one cookie
                            // drops any other cookies stored earlier for the same host.
                            cookieStore.put(url.host(), cookies);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            List<Cookie> cookies = cookieStore.get(url.host());
                            // OkHttp expects a non-null list, so a host with no stored cookies
                            // gets an empty one.
                            return cookies != null ? cookies : new ArrayList<Cookie>();
                        }
                    });

            client = builder.build();
        }
    }

    static {
        if (DeviceUtils.isHoneycombOrLater()) {
            // The pool's core size is processors + 1 and its maximum is 2 × processors + 1, with a
            // 3 s keep-alive and a 128-slot queue. On 4 cores that gives a core of 5 and a maximum
            // of 9. Threads above the core are only started once the queue is full, and work
            // beyond the maximum plus 128 queued tasks is rejected.
            int processors = Runtime.getRuntime().availableProcessors();
            parallelExecutor = new ThreadPoolExecutor(processors + 1, processors * 2 + 1,
                    3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128));
        }
    }

    public HttpTask(Context context) {
        this.context = context;
        task = new RequestTask();
    }

    public HttpTask setRequest(Request request) {
        this.request = request;
        // The request must not be null. The extended protocol is chosen only when the full URL
        // string starts with the configured host.
        String url = request.url().url().toString();
        //url以配置的主机名开头时使用扩展协议，否则使用普通协议
        if (url != null && url.startsWith(AppConfig.getInstance().getHost())) {
            protocolType = TYPE_EXTENDED;
        } else {
            protocolType = TYPE_SIMPLE;
        }
        return this;
    }

    /**
     * 设置provider后，每次执行时由provider生成Request
     */
    public HttpTask setRequestProvider(RequestProvider provider) {
        this.provider = provider;
        return this;
    }


    public HttpTask addListener(HttpListener listener) {
        if (null == listeners) {
            listeners = new ArrayList<HttpListener>();
        }
        if (null != listener) {
            listeners.add(listener);
        }
        return this;
    }

    public HttpTask setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * This does nothing for a null task or for a task that has no call yet. Cancelling a running
     * call makes call.execute throw an IOException, so the listeners still receive the 100001
     * error JSON.
     */
    public static void cancel(HttpTask task) {
        if (null != task && null != task.call && !task.call.isCanceled()) {
            task.call.cancel();
        }
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * An AsyncTask can run only once. A second execute on the same RequestTask throws, which is
     * why restart creates a fresh one.
     */
    public HttpTask execute() {
        if (DeviceUtils.isHoneycombOrLater()) {
            task.executeOnExecutor(parallelExecutor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
        return this;
    }

    /**
     * A new RequestTask is needed for each retry, because the previous one has already run.
     */
    private void restart() {
        task = new RequestTask();
        execute();
    }

    class RequestTask extends AsyncTask {

        /**
         * This starts at -1 on each attempt, so failures that occur before any response is
         * received report -1 as their status.
         */
        private int lastStatusCode = -1;

        @Override
        protected Object doInBackground(Object[] params) {
            return doRequest((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dispatchPrepare();
        }

        protected String doRequest(Void... params) {
            String json;
            try {
                // The provider is called again on every run, including runs started by restart,
                // and the request it returns replaces the current one.
                if (null != provider) {
                    HttpTask.this.request = provider.provide();
                }
                BoltLogger.debug(TAG, "http请求：url：" + request.url().toString());
                // The application context must be a BoltApplication. A ClassCastException here
                // falls into the generic catch and becomes an error JSON.
                BoltApplication app = (BoltApplication) context.getApplicationContext();
                // Headers are added to a copy built from the current request, and that copy
                // replaces the field so that cancel and retries see the sent request.
                HttpTask.this.request = app.getRequestHeaders().applyHeaders(request.newBuilder()).build();
                initClient(context);
                OkHttpClient temp = client;
                // This derives a separate client with a custom timeout for all three phases;
                // setTimeout(5000) gives 5 s for each.
                if (timeout > 0 && timeout != DEFAULT_TIMEOUT) {
                    temp = client.newBuilder()
                            .readTimeout(timeout, TimeUnit.MILLISECONDS)
                            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                            .build();
                }

                // The call is stored so that cancel() and isFinished() can reach it from other
                // threads.
                call = temp.newCall(request);
                Response response = call.execute();
                lastStatusCode = response.code();
                // Any status other than 200, including other 2xx codes, is turned into the 100001
                // error JSON carrying that status.
                if (lastStatusCode != 200) {
                    // The body is never read on this path, so the response is closed explicitly to
                    // release the connection.
                    response.close();
                    BoltLogger.error(TAG, String.format("http error code %s", lastStatusCode));
                    if (protocolType == TYPE_SIMPLE) {
                        json = Result2.toErrorJson("100001", lastStatusCode);
                    } else {
                        json = ResultV2.toErrorJson("100001", lastStatusCode);
                    }
                } else {
                    String ecoding = response.headers().get("Content-Encoding");
                    // Because RequestHeaders sets Accept-Encoding explicitly, OkHttp does not
                    // decompress the body itself, so a gzip body is unpacked here. Any other
                    // encoding is read as plain text.
                    if (null != ecoding && ecoding.toLowerCase().equals("gzip")) {
                        GZIPInputStream gis = new GZIPInputStream(response.body().byteStream());
                        json = IoUtils.readText(gis);
                    } else {
                        json = response.body().string();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // All three catch blocks build the same error JSON. Exceptions thrown by the
                // provider or by initClient end up here too.
                BoltLogger.error(TAG, e);
                if (protocolType == TYPE_SIMPLE) {
                    json = Result2.toErrorJson("100001", lastStatusCode);
                } else {
                    json = ResultV2.toErrorJson("100001", lastStatusCode);
                }
            } catch (IOException e) {
                BoltLogger.error(TAG, e);
                if (protocolType == TYPE_SIMPLE) {
                    json = Result2.toErrorJson("100001", lastStatusCode);
                } else {
                    json = ResultV2.toErrorJson("100001", lastStatusCode);
                }
            } catch (Exception e) {
                BoltLogger.error(TAG, e);
                if (protocolType == TYPE_SIMPLE) {
                    json = Result2.toErrorJson("100001", lastStatusCode);
                } else {
                    json = ResultV2.toErrorJson("100001", lastStatusCode);
                }
            }
            return json;
        }

        /**
         * This runs on the UI thread via onPostExecute, so listeners and the static queue are only
         * touched from that thread.
         */
        protected void deliverResult(String result) {
            super.onPostExecute(result);
            handleResponse(result);
        }
    }

    /**
     * Exceptions thrown by provide() are caught in doRequest and delivered as the 100001 error
     * JSON.
     */
    public interface RequestProvider {
        Request provide() throws JSONException, ResultException;
    }

    protected void dispatchPrepare() {
        if (null != listeners) {
            for (HttpListener listener : listeners) {
                listener.onPrepare();
            }
        }
    }

    /**
     * 处理返回数据
     *
     * @param json 返回数据
     */
    protected void handleResponse(String json) {
        // If parsing or a listener throws, the catch below delivers a 100009 error JSON carrying
        // the exception message, and delivered is set.
        BoltLogger.debug(TAG, "http返回数据 " + json);
        try {
            String code;
            String custDesc;
            if (protocolType == TYPE_SIMPLE) {
                Result2 result = new Result2(json);
                code = result.getCode();
                custDesc = result.getCustDesc();
            } else {
                ResultV2 result = new ResultV2(json);
                code = result.getCode();
                custDesc = result.getCustDesc();
            }

            // forceLogout is checked as well as code "64", so once a kick has happened every later
            // response also takes this branch.
            if ("64".equals(code) || forceLogout) {
                //避免重复调用引起多次弹窗，此处统一判断
                forceLogout = true;
                LoginManager.showKickNotice(context, custDesc);
            } else if ("06".equals(code)) {
                //需重新登录：挂起请求，登录成功后重试
                boolean hasPendingRequest = !pendingRequests.isEmpty();
                // Only the first "06" response starts a re-login. Tasks that arrive while the
                // queue is non-empty just join the queue and wait.
                if (!hasPendingRequest) {
                    reLogin(context, new HttpListener() {

                        @Override
                        public void onPrepare() {

                        }

                        @Override
                        public void onResult(String json) {
                            onReLoginResult(json);
                        }
                    });
                }
                // The task is queued after reLogin has been started. onReLoginResult retries only
                // the tasks that are in the queue at the moment it runs.
                pendingRequests.offer(HttpTask.this);
            } else {
                // delivered is set before the listeners are called, so isFinished() is already
                // true inside onResult.
                delivered = true;
                if (null != listeners) {
                    for (HttpListener listener : listeners) {
                        listener.onResult(json);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures after a listener was already called still mark the task delivered, and all
            // listeners receive the error JSON afterwards.
            delivered = true;
            String errorJson;
            if (protocolType == TYPE_SIMPLE) {
                errorJson = Result2.toErrorJson("100009", e.getMessage());
            } else {
                errorJson = ResultV2.toErrorJson("100009", e.getMessage());
            }

            if (null != listeners) {
                for (HttpListener listener : listeners) {
                    listener.onResult(errorJson);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void rebuildRequest(Object body) throws ResultException, UnsupportedEncodingException {
        // The rebuilt request is always a JSON POST to the same URL. The earlier method and
        // headers are dropped, and doRequest adds the app headers again on restart.
        if (body instanceof JSONObject) {
            request = HttpRequestFactory.postJson(request.url().toString(), (JSONObject) body);
        } else {
            request = HttpRequestFactory.postJson(request.url().toString(), (Map<String, Object>) body);
        }
        restart();
    }

    /**
     * 追加新的Token后重新发送请求
     */
    @SuppressWarnings("unchecked")
    private void retryWithToken() {
        // The token is taken from HttpMethods after a successful re-login. A multipart builder
        // gets an extra "token" part, while a JSONObject or map is changed in place. Any other tag
        // is cast as a map.
        try {
            HttpMethods httpMethods = HttpMethods.getInstance(context);
            String token = httpMethods.getToken();
            Object body = request.tag();
            // Reusing the stored builder keeps all the original parts and files and adds the token
            // part to them.
            if (body instanceof MultipartBody.Builder) {
                MultipartBody.Builder builder = (MultipartBody.Builder) body;
                builder.addFormDataPart("token", token);
                request = new Request.Builder()
                        .url(request.url().toString())
                        .post(builder.build()).build();
                restart();
            } else if (body instanceof JSONObject) {
                JSONObject json = (JSONObject) body;
                json.put("token", token);
                rebuildRequest(json);
            } else {
                Map<String, Object> data = (Map<String, Object>) body;
                data.put("token", token);
                rebuildRequest(data);
            }
        } catch (Exception e) {
            // Any failure in the retry, such as a tag that is not a map, shows a toast and does
            // not restart the task, so its listeners never get a result.
            AppUtil.makeGeneralToast(context, String.valueOf(e));
        }
    }

    /**
     * Login parameters are rebuilt from the values stored in AppStorage. An empty stored password
     * sends the partner identifiers through third-party login, and anything else uses name and
     * password login. The result reaches the listener l.
     */
    public static void reLogin(Context context, HttpListener l) {
        BoltLogger.debug(TAG, "重新登陆！");
        AppStorage storage = AppStorage.getInstance(context);
        String name = storage.getUserName();
        String password = storage.getUserPp();
        String partner = storage.getThirdLogin();
        String openId = storage.getThirdLoginId();
        String unionId = storage.getThirdLoginUnionId();
        PartnerParams partnerParams = new PartnerParams(partner, openId, unionId);
        LoginParams params = new LoginParams(name, password, HttpMethods.getUserAgent(context),
                AppConfig.getInstance().getChannel(),
                AppUtil.getVersionName(context), partnerParams, 1, null);
        HttpMethods http = HttpMethods.getInstance(context);
        if (TextUtils.isEmpty(password)) {
            http.thirdPartyLogin(params, l);
        } else {
            http.login(params, l);
        }
    }

    /**
     * The login counts as valid only if the ResultV2 reports success and a token has actually been
     * stored locally.
     */
    private boolean isLoginValid(final Context context, String json) {
        //先判断是否正确返回，然后判断本地是否保存了token
        return new ResultV2(json).isSuccess(context) && !TextUtils.isEmpty(HttpMethods.getInstance(context).getToken());
    }

    private void onReLoginResult(String json) {
        if (isLoginValid(context, json)) {
            // Each parked task is removed from the queue before it retries, so a retry that gets
            // "06" again starts a new re-login cycle.
            while (!pendingRequests.isEmpty()) {
                pendingRequests.poll().retryWithToken();
            }
        } else {
            // On failure the parked tasks are dropped without any callback, and the login screen
            // is opened.
            pendingRequests.clear();
            LoginManager.login(context);
        }
    }
}
