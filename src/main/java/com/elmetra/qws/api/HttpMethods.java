/*
 * Builds and sends the app's JSON POST calls to its backend: login and registration, third-party
 * account links, bikes and their tracking devices, alarms and notifications, orders and payments,
 * insurance, lost-bike reports, startup pages, channel themes and app updates. Most public methods
 * share one shape. They check input and login, fill a JSONObject with the cached token and the
 * call's fields, join an endpoint path onto the configured host with getBaseUrl, pass the
 * parameters through toSignedParams, and run an HttpTask that carries the caller's HttpListener.
 * In most methods an input or login failure is not thrown out; it is turned into error JSON,
 * handed to that same listener, and the method returns null. The single shared instance holds the
 * token field, which getToken, doLogin, logout and clearToken refresh or clear, and several
 * success handlers write server data back into UserInfoStorage, AppStorage or ThemeStorage and
 * send local broadcasts.
 */
package com.elmetra.qws.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.scoreboard.Consumer;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.contacts.bikePagerAdapter;
import com.elmetra.qws.contacts.FileDownloader;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.event.BikeUnbindEvent;
import com.elmetra.qws.event.InsureStatusEvent;
import com.elmetra.qws.event.SecurityEvent;
import com.elmetra.qws.event.UnbindDeviceEvent;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.image.ImageWorker;
import com.elmetra.qws.litepal.BikeDetailHelper;
import com.elmetra.qws.model.CallModle;
import com.elmetra.qws.model.ChannelModel;
import com.elmetra.qws.model.CheckUpdateModel;
import com.elmetra.qws.model.InsuranceStatusModel;
import com.elmetra.qws.model.InsureStatusListModel;
import com.elmetra.qws.model.PictureCaptcha;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.model.StartupPageModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikeSeq;
import com.elmetra.qws.model.bike.BikesInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.net.HttpRequestFactory;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.net.ListPagingState;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.callback2.ResponseListener;
import com.elmetra.qws.params.BikeInfoParams;
import com.elmetra.qws.params.OperateAlertorParams;
import com.elmetra.qws.params.ReportBikeLostParams;
import com.elmetra.qws.params.SubmitOrderParams;
import com.elmetra.qws.params.UpdateBikeProfileParamsV2;
import com.elmetra.qws.params.user.LoginParams;
import com.elmetra.qws.params.user.PartnerParams;
import com.elmetra.qws.params.user.UserInfoParams;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.CacheFileUtil;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.DigestUtil;
import com.elmetra.qws.utils.IoUtils;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ThemeStorage;
import com.elmetra.submarine.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared gateway for backend calls. Most request methods return the HttpTask from execute() when a
 * request is started, or null when validation or JSON building failed first. In both cases the
 * outcome reaches the caller as a JSON string through the listener, so callers should rely on the
 * listener rather than the return value. login and thirdPartyLogin return null on every path.
 */
public class HttpMethods {
    /**
     * Values for the trace_mode field sent by queryBikeLocationMode. queryBikeLocationById and
     * queryBikeLocation always pass MODE_DEFAULT, so another mode can only be requested by calling
     * queryBikeLocationMode directly.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALTERNATE = 1;
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes. In this class only addFindLostRecord sets
     * it. Compare the 10000 ms timeout of queryBikeLocationMode and the 60000 ms timeout of the
     * device log and usage calls; every other call keeps HttpTask's default.
     */
    protected static final int TIMEOUT_MS = 5 * 60 * 1000;
    private static final String TAG = "HttpMethods";
    /**
     * The one shared instance. getInstance creates it on first use and never replaces it, so the
     * context passed on that first call is the one every later request uses.
     */
    protected static HttpMethods instance;
    /**
     * The context from the first getInstance call. It is used to build every HttpTask, to look up
     * stores and string resources, to read package information for update checks, and to start the
     * installer activity.
     */
    protected Context context;
    protected BoltApplication app;
    /**
     * Session token cached in memory. An empty value means it has not been loaded yet or the
     * session was cleared. getToken reloads it lazily from UserInfoStorage, doLogin nulls it to
     * force a reload, and logout nulls it after a success reply. Request methods read this field
     * directly, which is why most of them call checkLoggedIn (and through it getToken) before
     * building parameters.
     */
    protected String token;
    /**
     * The constructor is protected, so callers go through getInstance while subclasses can still
     * be built. The application context must be a BoltApplication or the cast throws
     * ClassCastException. getToken runs once here, so a token kept by an earlier session is loaded
     * at construction and isLoggedIn can be true straight away.
     */
    protected HttpMethods(Context context) {
        this.context = context;
        this.app = (BoltApplication) context.getApplicationContext();
        getToken();
    }

    /**
     * Creates the instance on the first call. Every later call returns that same instance and
     * ignores its context argument, so a different Activity passed later has no effect on which
     * context the requests use.
     */
    public static HttpMethods getInstance(Context context) {
        if (instance == null) {
            instance = new HttpMethods(context);
        }
        return instance;
    }

    /**
     * Returns the cached token, reading UserInfoStorage only when the field is null or empty. Once
     * the field is non-empty it is never re-read, so a token replaced in storage by other code is
     * seen here only after the field is cleared, as doLogin, logout and clearToken do.
     */
    public String getToken() {
        if (TextUtils.isEmpty(token)) {
            token = UserInfoStorage.getInstance().getToken();
        }
        return token;
    }

    /**
     * Drops the cached token so that the next getToken reloads it, and clears the app test value
     * in AppStorage. UserInfoStorage is not touched, so a token still stored there is loaded again
     * on the next getToken or checkLoggedIn.
     */
    @Deprecated
    public void clearToken() {
        token = null;
        AppStorage.getInstance(context).clearAppTest();
    }

    /**
     * Performs the same test as checkLoggedIn but returns false instead of throwing. Both a
     * non-empty token and a stored user info object are required; a token with no user info counts
     * as logged out.
     */
    public boolean isLoggedIn() {
        getToken();
        return !TextUtils.isEmpty(token) && UserInfoStorage.getInstance().getUserInfo() != null;
    }

    /**
     * Puts the plain password between a fixed prefix and a fixed suffix and digests the whole
     * string. registerInternal, resetPassword and changePassword send only this digest, never the
     * raw text. Changing either fixed string changes every digest those three calls send. A null
     * password is concatenated by Java as the text null before digesting.
     */
    private String encryptPassword(String password) {
        return DigestUtil.digest("<password-salt-prefix>" + password + "<password-salt-suffix>");
    }

    /**
     * Digests, in this order, a fixed prefix, the partner, the partner account, a fixed suffix,
     * and today's date from the device clock formatted as yyyyMMdd. Because the date is part of
     * the input, the same account produces a different token once the local date changes. Two
     * calls on either side of local midnight therefore send different values.
     */
    private String buildPartnerToken(String partner, String partnerAccount) {
        StringBuffer sb = new StringBuffer();
        sb.append("<partner-salt-prefix>").append(partner).append(partnerAccount).append("<partner-salt-suffix>");
        String date = DateUtils.formatDate(new Date(), "yyyyMMdd");
        sb.append(date);
        return DigestUtil.digest(sb.toString());
    }

    /**
     * Asks the server about a third-party account before login or registration. An empty partner
     * or partner account is rejected locally with code 100007 and nothing is sent. partnerUid is
     * not checked; JSONObject.put with a null value removes the key, so a null uid is simply left
     * out of the request.
     */
    public HttpTask checkThirdPartyAccount(String partner, String partnerAccount, String partnerUid, HttpListener listener) {
        BoltLogger.debug(TAG, "检查三方账号");
        try {
            if (TextUtils.isEmpty(partner)) {
                throw new ResultException("100007", "参数出错！");
            }
            if (TextUtils.isEmpty(partnerAccount)) {
                throw new ResultException("100007", "参数出错！");
            }

            JSONObject parameters = new JSONObject();
            parameters.put("partner", partner);
            parameters.put("partner_account", partnerAccount);
            // The partner token is computed here from partner, account and date rather than taken
            // from the caller, so it always matches what bindPartnerRelation would compute on the
            // same local date.
            parameters.put("partner_account_token", buildPartnerToken(partner, partnerAccount));
            parameters.put("partner_user_uid", partnerUid);

            String url = getBaseUrl("user/checktpa");
            // Every request in this class that targets the backend is built the same way:
            // getBaseUrl forms the full URL, toSignedParams receives the parameters, and
            // HttpRequestFactory.postJson makes the POST. The caller's listener is attached to the
            // task and receives the server JSON.
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Checks whether a phone number is already bound to the given partner channel. The partner is
     * checked before the phone, so an empty partner reports the third-party message even when the
     * phone is also invalid. InputValidator.validatePhone returns null for an acceptable number
     * and otherwise an error text, which becomes the message of the 100007 error.
     */
    public HttpTask checkPhoneBound(String partner, String phone, HttpListener listener) {
        BoltLogger.debug(TAG, "检查手机号是否绑定过该渠道");
        try {
            if (TextUtils.isEmpty(partner)) {
                throw new ResultException("100007", "三方登录参数错误！");
            }

            String result = InputValidator.validatePhone(phone);
            if (result != null) {
                throw new ResultException("100007", result);
            }

            JSONObject parameters = new JSONObject();
            parameters.put("partner", partner);
            parameters.put("phone_num", phone);

            String url = getBaseUrl("user/checkphonetp");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Plain registration. The checks run in a fixed order: phone, SMS code, password rules, then
     * the confirmation match. The first failing check becomes the listener's error message and
     * stops the chain. The raw password is passed on, and registerInternal digests it. For
     * example, a valid phone with an empty SMS code fails at the code step, and the password rules
     * are never evaluated.
     */
    public HttpTask registerUser(String phone, String password, String passwordConfirm, String checkCode, HttpListener listener) {
        BoltLogger.debug(TAG, "用户注册");
        try {
            String result = InputValidator.validatePhone(phone);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            result = InputValidator.validateCode(context, checkCode);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            result = InputValidator.validatePassword(password);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            if (!password.equals(passwordConfirm)) {
                throw new ResultException("100007", "您输入的密码和确认密码不一致！");
            }
            // The partner fields are passed as null, so registerInternal takes the password branch
            // and sends no partner object.
            return registerInternal(phone, password, checkCode, null, null, null, listener);
        } catch (ResultException e) {
            // This catch prints the stack trace rather than using BoltLogger, and returns null
            // from inside the catch instead of falling through.
            e.printStackTrace();
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
            return null;
        }
    }

    /**
     * Registration that links a partner account instead of setting a password. Phone and SMS code
     * are validated as in registerUser, and partner and partnerAccount must both be non-empty.
     * partnerAccountToken is not checked and may be null; in that case it travels inside
     * PartnerParams as given.
     */
    public HttpTask registerThirdParty(String phone, String checkCode, String partner, String partnerAccount, String partnerAccountToken, HttpListener listener) {
        BoltLogger.debug(TAG, "第三方注册");
        try {
            String result = InputValidator.validatePhone(phone);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            result = InputValidator.validateCode(context, checkCode);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            if (TextUtils.isEmpty(partner) || TextUtils.isEmpty(partnerAccount)) {
                throw new ResultException("100007", "第三方登录参数错误！");
            }
            // The password is passed as null, so registerInternal skips the password branch and
            // sends the partner object built from these three values.
            return registerInternal(phone, null, checkCode, partner, partnerAccount, partnerAccountToken, listener);
        } catch (ResultException e) {
            e.printStackTrace();
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
            return null;
        }
    }

    /**
     * Shared body for both registration paths. At most one of password or partner is added. A
     * non-null password wins and is digested. Otherwise the partner block is added only when
     * partner and partnerAccount are both non-null. With neither, the request goes out carrying
     * only dev_id, phone_num, sms_vc and access_channel. There is no login check, since the user
     * has no session yet.
     */
    private HttpTask registerInternal(String phone, String password, String checkCode, String partner, String partnerAccount, String partnerAccountToken, HttpListener listener) {
        try {
            JSONObject parameters = new JSONObject();
            // dev_id comes from getDeviceId. For example, brand BrandX, model M1 and release 10
            // give "BrandX M1|Android10|" followed by the device's unique id.
            parameters.put("dev_id", getDeviceId());
            parameters.put("phone_num", phone);
            parameters.put("sms_vc", checkCode);
            // access_channel is sent as the fixed number 0, here and in bindPartnerRelation.
            parameters.put("access_channel", 0);
            if (password != null) {
                parameters.put("password", encryptPassword(password));
            } else if (partner != null && partnerAccount != null) {
                // PartnerParams is serialized by JsonUtils into a nested object under the partner
                // key, rather than as flat top-level fields.
                parameters.put("partner", JsonUtils.toJsonObject(new PartnerParams(partner, partnerAccount, partnerAccountToken)));
            }
            String url = getBaseUrl("user/register");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Validates the username and checks that a password is present, then hands off to doLogin. The
     * task doLogin returns is dropped, so this method returns null whether or not a request was
     * sent; the caller learns the outcome only through the listener.
     */
    public HttpTask login(LoginParams loginParams, HttpListener listener) {
        BoltLogger.debug(TAG, "用户登录");
        try {
            String result = InputValidator.validateUsername(loginParams.getPhone_num());
            if (result != null) {
                throw new ResultException("100007", result);
            }

            // Only emptiness is checked here. The password rules that registration applies through
            // validatePassword are not run at login.
            if (TextUtils.isEmpty(loginParams.getPassword())) {
                throw new ResultException("100007", "密码不能为空！");
            }
            doLogin(loginParams, listener);
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            // Errors in this method are built with Result2.toErrorJson, while most methods in this
            // class use ResultV2.toErrorJson.
            listener.onResult(Result2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Same flow as login, but it requires a partner name and partner account instead of a
     * password. loginParams.getPartner() must be non-null, since both getters are called on it
     * directly before any error can reach the listener.
     */
    public HttpTask thirdPartyLogin(LoginParams loginParams, HttpListener listener) {
        BoltLogger.debug(TAG, "第三方登录");
        try {
            String result = InputValidator.validateUsername(loginParams.getPhone_num());
            if (result != null) {
                throw new ResultException("100007", result);
            }

            if (TextUtils.isEmpty(loginParams.getPartner().getPartner()) || TextUtils.isEmpty(loginParams.getPartner().getPartner_account())) {
                throw new ResultException("100007", "第三方登录参数错误！");
            }
            doLogin(loginParams, listener);
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(Result2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Sends the login request with a wrapping listener. On a success reply it stores the session
     * before the caller hears anything. For a third-party login it records the partner as the
     * login type. It then saves the parsed UserInfoModel, clears and reloads the token from that
     * fresh info, saves the login time and asks the application to schedule a refresh. A failed
     * reply is passed straight to the caller, and nothing is stored.
     */
    private HttpTask doLogin(final LoginParams loginParams, final HttpListener listener) {
        try {
            HttpTask task = new HttpTask(context).addListener(new HttpListener() {
                @Override
                public void onResult(final String json) {
                    ResultV2 resultV2 = new ResultV2(json);
                    if (resultV2.isSuccess(context)) {
                        if (loginParams.getPartner() != null) {
                            // Only logins whose params carry a partner record a login type; a
                            // password login leaves the stored login type as it was.
                            UserInfoStorage.getInstance().setLoginType(loginParams.getPartner().getPartner());
                        }
                        UserInfoModel userInfo = JsonUtils.parseJsonObject(resultV2.getData(), UserInfoModel.class);
                        UserInfoStorage.getInstance().setUserInfo(userInfo);
                        // Clearing the field first is required. getToken reloads only when the
                        // field is empty, so without this line the previous session's token would
                        // stay cached after switching accounts.
                        token = null;
                        getToken();

                        // Login time and the refresh schedule are set before the caller is
                        // notified, so the caller's onResult already sees a fully stored session.
                        UserInfoStorage.getInstance().saveLoginTime();
                        app.scheduleRefresh();

                        // A login_trigger of 1 hands the login JSON on at once. Any other value
                        // first fetches the bike list, so that getBikeList's own listener saves
                        // the bikes into UserInfoStorage before the caller continues. The bike
                        // list reply is ignored, and the caller always receives the login JSON,
                        // whatever the bike list call returned.
                        if (loginParams.getLogin_trigger() == 1) {
                            listener.onResult(json);
                            return;
                        } else {
                            getBikeList(new HttpListener() {
                                @Override
                                public void onPrepare() {
                                }

                                @Override
                                public void onResult(String bikeListJson) {
                                    //the bike list result is ignored, the login result is passed on
                                    listener.onResult(json);
                                }
                            });
                        }
                    } else {
                        listener.onResult(json);
                    }
                }

                @Override
                public void onPrepare() {
                    // The caller's onPrepare is forwarded for the login request itself. The
                    // follow-up bike list call uses an empty onPrepare, so the caller gets only
                    // one prepare signal.
                    listener.onPrepare();
                }
            });
            task.setTag("login");
            // The whole LoginParams object is serialized by JsonUtils, so the request keys come
            // from LoginParams rather than being set here. That covers the password for a plain
            // login and the partner block for a third-party one.
            JSONObject parameters = JsonUtils.toJsonObject(loginParams);
            String url = getBaseUrl("user/login");
            task.setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters)));
            return task.execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Lists the third-party accounts linked to the logged-in user. Only the token is sent, and the
     * reply goes to the listener untouched.
     */
    public HttpTask getPartnerRelation(HttpListener listener) {
        try {
            // checkLoggedIn also fills the token field through getToken. When logged out it throws
            // a ResultException with code 100008, which the catch below turns into error JSON.
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            String url = getBaseUrl("user/getpartnerrelation");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Unlinks one partner account from the logged-in user. Unlike checkThirdPartyAccount, partner
     * and partnerAccount are not checked for emptiness here; a null value is left out of the JSON
     * by put.
     */
    public HttpTask unbindPartnerRelation(String partner, String partnerAccount, HttpListener listener) {
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("partner", partner);
            parameters.put("partner_account", partnerAccount);
            String url = getBaseUrl("user/unbindpartnerrelation");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Links a partner account to the logged-in user. The parameter named partnerAccountToken is
     * sent as partner_user_uid. The partner_account_token field is computed locally with
     * buildPartnerToken, matching the layout checkThirdPartyAccount sends.
     */
    public HttpTask bindPartnerRelation(String partner, String partnerAccount, String partnerAccountToken, HttpListener listener) {
        BoltLogger.debug(TAG, "用户绑定三方账户关系");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("partner", partner);
            parameters.put("partner_account", partnerAccount);
            parameters.put("partner_account_token", buildPartnerToken(partner, partnerAccount));
            parameters.put("partner_user_uid", partnerAccountToken);
            parameters.put("access_channel", 0);
            String url = getBaseUrl("user/bindpartnerrelation");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Token-only query. Nothing is stored locally, and the reply is passed to the listener as it
     * arrives.
     */
    public HttpTask checkWxMp(HttpListener listener) {
        BoltLogger.debug(TAG, "检查是否关注微信公众号");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            String url = getBaseUrl("user/checkwxmp");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Sends the notify value for one bike as given. No range check is made on notify, so any int
     * reaches the server.
     */
    public HttpTask setWxNotify(final int bikeId, final int notify, HttpListener listener) {
        BoltLogger.debug(TAG, "设置微信报警通知");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("notify", notify);
            String url = getBaseUrl("bike/setwxnotify");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Like setWxNotify, but it also sends the phone number to use. The phone is not run through
     * InputValidator here, and a null phone is left out by put.
     */
    public HttpTask setPhoneNotify(final int bikeId, final int notify, final String phone, HttpListener listener) {
        BoltLogger.debug(TAG, "设置电话报警通知");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("notify", notify);
            parameters.put("phone_num", phone);
            String url = getBaseUrl("bike/setphonenotify");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Convenience overload without a response listener. The full version puts an empty
     * ResponseListener in place of the null passed here.
     */
    public HttpTask getTelephoneBook(Activity context, int[] types, Consumer<List<CallModle.TelephoneBook>> consumer) {
        return getTelephoneBook(context, types, consumer, null);
    }

    /**
     * Fetches phone book entries. When the reply succeeds and parses into a non-null CallModle, it
     * hands the entries to bikePagerAdapter.sync together with the activity and the consumer.
     * Nothing here calls the consumer directly; it is reached only through sync. Unlike most
     * methods, login and JSON failures are only logged, so neither the consumer nor any listener
     * hears about them, and the method returns null.
     */
    public HttpTask getTelephoneBook(final Activity activity, int[] types, final Consumer<List<CallModle.TelephoneBook>> consumer, ResponseListener responseListener) {
        BoltLogger.debug(TAG, "获取通讯录");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            // A null types array leaves out the types key entirely, so no type filter is sent. A
            // non-null array, even an empty one, is sent.
            if (types != null) {
                JSONArray array = JsonUtils.toJsonArray(types);
                parameters.put("types", array);
            }
            String url = getBaseUrl("app/telephonebook");
            // An empty ResponseListener stands in for null, so addListener always receives an
            // object.
            if (responseListener == null) {
                responseListener = new ResponseListener() {
                    @Override
                    public void onPrepare() {

                    }

                    @Override
                    public void handleResponse(ResultV2 result) {

                    }
                };
            }
            // Two listeners are attached in this order: the caller's ResponseListener, then the
            // internal parser that feeds sync.
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(responseListener).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String json) {
                    ResultV2 resultV2 = new ResultV2(json);
                    // A failed reply or a null parse result is dropped silently by this listener;
                    // the consumer is not called in either case.
                    if (resultV2.isSuccess(context)) {
                        CallModle callModle = JsonUtils.parseJsonObject(resultV2.getData(), CallModle.class);
                        if (callModle != null) {
                            new bikePagerAdapter().sync(activity, callModle, consumer);
                        }
                    }
                }
            }).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
        }
        return null;
    }

    /**
     * Looks up the bike's main device in UserInfoStorage and sends that device's id with the alarm
     * type. getBikeInfo must return a bike for this id, because getMainDevice is called on its
     * result directly. A bike without a main device is rejected locally with code 100007, and no
     * request is sent.
     */
    public HttpTask sendTestAlarm(int bikeId, final int type, HttpListener listener) {
        BoltLogger.debug(TAG, "发送测试报警消息");
        try {
            checkLoggedIn();
            DeviceInfoModel deviceInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId).getMainDevice();
            if (deviceInfo == null) {
                throw new ResultException("100007", "车辆没有主设备");
            }

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", deviceInfo.device_id);
            parameters.put("type", type);
            String url = getBaseUrl("warn/testnotify");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Maps the channel number to a one-letter push channel: 2 gives M, 3 gives H, and every other
     * value, including 0 and 1, gives J. The id for that channel is read from AppStorage. If that
     * id is still empty, the call fails locally with a message saying registration is in progress.
     * For example, channel 3 reads getHpushId, and an empty value ends with code 100007 before any
     * request is built.
     */
    public HttpTask uploadPushId(int channel, HttpListener listener) {
        BoltLogger.debug(TAG, "上传PUSH id");
        try {
            checkLoggedIn();
            String pushchannel;
            if (channel == 2) {
                pushchannel = "M";
            } else if (channel == 3) {
                pushchannel = "H";
            } else {
                pushchannel = "J";
            }
            // pchannelid starts as null, but each of the three branches below either sets it or
            // throws. pushchannel is always M, J or H at this point, so the request is never sent
            // with a null channel id.
            String pchannelid = null;
            if ("M".equals(pushchannel)) {
                pchannelid = AppStorage.getInstance(context).getMpushId();
                if (TextUtils.isEmpty(pchannelid)) {
                    throw new ResultException("100007", "小米推送正在注册，请稍后重试！");
                }
            } else if ("J".equals(pushchannel)) {
                pchannelid = AppStorage.getInstance(context).getJpushId();
                if (TextUtils.isEmpty(pchannelid)) {
                    throw new ResultException("100007", "极光推送正在注册，请稍后重试！");
                }
            } else if ("H".equals(pushchannel)) {
                pchannelid = AppStorage.getInstance(context).getHpushId();
                if (TextUtils.isEmpty(pchannelid)) {
                    throw new ResultException("100007", "华为推送正在注册，请稍后重试！");
                }
            }

            // puserid is the stored user's numeric id converted to text. checkLoggedIn has already
            // ensured getUserInfo is non-null, and getUser_info is used without a further check.
            String puserid = String.valueOf(UserInfoStorage.getInstance().getUserInfo().getUser_info().getUser_id());

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("puserid", puserid);
            parameters.put("pchannelid", pchannelid);
            parameters.put("pushchannel", pushchannel);
            parameters.put("devid", getDeviceId());
            String url = getBaseUrl("user/postpush");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            // This method accepts a null listener, so both catch blocks check it before reporting.
            // Most other methods call the listener unconditionally.
            if (listener != null) {
                listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
            }
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            if (listener != null) {
                listener.onResult(ResultV2.toErrorJson("100007"));
            }
        }
        return null;
    }

    /**
     * Tells the server to end the session for this device. Only a success reply clears
     * UserInfoStorage and the cached token, so a failed logout leaves the local session intact.
     * The internal listener is registered before the caller's.
     */
    public HttpTask logout(HttpListener listener) {
        BoltLogger.debug(TAG, "退出登录");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("dev_id", getDeviceId());
            String url = getBaseUrl("user/logout");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {
                    ResultV2 result2 = new ResultV2(jsonData);
                    if (result2.isSuccess(context)) {
                        UserInfoStorage.getInstance().logout();
                        token = null;
                    }
                }
            }).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Single-bike wrapper: it puts the id in a one-element array and uses MODE_DEFAULT.
     */
    public HttpTask queryBikeLocationById(int bikeId, HttpListener listener) {
        return queryBikeLocationMode(new int[]{bikeId}, MODE_DEFAULT, listener);
    }

    /**
     * Multi-bike wrapper that always uses MODE_DEFAULT.
     */
    public HttpTask queryBikeLocation(int bikeId[], HttpListener listener) {
        return queryBikeLocationMode(bikeId, MODE_DEFAULT, listener);
    }

    /**
     * Fetches current runtime data for one or more bikes in a single call. It sets a 10 second
     * timeout, much shorter than the one-minute log calls or TIMEOUT_MS. The reply goes to the
     * listener unchanged; nothing is stored here.
     */
    public HttpTask queryBikeLocationMode(int bikeIds[], int mode, HttpListener listener) {
        BoltLogger.debug(TAG, "车辆位置查询");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);

            JSONArray array = JsonUtils.toJsonArray(bikeIds);
            parameters.put("bike_ids", array);
            // trace_mode carries the mode argument unchanged, for example MODE_DEFAULT sends 0.
            parameters.put("trace_mode", mode);
            String url = getBaseUrl("bike/getbikeruntime");
            return new HttpTask(context)
                    .setTimeout(10000)
                    .addListener(listener)
                    .setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters)))
                    .execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Fetches one bike's track between two times given as strings. Their format is passed through
     * without any check, and no timeout is set, so HttpTask's default applies.
     */
    public HttpTask getBikeTrack(int bikeId, String beginDate, String endDate, HttpListener listener) {
        BoltLogger.debug(TAG, "车辆位置查询");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("begin_time", beginDate);
            parameters.put("end_time", endDate);

            String url = getBaseUrl("bike/getbiketrack");
            return new HttpTask(context)
                    .addListener(listener)
                    .setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters)))
                    .execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Resolves the bike's main device from storage and delegates to setSecurityMode. When the bike
     * has no main device, it returns null without calling the listener, so the caller gets no
     * reply at all in that case.
     */
    public HttpTask setMainDeviceSecurityMode(int bikeId, int mode, HttpListener listener) {
        DeviceInfoModel device = UserInfoStorage.getInstance().getBikeInfo(bikeId).getMainDevice();
        if (device != null) {
            return setSecurityMode(bikeId, device.device_id, mode, listener);
        }
        return null;
    }

    /**
     * Sends the security mode for a bike. deviceId is not part of the request; it is used only
     * after success, to update the stored device. On success it logs an analytics event named by
     * mode (3, 2, 1 and -1 give SECURITY_H, SECURITY_M, SECURITY_L and SECURITY_C, and any other
     * mode logs nothing), saves the mode in UserInfoStorage, and broadcasts a SecurityEvent on
     * action_security.
     */
    public HttpTask setSecurityMode(final int bikeId, final int deviceId, final int mode, HttpListener listener) {
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("mode", mode);
            parameters.put("bike_id", bikeId);
            String url = getBaseUrl("bike/securitysetting");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {
                    ResultV2 result2 = new ResultV2(jsonData);
                    if (result2.isSuccess(context)) {
                        if (mode == 3) {
                            MobclickAgent.onEvent(context, "SECURITY_H");
                        } else if (mode == 2) {
                            MobclickAgent.onEvent(context, "SECURITY_M");
                        } else if (mode == 1) {
                            MobclickAgent.onEvent(context, "SECURITY_L");
                        } else if (mode == -1) {
                            MobclickAgent.onEvent(context, "SECURITY_C");
                        }
                        // Storage changes only after a success reply, so a failed request leaves
                        // the stored mode as it was.
                        UserInfoStorage.getInstance().setDeviceSecurityMode(bikeId, deviceId, mode);
                        LocalBroadcast.getInstance().sendWithParam("action_security", new SecurityEvent(bikeId, false, mode));
                    }
                }
            }).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Fetches a bike's device log messages over a time range. The begin and end strings are sent
     * unchecked, and the reply is passed through without being stored.
     */
    public HttpTask getDeviceLogs(int bikeId, String beginTime, String endTime, HttpListener listener) {
        BoltLogger.debug(TAG, "获取电动车的各类日志消息");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("begin_time", beginTime);
            parameters.put("end_time", endTime);

            String url = getBaseUrl("bike/listdevmsg");
            return new HttpTask(context)
                    .setTimeout(60 * 1000) //超时时间1分钟
                    .addListener(listener)
                    .setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters)))
                    .execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Fetches the daily usage summary of one bike, with the same one-minute timeout as
     * getDeviceLogs.
     */
    public HttpTask getUsageSummary(int bikeId, HttpListener listener) {
        BoltLogger.debug(TAG, "电动车使用日概要");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);

            String url = getBaseUrl("bike/bikeusagesummarydaily");
            return new HttpTask(context)
                    .setTimeout(60 * 1000) //超时时间1分钟
                    .addListener(listener)
                    .setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters)))
                    .execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Binds the device named by the scanned QR text to a bike. An empty QR text fails locally with
     * the error_qr string resource, read through the stored context.
     */
    public HttpTask addDevice(int bikeId, String qr, HttpListener listener) {
        BoltLogger.debug(TAG, "添加设备");
        try {
            checkLoggedIn();

            if (TextUtils.isEmpty(qr)) {
                throw new ResultException("100007", context.getString(R.string.error_qr));
            }

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("qr", qr);

            String url = getBaseUrl("bike/adddevice");
            return new HttpTask(context).addListener(listener).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Binds by numeric device id instead of QR text. Zero and negative ids are rejected locally
     * with the same error_qr message that addDevice uses.
     */
    public HttpTask scanningBind(int bikeId, int deviceId, HttpListener listener) {
        BoltLogger.debug(TAG, "添加设备");
        try {
            checkLoggedIn();

            if (deviceId <= 0) {
                throw new ResultException("100007", context.getString(R.string.error_qr));
            }

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", deviceId);

            String url = getBaseUrl("bike/scanningbind");
            return new HttpTask(context).addListener(listener).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Replaces a bike's old device, sent as device_id, with the device named by the new QR text.
     * An empty QR text is rejected locally like in addDevice.
     */
    public HttpTask changeLocator(int bikeId, int oldDevId, String qr, HttpListener listener) {
        BoltLogger.debug(TAG, "电动车绑定");
        try {
            checkLoggedIn();

            if (TextUtils.isEmpty(qr)) {
                throw new ResultException("100007", context.getString(R.string.error_qr));
            }

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("qr", qr);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", oldDevId);
            String url = getBaseUrl("bike/changelocator");
            return new HttpTask(context).addListener(listener).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Re-adds a device to a bike. Only a deviceId of exactly 0 is rejected here; negative ids pass
     * through, unlike in scanningBind.
     */
    public HttpTask rebindBike(int bikeId, int deviceId, HttpListener listener) {
        BoltLogger.debug(TAG, "重新绑定电动车");
        try {
            checkLoggedIn();

            if (deviceId == 0) {
                throw new ResultException("100007", "车辆ID不能为空！");
            }

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("device_id", deviceId);
            parameters.put("bike_id", bikeId);

            String url = getBaseUrl("bike/readddevice");
            return new HttpTask(context).addListener(listener).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Asks the server whether a bind has completed. Nothing local is changed, and the reply is
     * handed to the listener as it arrives.
     */
    public HttpTask checkBindSuccess(int bikeId, int deviceId, HttpListener listener) {
        BoltLogger.debug(TAG, "检查是否绑定成功");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", deviceId);

            String url = getBaseUrl("bike/checkbind");
            return new HttpTask(context).addListener(listener).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Deletes a device from a bike. On a success reply it refreshes just this bike with
     * getBikeListForId, which merges that bike into storage. Only when the refresh also succeeds
     * does it broadcast an UnbindDeviceEvent on action_un_bind_device. The caller's listener
     * receives the delete reply, not the refresh reply, and the broadcast comes after the refresh
     * completes.
     */
    public HttpTask unbindDevice(final int bikeId, final int deviceId, HttpListener listener) {
        BoltLogger.debug(TAG, "解除绑定");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", deviceId);
            String url = getBaseUrl("bike/deletedevice");
            return new HttpTask(context)
                    .setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters)))
                    .addListener(new HttpListener() {
                        @Override
                        public void onPrepare() {

                        }

                        @Override
                        public void onResult(String jsonData) {
                            ResultV2 result2 = new ResultV2(jsonData);
                            if (result2.isSuccess(context)) {
                                getBikeListForId(bikeId, new HttpListener() {
                                    @Override
                                    public void onPrepare() {

                                    }

                                    @Override
                                    public void onResult(String jsonData) {
                                        ResultV2 result2 = new ResultV2(jsonData);
                                        if (result2.isSuccess(context)) {
                                            LocalBroadcast.getInstance().sendWithParam("action_un_bind_device", new UnbindDeviceEvent(2, bikeId, deviceId));
                                        }
                                    }
                                });
                            }
                        }
                    })
                    .addListener(listener)
                    .execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Deletes a bike, sending its id wrapped in a bike_info object. On success the bike is removed
     * from UserInfoStorage before a BikeUnbindEvent is broadcast on action_bike_un_bind, so
     * receivers see storage without the bike. This internal listener is registered ahead of the
     * caller's.
     */
    public HttpTask deleteBike(final int bikeId, HttpListener listener) {
        BoltLogger.debug(TAG, "删除车辆");
        try {
            checkLoggedIn();
            JSONObject bikeInfo = new JSONObject();
            bikeInfo.put("bike_id", bikeId);

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_info", bikeInfo);
            String url = getBaseUrl("bike/deletebike");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {
                    ResultV2 result2 = new ResultV2(jsonData);
                    if (result2.isSuccess(context)) {
                        UserInfoStorage.getInstance().removeBike(bikeId);
                        LocalBroadcast.getInstance().sendWithParam("action_bike_un_bind", new BikeUnbindEvent(2, bikeId));
                    }
                }
            }).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Removes another user's link to a bike. The internal listener is empty, so no local storage
     * is updated by this call.
     */
    public HttpTask deleteBikeUser(int bikeId, int userId, HttpListener listener) {
        BoltLogger.debug(TAG, "删除（副）用户");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("user_id", userId);
            String url = getBaseUrl("bike/deletebikeuser");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {
                }
            }).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Posts an empty JSON object to the full theme URL the caller gives, without getBaseUrl or
     * toSignedParams and without a login check. When ChannelModel accepts the reply as channel
     * JSON, it is saved under the channel together with its URL, and the logo_big image is loaded
     * to warm the image cache. A reply that is not theme JSON is dropped. The caller's listener
     * gets the reply as HttpTask delivers it, since stripping only changes this listener's local
     * variable.
     */
    public HttpTask downloadChannelTheme(final String channel, final String url, HttpListener listener) {
        BoltLogger.debug(TAG, "下载渠道主题包");
        return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, new JSONObject())).addListener(new HttpListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onResult(String jsonData) {
                // The pattern \s+ also removes spaces inside string values, so a value such as
                // "Blue Sky" is saved as "BlueSky". A null reply skips stripping and goes to
                // isChannelJson as null.
                if (jsonData != null) {
                    //remove blank characters like \r \n \t
                    jsonData = jsonData.replaceAll("\\s+", "");
                }
                if (ChannelModel.isChannelJson(jsonData)) {
                    //保存主题包
                    ThemeStorage.getInstance(context).saveChannel(channel, url, jsonData);
                    // The theme is already saved at this point, so failing to read channel_info or
                    // logo_big only skips the image preload.
                    try {
                        //提前加载logo大图
                        JSONObject jsonObject = new JSONObject(jsonData);
                        JSONObject channelObject = jsonObject.getJSONObject("channel_info");
                        String logo = channelObject.getString("logo_big");
                        // The ImageView is never attached to a window; it serves only as a target
                        // for ImageLoader.
                        ImageView imageView = new ImageView(context);
                        ImageLoader.getInstance().loadInto(context, logo, imageView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).addListener(listener).execute();
    }

    /**
     * For each bike with a non-empty theme URL, it downloads the theme only when ThemeStorage
     * reports that the URL stored for that bike's channel has changed. Repeated bike list
     * refreshes therefore do not download the same theme again. Downloads use an empty listener,
     * because the result is saved inside downloadChannelTheme. A null array does nothing.
     */
    private void updateChannelThemes(BikeInfoModel[] bikes) {
        if (bikes != null) {
            HttpListener emptyListener = new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {

                }
            };
            ThemeStorage themeStorage = ThemeStorage.getInstance(context);

            for (BikeInfoModel bike : bikes) {
                if (!TextUtils.isEmpty(bike.getChannelTheme())) {
                    if (themeStorage.isUrlChanged(bike.getChannel(), bike.getChannelTheme())) {
                        downloadChannelTheme(bike.getChannel(), bike.getChannelTheme(), emptyListener);
                    }
                }
            }
        }
    }

    /**
     * Lists the brands for a bike type. The reply is passed through unchanged.
     */
    public HttpTask getBikeBrands(int bikeType, HttpListener listener) {
        BoltLogger.debug(TAG, "获取车辆品牌列表");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_type", bikeType);
            String url = getBaseUrl("bike/getbikebrands");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Fetches every bike of the user. On success it replaces the whole stored bike list, removes
     * stored device details that are absent from this reply through BikeDetailHelper, and starts
     * theme downloads for any changed channel theme URL. doLogin uses this call after a login with
     * any trigger other than 1.
     */
    public HttpTask getBikeList(HttpListener listener) {
        BoltLogger.debug(TAG, "获取设备列表");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            String url = getBaseUrl("bike/getbikelist");
            return new HttpTask(context)
                    .setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters)))
                    .addListener(new HttpListener() {
                        @Override
                        public void onPrepare() {

                        }

                        @Override
                        public void onResult(String jsonData) {
                            ResultV2 result2 = new ResultV2(jsonData);
                            if (result2.isSuccess(context)) {
                                BikesInfoModel bikesInfo = JsonUtils.parseJsonObject(result2.getData(), BikesInfoModel.class);
                                UserInfoStorage.getInstance().saveBikes(bikesInfo);
                                BikeDetailHelper.removeStaleDevices(bikesInfo);
                                // Themes are checked from the reply's array; bikes whose theme URL
                                // has not changed start no download.
                                updateChannelThemes(bikesInfo.bikes);
                            }
                        }
                    })
                    .addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Puts one id in a list, so that getBikeListByIds merges just that bike into storage rather
     * than replacing the list.
     */
    public HttpTask getBikeListForId(int bikeId, HttpListener listener) {
        List<Integer> ids = new ArrayList<>();
        ids.add(bikeId);
        return getBikeListByIds(ids, listener);
    }

    /**
     * With a null or empty list, the bike_ids key is left out and the reply replaces the stored
     * list. That matches getBikeList, but without stale-device cleanup or theme checks. With ids,
     * the reply is merged: each stored bike whose id appears in the reply is swapped in place, the
     * stored order is kept, and the merged full list is saved and used for stale-device cleanup.
     */
    public HttpTask getBikeListByIds(final List<Integer> ids, HttpListener listener) {
        BoltLogger.debug(TAG, "获取设备列表");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            if (ids != null && ids.size() > 0) {
                JSONArray array = JsonUtils.toJsonArray(ids);
                parameters.put("bike_ids", array);
            }
            String url = getBaseUrl("bike/getbikelist");
            return new HttpTask(context)
                    .setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters)))
                    .addListener(new HttpListener() {
                        @Override
                        public void onPrepare() {

                        }

                        @Override
                        public void onResult(String jsonData) {
                            ResultV2 result2 = new ResultV2(jsonData);
                            if (result2.isSuccess(context)) {
                                BikesInfoModel bikesInfo = JsonUtils.parseJsonObject(result2.getData(), BikesInfoModel.class);
                                if (ids == null || ids.isEmpty()) {
                                    UserInfoStorage.getInstance().saveBikes(bikesInfo);
                                } else {
                                    List<BikeInfoModel> allBikes = UserInfoStorage.getInstance().getBikeList();
                                    //替换需要更新的车辆的信息
                                    for (int i = 0; i < allBikes.size(); ++i) {
                                        BikeInfoModel origin = allBikes.get(i);
                                        BikeInfoModel newBike = bikesInfo.getBikeInfo(origin.bike_id);
                                        if (newBike != null) {
                                            allBikes.add(i, newBike);
                                            allBikes.remove(i + 1);
                                        }
                                    }
                                    // The reply's bike array is overwritten with the merged full
                                    // list, so saveBikes stores every bike, not only the refreshed
                                    // ones.
                                    bikesInfo.bikes = allBikes.toArray(new BikeInfoModel[0]);
                                    UserInfoStorage.getInstance().saveBikes(bikesInfo);
                                    BikeDetailHelper.removeStaleDevices(bikesInfo);
                                }
                            }
                        }
                    })
                    .addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Sends the new bike order as a bike_seq array serialized from the BikeSeq list. There is no
     * login check here, so the token field is sent as it stands; when it is null, put leaves the
     * key out.
     */
    public HttpTask sortBikes(ArrayList<BikeSeq> seq, HttpListener listener) {
        BoltLogger.debug(TAG, "车辆排序");
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_seq", JsonUtils.toJsonArray(seq));
            String url = getBaseUrl("bike/updatebikeseq");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Sends a primary user's grant decision for another user on a bike. grant, privs and msgID are
     * passed through unchanged, and device_id is always sent as 0.
     */
    public HttpTask grantDevicePrivs(int bikeId, int userId, String grant, String privs, long msgID, HttpListener listener) {
        BoltLogger.debug(TAG, "绑定电动车，主用户授权");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", 0);
            parameters.put("user_id", userId);
            parameters.put("grant", grant);
            parameters.put("privs", privs);
            parameters.put("msgid", msgID);
            String url = getBaseUrl("bike/grantdevprivs");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Asks the server to send an SMS code, with no login needed. The captcha object is serialized
     * first, and phone_num and channel are then put on top of it, so those two keys always carry
     * the arguments given here.
     */
    public HttpTask requestSmsCode(String phone, int smsType, PictureCaptcha captcha, HttpListener listener) {
        try {
            String result = InputValidator.validatePhone(phone);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            JSONObject parameters = JsonUtils.toJsonObject(captcha);
            parameters.put("phone_num", phone);
            parameters.put("channel", smsType);
            String url = getBaseUrl("user/requestsmsvc");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Requests an image captcha without a login. In place of a session token it sends a digest
     * built from the current millisecond timestamp, and sends that same timestamp as ts.
     */
    public HttpTask requestPicCaptcha(int usage, HttpListener listener) {
        BoltLogger.debug(TAG, "申请图像验证码");
        try {
            // ts is read once and used for both the token digest and the ts field, so the two
            // always match.
            long ts = System.currentTimeMillis();
            JSONObject parameters = new JSONObject();
            parameters.put("token", buildPicCaptchaToken(ts));
            parameters.put("ts", ts);
            parameters.put("usage", usage);
            String url = getBaseUrl("user/requestpicvc");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
            return null;
        }
    }

    /**
     * Validates the phone format locally. Whether the number is registered comes back in the
     * reply, which is passed through unchanged.
     */
    public HttpTask checkPhoneRegistered(final String phone, HttpListener listener) {
        BoltLogger.debug(TAG, "检查手机号是否已经注册过");
        try {
            String result = InputValidator.validatePhone(phone);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            JSONObject parameters = new JSONObject();
            parameters.put("phone_num", phone);
            String url = getBaseUrl("user/checkpn");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Fails locally only when both the cached token and the phone are empty. It reads the field
     * directly, without getToken, so a token that has not been loaded yet counts as empty. The
     * token itself is not sent; verifySmsCodeWithToken is the variant that adds it.
     */
    public HttpTask verifySmsCode(String phone, String smsCode, HttpListener listener) {
        BoltLogger.debug(TAG, "审核验证码");
        try {
            if (TextUtils.isEmpty(token) && TextUtils.isEmpty(phone)) {
                throw new ResultException("100007", "请登录或者输入手机号码后，重新再试！");
            }
            String result = InputValidator.validateCode(context, smsCode);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            JSONObject parameters = new JSONObject();
            parameters.put("phone_num", phone);
            parameters.put("sms_vc", smsCode);
            String url = getBaseUrl("user/validatesmsvc");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Same checks and endpoint as verifySmsCode, but it also sends the token field, which put
     * leaves out when the field is null.
     */
    public HttpTask verifySmsCodeWithToken(String phone, String smsCode, HttpListener listener) {
        BoltLogger.debug(TAG, "审核验证码");
        try {
            if (TextUtils.isEmpty(token) && TextUtils.isEmpty(phone)) {
                throw new ResultException("100007", "请登录或者输入手机号码后，重新再试！");
            }
            String result = InputValidator.validateCode(context, smsCode);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("phone_num", phone);
            parameters.put("sms_vc", smsCode);
            String url = getBaseUrl("user/validatesmsvc");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Validates the nickname and requires a login, then builds the request inside a
     * RequestProvider. provide() is declared to throw JSONException and ResultException itself,
     * which is why this method catches only ResultException. On success the stored user info is
     * updated from the submitted params rather than fetched again, except the icon, which is taken
     * from the reply's user_info.
     */
    public HttpTask updateUserProfile(final UserInfoParams params, HttpListener listener) {
        BoltLogger.debug(TAG, "更新用户资料");
        try {
            String result = InputValidator.validateNickname(params.getNick_name());
            if (result != null) {
                throw new ResultException("100007", result);
            }

            checkLoggedIn();

            return new HttpTask(context)
                    .setRequestProvider(new HttpTask.RequestProvider() {
                        @Override
                        public Request provide() throws JSONException, ResultException {
                            JSONObject parameters = JsonUtils.toJsonObject(params);
                            parameters.put("token", token);
                            String url = getBaseUrl("user/updateprofile");
                            return HttpRequestFactory.postJson(url, toSignedParams(parameters));
                        }
                    })
                    .addListener(new HttpListener() {
                        @Override
                        public void onPrepare() {

                        }

                        @Override
                        public void onResult(String jsonData) {
                            ResultV2 result2 = new ResultV2(jsonData);
                            if (result2.isSuccess(context)) {
                                // The stored model is edited in place and saved back. Every listed
                                // field is overwritten from params, so a null value in params
                                // replaces the stored one.
                                UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
                                userInfoModel.getUser_info().setNick_name(params.getNick_name());
                                userInfoModel.getUser_info().setReal_name(params.getReal_name());
                                userInfoModel.getUser_info().setId_card_no(params.getId_card_no());
                                // Gender is stored as text: for example, a params gender of 1 is
                                // saved as "1".
                                userInfoModel.getUser_info().setGender(String.valueOf(params.getGender()));
                                userInfoModel.getUser_info().setBirthday(params.getBirthday());
                                userInfoModel.getUser_info().setLocation(params.getLocation());
                                userInfoModel.getUser_info().setComment(params.getComment());
                                userInfoModel.getUser_info().setHomeinfo(params.getHomeInfo());

                                UserInfoModel newUserInfo = JsonUtils.parseJsonObject(result2.getData(), UserInfoModel.class);
                                userInfoModel.getUser_info().setIcon(newUserInfo.getUser_info().getIcon());

                                UserInfoStorage.getInstance().setUserInfo(userInfoModel);
                            }
                        }
                    })
                    .addListener(listener)
                    .execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Sends a comment about another user on a bike. The keys here are userid and bikeid, without
     * the underscores most calls use.
     */
    public HttpTask commentUser(int userId, int bikeId, String comment, HttpListener listener) {
        BoltLogger.debug(TAG, "更新用户资料");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("userid", userId);
            parameters.put("bikeid", bikeId);
            parameters.put("comment", comment);
            String url = getBaseUrl("user/commentuser");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Requests the current user's own record by sending a one-element userid array. On success,
     * the first entry of users replaces only the user_info part of the stored model; the rest of
     * the stored model is kept.
     */
    public HttpTask getUserInfo(HttpListener listener) {
        BoltLogger.debug(TAG, "查询用户信息");
        try {
            checkLoggedIn();
            JSONArray array = new JSONArray();
            // checkLoggedIn has just guaranteed that getUserInfo is non-null; getUser_info is used
            // without a further check.
            array.put(UserInfoStorage.getInstance().getUserInfo().getUser_info().getUser_id());
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("userid", array);
            String url = getBaseUrl("user/getuserinfo");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {
                    ResultV2 result2 = new ResultV2(jsonData);
                    if (result2.isSuccess(context)) {
                        try {
                            JSONObject data = new JSONObject(result2.getData());
                            JSONArray users = data.getJSONArray("users");
                            // getJSONArray throws when users is missing. That lands in the catch
                            // below and leaves storage unchanged, as an empty array also does.
                            if (users != null && users.length() > 0) {
                                UserInfoModel.UserInfoBean userInfo = JsonUtils.fromJsonObject(users.getJSONObject(0), UserInfoModel.UserInfoBean.class);
                                UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
                                userInfoModel.setUser_info(userInfo);
                                UserInfoStorage.getInstance().setUserInfo(userInfoModel);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Fetches the user's insurance status and, on success, saves the parsed model in AppStorage.
     * This method catches any Exception rather than only JSONException. A runtime failure while
     * building the request, such as missing user_info, therefore also becomes a 100007 error for
     * the listener.
     */
    public HttpTask getInsuranceStatus(HttpListener listener) {
        BoltLogger.debug(TAG, "查询保险状态");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("user_id", UserInfoStorage.getInstance().getUserInfo().getUser_info().getUser_id());
            String url = getBaseUrl("insurance/insurancestatus");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {
                    ResultV2 result2 = new ResultV2(jsonData);
                    if (result2.isSuccess(context)) {
                        InsuranceStatusModel insuranceStatusModel = JsonUtils.parseJsonObject(result2.getData(), InsuranceStatusModel.class);
                        AppStorage.getInstance(context).setInsurances(insuranceStatusModel);
                    }
                }
            }).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (Exception e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Asks the server for a security score. originMode is sent under the key securitysetting.
     */
    public HttpTask getSecurityScore(int originMode, int bikeId, HttpListener listener) {
        BoltLogger.debug(TAG, "安全评分");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("securitysetting", originMode);
            String url = getBaseUrl("bike/getsecurityscore");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Builds a nested pingpp object holding channel, amount and the order number as text; for
     * example, order 1024 is sent as "1024". The amount is passed through as given.
     */
    public HttpTask payPingPlusPlus(int orderNo, String channel, int amount, HttpListener listener) {
        BoltLogger.debug(TAG, "p++支付");
        try {
            checkLoggedIn();

            JSONObject pingpp = new JSONObject();
            pingpp.put("channel", channel);
            pingpp.put("amount", amount);
            pingpp.put("order_no", String.valueOf(orderNo));

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("pingpp", pingpp);

            String url = getBaseUrl("pay/pingpppay");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Overload without insurance. It passes null, so the full version sends no insurance block.
     */
    public HttpTask createOrder(int bikeId, int deviceId, int productId, double unitPrice, int amount, double discount, String coupon, double price, HttpListener listener) {
        return createOrder(bikeId, deviceId, productId, unitPrice, amount, discount, coupon, price, null, listener);
    }

    /**
     * Product-based overload. The quantity is fixed at 1 and there is no coupon. The unit price
     * and discount come from the product, and the total from product.getAllPrice(1).
     */
    public HttpTask createOrder(int bikeId, int deviceId, ProductsModel.ProductModel product, SubmitOrderParams params, HttpListener listener) {
        return createOrder(bikeId, deviceId, product.product_id, product.price, 1, product.discount, null, product.getAllPrice(1), params, listener);
    }

    /**
     * All prices are sent as given; nothing here checks that price agrees with unit price, amount
     * and discount. A null coupon becomes an empty string, so the coupon key is always present. A
     * null insurance leaves the insurance key out.
     */
    public HttpTask createOrder(int bikeId, int deviceId, int productId, double unitPrice, int amount, double discount, String coupon, double price, SubmitOrderParams insurance, HttpListener listener) {
        BoltLogger.debug(TAG, "创建订单");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", deviceId);
            parameters.put("product_id", productId);
            parameters.put("unit_price", unitPrice);
            parameters.put("amount", amount);
            parameters.put("discount", discount);
            parameters.put("coupon", coupon == null ? "" : coupon);
            parameters.put("price", price);
            if (insurance != null) {
                parameters.put("insurance", JsonUtils.toJsonObject(insurance));
            }
            String url = getBaseUrl("order/submitorder");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Checks the old SMS code, the new number's format and the new SMS code before the login
     * check, so input errors are reported even when the user is logged out. On success it writes
     * the new number into the stored user info and saves it as the remembered user name in
     * AppStorage.
     */
    public HttpTask changePhone(String oldCheckCode, final String newMobile, String newCheckCode, HttpListener listener) {
        BoltLogger.debug(TAG, "更换手机号");
        try {
            if (TextUtils.isEmpty(oldCheckCode)) {
                throw new ResultException("100007", "原手机号的验证码不能为空!");
            }
            // checkPhone takes a label that is used in its message. It returns null when the
            // number is acceptable.
            String result = InputValidator.checkPhone("新手机号码", newMobile);
            if (result != null) {
                throw new ResultException("100007", result);
            }

            if (TextUtils.isEmpty(newCheckCode)) {
                throw new ResultException("100007", "新手机验证码不能为空!");
            }

            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("old_sms_vc", oldCheckCode);
            parameters.put("phone_num", newMobile);
            parameters.put("new_sms_vc", newCheckCode);
            String url = getBaseUrl("user/changephone");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {
                    ResultV2 result2 = new ResultV2(jsonData);
                    if (result2.isSuccess(context)) {
                        UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
                        userInfoModel.getUser_info().setPhone_num(newMobile);
                        UserInfoStorage.getInstance().setUserInfo(userInfoModel);
                        AppStorage.getInstance(context).setUserName(newMobile);
                    }
                }
            }).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            // Errors here use Result2.toErrorJson.
            listener.onResult(Result2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(Result2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Resets a forgotten password with phone and SMS code, with no login needed. The phone is
     * checked only for emptiness. The new password must pass the labeled password rules before the
     * SMS code is checked, and it is sent digested.
     */
    public HttpTask resetPassword(String phone, String checkCode, String newPassword, HttpListener listener) {
        BoltLogger.debug(TAG, "重置密码");
        try {
            if (TextUtils.isEmpty(phone)) {
                throw new ResultException("100007", "请输入手机号码后，重新再试！");
            }
            String result = InputValidator.validatePasswordWithLabel("新密码", newPassword);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            result = InputValidator.validateCode(context, checkCode);
            if (result != null) {
                throw new ResultException("100007", result);
            }

            JSONObject parameters = new JSONObject();
            parameters.put("phone_num", phone);
            parameters.put("sms_vc", checkCode);
            parameters.put("new_password", encryptPassword(newPassword));
            String url = getBaseUrl("user/resetpassword");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Only the new password is validated. The current password is digested without any local
     * check, and it is sent together with the new digest. Input validation runs before the login
     * check.
     */
    public HttpTask changePassword(String currentPassword, String newPassword, HttpListener listener) {
        BoltLogger.debug(TAG, "修改用户密码");
        try {
            String result = InputValidator.validatePasswordWithLabel("新密码", newPassword);
            if (result != null) {
                throw new ResultException("100007", result);
            }

            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("current_password", encryptPassword(currentPassword));
            parameters.put("new_password", encryptPassword(newPassword));
            String url = getBaseUrl("user/changepassword");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * No id filter: passing a null array makes listOrders leave out order_ids, so all orders are
     * listed.
     */
    public HttpTask listOrders(HttpListener listener) {
        return listOrders((int[]) null, listener);
    }

    /**
     * Cancels one order by id. The reply is passed through, and no local order state is kept here.
     */
    public HttpTask cancelOrder(int id, HttpListener listener) {
        BoltLogger.debug(TAG, "取消订单");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("order_id", id);
            String url = getBaseUrl("order/cancelorder");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * A null ids array leaves out order_ids. A non-null array, even an empty one, is sent as
     * given.
     */
    public HttpTask listOrders(int[] ids, HttpListener listener) {
        BoltLogger.debug(TAG, "订单列表");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            if (ids != null) {
                parameters.put("order_ids", JsonUtils.toJsonArray(ids));
            }
            String url = getBaseUrl("order/listorder");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Reports to the server that an insurance order's payment has finished. The reply is passed
     * through unchanged.
     */
    public HttpTask payInsuranceFinished(int orderId, HttpListener listener) {
        BoltLogger.debug(TAG, "提交保险付款完成");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("order_id", orderId);
            String url = getBaseUrl("insurance/payfinished");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Reports that a service purchase's payment has finished. This call uses the order endpoint
     * rather than the insurance one.
     */
    public HttpTask servicePayFinished(int orderId, HttpListener listener) {
        BoltLogger.debug(TAG, "购买服务支付成功");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("order_id", orderId);
            String url = getBaseUrl("order/servicepayfinished");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Passes -1 as the product id, which the full overload treats as no product filter.
     */
    public HttpTask listProducts(String type, int deviceId, HttpListener listener) {
        return listProducts(type, -1, deviceId, listener);
    }

    /**
     * Only positive device and product ids are sent; 0 or a negative value drops that filter. For
     * example, listProducts(type, -1, 12, l) sends device_id 12 and no product_id.
     */
    public HttpTask listProducts(String type, int productId, int deviceId, HttpListener listener) {
        BoltLogger.debug(TAG, "产品列表");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("type", type);
            if (deviceId > 0)
                parameters.put("device_id", deviceId);
            if (productId > 0)
                parameters.put("product_id", productId);
            String url = getBaseUrl("product/listprod");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Sends a lock or unlock command for a device. lock and reason are passed through without any
     * check.
     */
    public HttpTask controlLock(int bikeId, int deviceId, int lock, int reason, HttpListener listener) {
        BoltLogger.debug(TAG, "电动车加锁解锁");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", deviceId);
            parameters.put("lock", lock);
            parameters.put("reason", reason);
            String url = getBaseUrl("bike/controllerlock");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Lists the users linked to a bike. The reply is passed through unchanged.
     */
    public HttpTask getBikeUsers(int bikeId, HttpListener listener) {
        BoltLogger.debug(TAG, "获取和电动车有关系的用户列表");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            String url = getBaseUrl("bike/getbikeusers");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Sends the page name together with the fixed platform "A", the build channel from AppConfig
     * and the app's version name.
     */
    public HttpTask getPagePrompt(String page, HttpListener listener) {
        BoltLogger.debug(TAG, "获取页面提示信息");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("page", page);
            parameters.put("platform", "A");
            parameters.put("channel", AppConfig.getInstance().getChannel());
            parameters.put("version", AppUtil.getVersionName(context));
            String url = getBaseUrl("app/getpageprompt");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Copies the four fields of the params object into the request. commandparams is sent as
     * given.
     */
    public HttpTask operateAlertor(OperateAlertorParams modle,HttpListener listener){
        BoltLogger.debug(TAG, "设置防盗器选项");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", modle.bikeid);
            parameters.put("device_id", modle.deviceid);
            parameters.put("command", modle.command);
            parameters.put("commandparams",modle.commandparams);
            String url = getBaseUrl("bike/operatealertor");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * func and sound are sent unchanged for the given device.
     */
    public HttpTask setAlarmSound(int bikeId,int deviceId,int func,int sound,HttpListener listener){
        BoltLogger.debug(TAG, "设置报警器声音");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id",bikeId);
            parameters.put("device_id",deviceId);
            parameters.put("func",func);
            parameters.put("sound",sound);
            String url = getBaseUrl("bike/setalertorsound");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Fetches the startup page configuration. There is no login check, so the token field is sent
     * as it stands (put leaves a null out). On success it preloads each delay-page picture not
     * already cached, then saves the raw data block in ThemeStorage. There is no caller listener,
     * and JSON failures are only logged.
     */
    public HttpTask getStartupPage(String location) {
        BoltLogger.debug(TAG, "获取app启动页面");
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("devid", getDeviceId());
            parameters.put("devname", Build.MODEL);
            // devos is "android " followed by the release; for example, release 11 gives "android
            // 11".
            parameters.put("devos", String.format("android %s", Build.VERSION.RELEASE));
            parameters.put("channel", AppConfig.getInstance().getChannel());
            parameters.put("location", location);
            String url = getBaseUrl("app/startuppage");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {
                    ResultV2 result2 = new ResultV2(jsonData);
                    if (result2.isSuccess(context)) {
                        StartupPageModel startupPageModel = JsonUtils.parseJsonObject(result2.getData(), StartupPageModel.class);
                        List<StartupPageModel.Page> delayPages = startupPageModel.getDelayPage();
                        // A null delay-page list skips preloading; the configuration is still
                        // saved below.
                        if (delayPages != null) {
                            //缺少的图片进行批量preload
                            ImageWorker imageWorker = ImageWorker.getInstance(context);
                            for (StartupPageModel.Page page : delayPages) {
                                if (!imageWorker.isCached(page.picture)) {
                                    imageWorker.preload(context, page.picture);
                                }
                            }
                        }
                        //保存启动页配置
                        ThemeStorage.getInstance(context).setStartupPage(result2.getData());
                    }
                }
            }).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
        }
        return null;
    }

    /**
     * Reports the user's location from an AMapLocation. coordinate is ordered longitude then
     * latitude, and the bearing is sent as course. No listener is attached, and login or JSON
     * failures are only logged.
     */
    public HttpTask uploadLocation(AMapLocation location) {
        BoltLogger.debug(TAG, "上报用户的位置信息");
        try {
            checkLoggedIn();

            JSONObject mLocation = new JSONObject();
            JSONArray mCoordinate = new JSONArray();
            mCoordinate.put(location.getLongitude());
            mCoordinate.put(location.getLatitude());
            mLocation.put("coordinate", mCoordinate);
            mLocation.put("altitude", location.getAltitude());
            mLocation.put("accuracy", location.getAccuracy());
            mLocation.put("course", location.getBearing());
            mLocation.put("speed", location.getSpeed());
            // Integer division truncates, so a time of 12345678 ms becomes 12345 s.
            mLocation.put("ts", (location.getTime()) / 1000); //时间戳单位为秒
            mLocation.put("citycode", location.getCityCode());
            mLocation.put("adcode", location.getAdCode());
            mLocation.put("road", location.getRoad());
            mLocation.put("town", "");
            mLocation.put("address", location.getAddress());

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("devid", getDeviceId());
            parameters.put("location", mLocation);

            String url = getBaseUrl("app/userlocation");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
        }
        return null;
    }

    /**
     * Asks the server to ignore repeated alarms of the given push type for a bike. The reply is
     * passed through unchanged.
     */
    public HttpTask ignoreSamePush(final int bikeId, String pushType, HttpListener listener) {
        BoltLogger.debug(TAG, "忽略相同的报警");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("pushtype", pushType);
            String url = getBaseUrl("bike/ignoresamepush");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * type carries the user's choice as text and is sent unchanged.
     */
    public HttpTask ignoreOrFind(int bikeId, int deviceId, String type, HttpListener httpListener) {
        BoltLogger.debug(TAG, "用户点击忽略或找车");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", deviceId);
            parameters.put("type", type);
            String url = getBaseUrl("bike/ignoreorfind");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * time is sent as ignore_notify_time with no unit conversion. Errors here use
     * Result2.toErrorJson.
     */
    public HttpTask setSamePushIgnoreTime(int bikeId, final int time, HttpListener httpListener) {
        BoltLogger.debug(TAG, "设置相同报警（推送到app）忽略的时间");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("ignore_notify_time", time);
            String url = getBaseUrl("bike/setsamepushignore");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(Result2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(Result2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * The parameter named time is sent under the notify key.
     */
    public HttpTask setAccNotify(final int bikeId, final int time, HttpListener httpListener) {
        BoltLogger.debug(TAG, "设置电门开关提醒");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("notify", time);
            String url = getBaseUrl("bike/setaccnotify");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Calls checkActivity with type 0.
     */
    public HttpTask checkActivityDefault(HttpListener listener) {
        return checkActivity(0, listener);
    }

    /**
     * The type is sent as text under the devid key; for example, type 0 sends devid "0". This call
     * does not send the real device id.
     */
    public HttpTask checkActivity(int type, HttpListener listener) {
        BoltLogger.debug(TAG, "检查当前的活动");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("devid", String.valueOf(type));
            String url = getBaseUrl("app/checkevent");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * The boolean result is sent as 1 for true and 0 for false.
     */
    public HttpTask reportShareResult(int eventid, int shareTo, boolean result, HttpListener listener) {
        BoltLogger.debug(TAG, "上报用户对链接分享的结果");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("eventid", eventid);
            parameters.put("shareto", shareTo);
            parameters.put("result", result ? 1 : 0);
            String url = getBaseUrl("app/socialshareresult");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * The local baseUrl holds the endpoint, because url is already taken by the share link being
     * reported.
     */
    public HttpTask shareBikeLost(int bikeId, int lostId, String url, HttpListener listener) {
        BoltLogger.debug(TAG, "上传寻车分享链接");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("lostid", lostId);
            parameters.put("shareurl", url);
            String baseUrl = getBaseUrl("bike/sharebikelost");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(baseUrl, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Asks the server to reboot a bike's locator device. The reply is passed through unchanged.
     */
    public HttpTask rebootLocator(int bikeId, int deviceId, HttpListener httpListener) {
        BoltLogger.debug(TAG, "重启定位器");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", deviceId);
            String url = getBaseUrl("bike/rebootlocator");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * minute is sent unchanged alongside the bike and device ids.
     */
    public HttpTask checkLocatorReboot(int bikeId, int deviceId, int minute, HttpListener httpListener) {
        BoltLogger.debug(TAG, "检查定位器重启");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("device_id", deviceId);
            parameters.put("minute", minute);
            String url = getBaseUrl("bike/checklocatorreboot");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Fetches a bike's feature data. Errors here use Result2.toErrorJson.
     */
    public HttpTask getBikeFeature(int bikeId, HttpListener httpListener) {
        BoltLogger.debug(TAG, "获取电动车特征信息");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            String url = getBaseUrl("bike/getbikefeature");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(Result2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(Result2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Builds a nested bike_info object inside a RequestProvider. It holds basic fields, the brand
     * serialized by JsonUtils, and a feature object; params.feature must be non-null. On success
     * it refreshes this bike through getBikeListForId and passes that refresh reply, not the
     * update reply, to the caller. On failure the update reply goes straight to the caller. The
     * caller's onPrepare is forwarded.
     */
    public HttpTask updateBikeProfile(final UpdateBikeProfileParamsV2 params, final HttpListener listener) {
        BoltLogger.debug(TAG, "更新电动车资料");
        try {
            checkLoggedIn();
            return new HttpTask(context).setRequestProvider(new HttpTask.RequestProvider() {
                @Override
                public Request provide() throws JSONException, ResultException {
                    JSONObject bike_info = new JSONObject();
                    bike_info.put("bike_id", params.bike_id);
                    bike_info.put("name", params.name);
                    bike_info.put("brand", JsonUtils.toJsonObject(params.brand));
                    bike_info.put("bike_type", params.bike_type);

                    JSONObject feature = new JSONObject();
                    feature.put("color", params.feature.color);
                    feature.put("type", params.feature.type);
                    feature.put("plate_number", params.feature.plate_number);
                    feature.put("other_feature", params.feature.other_feature);
                    feature.put("vin", params.feature.vin);
                    feature.put("motor_number", params.feature.motor_number);

                    JSONArray pictures = new JSONArray();
                    // A null picture list still sends an empty pictures array, so the key is
                    // always present.
                    if (params.feature.pictures != null) {
                        for (String s : params.feature.pictures) {
                            pictures.put(s);
                        }
                    }
                    feature.put("pictures", pictures);
                    bike_info.put("feature", feature);

                    JSONObject object = new JSONObject();
                    object.put("token", token);
                    object.put("bike_info", bike_info);
                    return HttpRequestFactory.postJson(getBaseUrl("bike/updatebikeprofile"), toSignedParams(object));
                }
            }).addListener(new HttpListener() {
                @Override
                public void onPrepare() {
                    listener.onPrepare();
                }

                @Override
                public void onResult(String jsonData) {
                    if (new ResultV2(jsonData).isSuccess(context)) {
                        // getInstance(context) returns this same instance. The caller's listener
                        // receives the bike list JSON, whose success flag reflects the refresh
                        // rather than the profile update.
                        getInstance(context).getBikeListForId(params.bike_id, new HttpListener() {
                            @Override
                            public void onPrepare() {

                            }

                            @Override
                            public void onResult(String jsonData) {
                                listener.onResult(jsonData);
                            }
                        });
                    } else {
                        listener.onResult(jsonData);
                    }
                }
            }).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Checks the report locally before the login check. A location of exactly 0 for both longitude
     * and latitude counts as not chosen, the place description must be non-empty, and the contact
     * phone must pass validation. Only after these does checkLoggedIn run.
     */
    public HttpTask reportBikeLost(int bikeId, ReportBikeLostParams params, HttpListener listener) {
        BoltLogger.debug(TAG, "上报丢车记录（新创建或更新）");
        try {
            // Only the exact pair 0,0 is rejected; a point with just one coordinate equal to 0
            // passes.
            if (params.lostlongi == 0 && params.lostlati == 0) {
                throw new ResultException("100007", "请手动选择丢车地点！");
            }
            if (TextUtils.isEmpty(params.lostlocdesc)) {
                throw new ResultException("100007", "丢车地点不能为空！");
            }
            String result = InputValidator.validatePhone(params.phonenum);
            if (result != null) {
                throw new ResultException("100007", result);
            }
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("lostid", params.lostid);
            parameters.put("lostlongi", params.lostlongi);
            parameters.put("lostlati", params.lostlati);
            parameters.put("lostlocdesc", params.lostlocdesc);
            parameters.put("losttime", params.losttime);
            parameters.put("contact", params.contact);
            parameters.put("phonenum", params.phonenum);
            String url = getBaseUrl("bike/reportbikelost");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Paged fetch: the page index and page size are read from the ListPagingState at the time of
     * the call.
     */
    public HttpTask getFindLostRecords(int bikeId, int lostId, ListPagingState paging, HttpListener listener) {
        BoltLogger.debug(TAG, "获取寻车记录");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("lostid", lostId);
            parameters.put("page", paging.getPageIndex());
            parameters.put("size", paging.getPageSize());
            String url = getBaseUrl("bike/getfindlostrecord");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Closes a lost-bike report with the found location. The coordinates are sent as foundlongi
     * and foundlati without any check.
     */
    public HttpTask endFindLost(int bikeId, int lostId, double longitude, double latitude, String address, HttpListener listener) {
        BoltLogger.debug(TAG, "结束寻车");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("lostid", lostId);
            parameters.put("foundlongi", longitude);
            parameters.put("foundlati", latitude);
            parameters.put("foundlocdesc", address);
            String url = getBaseUrl("bike/endfindlost");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Saves the user's home location under the keys lon, lat and desc; the address text is not
     * checked.
     */
    public HttpTask setHomeAddress(double longitude, double latitude, String address, HttpListener listener) {
        BoltLogger.debug(TAG, "家的地址");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("lon", longitude);
            parameters.put("lat", latitude);
            parameters.put("desc", address);
            String url = getBaseUrl("user/sethomelocation");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Single-id wrapper over getLostRecordsByIds.
     */
    public HttpTask getLostRecords(int bikeId, int lostId, HttpListener listener) {
        List<Integer> ids = new ArrayList<>();
        ids.add(lostId);
        return getLostRecordsByIds(bikeId, ids, listener);
    }

    /**
     * lostid is sent here as an array of ids, while the other lost-bike calls send a single number
     * under the same key.
     */
    public HttpTask getLostRecordsByIds(int bikeId, List<Integer> lostIds, HttpListener listener) {
        BoltLogger.debug(TAG, "获取丢车记录");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            JSONArray coordinates = JsonUtils.toJsonArray(lostIds);
            parameters.put("lostid", coordinates);
            String url = getBaseUrl("bike/getbikelostrecord");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Deletes one find record, identified by bike, lost report and record id.
     */
    public HttpTask deleteFindLostRecord(int bikeId, int lostId, int findId, HttpListener listener) {
        BoltLogger.debug(TAG, "删除寻车记录");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("lostid", lostId);
            parameters.put("findlostid", findId);
            String url = getBaseUrl("bike/delfindlostrecord");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * pictures carries the given JSON array unchanged, and a null array is left out by put. This
     * call uses TIMEOUT_MS, five minutes, the longest timeout set anywhere in this class.
     */
    public HttpTask addFindLostRecord(int bikeId, int lostId, String content, JSONArray objectIds, HttpListener listener) {
        BoltLogger.debug(TAG, "添加寻车记录");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("lostid", lostId);
            parameters.put("desc", content);
            parameters.put("pictures", objectIds);
            String url = getBaseUrl("bike/addfindlostrecord");
            return new HttpTask(context).setTimeout(TIMEOUT_MS).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Fetches share information by id. The reply is passed through unchanged.
     */
    public HttpTask getShareInfo(int id, HttpListener httpListener) {
        BoltLogger.debug(TAG, "获取分享信息");
        try {
            checkLoggedIn();
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("shareid", id);
            String url = getBaseUrl("social/getshare");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Creates a bike whose info is built by BikeInfoParams(bikeType) alone.
     */
    public HttpTask addBike(int bikeType, HttpListener httpListener) {
        BoltLogger.debug(TAG, "添加车辆");
        try {
            checkLoggedIn();

            BikeInfoParams params = new BikeInfoParams(bikeType);
            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_info", JsonUtils.toJsonObject(params));
            String url = getBaseUrl("bike/addbike");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Validates the vehicle name, requires a login, then builds the request inside a
     * RequestProvider. As in updateUserProfile, only ResultException is caught here.
     */
    public HttpTask addBikeWithParams(final BikeInfoParams params, HttpListener listener) {
        BoltLogger.debug(TAG, "添加车辆");
        try {
            String result = InputValidator.validateVehicleName(params.name);
            if (result != null) {
                throw new ResultException("100007", result);
            }

            checkLoggedIn();

            return new HttpTask(context).setRequestProvider(new HttpTask.RequestProvider() {
                @Override
                public Request provide() throws JSONException, ResultException {
                    JSONObject parameters = new JSONObject();
                    parameters.put("token", token);
                    parameters.put("bike_info", JsonUtils.toJsonObject(params));
                    String url = getBaseUrl("bike/addbike");
                    return HttpRequestFactory.postJson(url, toSignedParams(parameters));
                }
            }).addListener(listener).execute();
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Checks for a newer version. If one exists and the activity is not finishing, it shows a
     * dialog. A forced update turns off back, outside-touch and cancel dismissal, and hides both
     * the dialog's negative button and the download cancel button. Download writes a fixed apk
     * file, records the md5 in a text file, and launches the installer only when isSelfApk accepts
     * the archive.
     */
    public HttpTask checkUpdate(final Activity currentActivity, HttpListener httpListener) {
        BoltLogger.debug(TAG, "检查新版本");
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("platform", "A");
            parameters.put("channel", AppConfig.getInstance().getChannel());
            parameters.put("version", AppUtil.getVersionName(context));
            parameters.put("pkgname", AppUtil.getAppPackageName(context));
            String url = getBaseUrl("app/checkupdate");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {
                    ResultV2 resultV2 = new ResultV2(jsonData);
                    // The flow is skipped when the reply fails or the activity is finishing, and
                    // the activity is checked again after parsing, before the dialog is built.
                    if (resultV2.isSuccess(context) && !currentActivity.isFinishing()) {
                        final CheckUpdateModel updateModel = JsonUtils.parseJsonObject(resultV2.getData(), CheckUpdateModel.class);
                        if (updateModel.isNewVersion(context) && !currentActivity.isFinishing()) {
                            //show update dialog
                            CustomDialog.Builder builder = new CustomDialog.Builder(currentActivity)
                                    .setCancelOnBack(!updateModel.isForceUpdate())
                                    .setCancelable(!updateModel.isForceUpdate())
                                    .setCancelOnTouch(!updateModel.isForceUpdate());
                            // The message puts the latest version and the description on two
                            // lines; the positive button starts the download flow below.
                            builder.setTitle("新版本").setMessage("新版本号：" + updateModel.latestversion + "\n" + updateModel.description).setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog runs from 0 to 100. It can be dismissed
                                    // with back but not by touching outside it.
                                    final ProgressDialog progressDialog = new ProgressDialog(currentActivity);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setCancelable(true);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.setMax(100);
                                    progressDialog.setProgress(0);
                                    progressDialog.setMessage("正在下载中，请稍候");
                                    try {
                                        // Any old file is deleted and an empty one created before
                                        // the download, so no earlier partial file is reused.
                                        // createNewFile can throw IOException, which is handled at
                                        // the end of this click handler.
                                        final File file = new File(CacheFileUtil.getApkDir(currentActivity), "360qws.apk");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        file.createNewFile();

                                        // The downloader receives the download URL from the update
                                        // reply and the absolute target path.
                                        final FileDownloader downloader = new FileDownloader(updateModel.download, file.getAbsolutePath(), new FileDownloader.DownloadCallback() {
                                            @Override
                                            public void onComplete() {
                                                // The installer starts only if the downloaded
                                                // archive has this app's package name and equal
                                                // signatures. Otherwise a toast asks the user to
                                                // update again.
                                                if (isSelfApk(file.getAbsolutePath())) {
                                                    //启动安装界面，本地的
                                                    Intent intent = new Intent();
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 判断版本是否在7.0以上
                                                        Uri apkUri = FileProvider.getUriForFile(context, "com.elmetra.qws.fileProvider", file);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        intent.setAction(Intent.ACTION_VIEW);
                                                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

                                                    } else {
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.setAction(Intent.ACTION_VIEW);
                                                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                                    }
                                                    context.startActivity(intent);
                                                } else {
                                                    AppUtil.makeGeneralToast(context, "您下载的不是示例应用软件，请重新更新软件！");
                                                }
                                                // The progress dialog is dismissed whichever branch
                                                // ran.
                                                progressDialog.dismiss();
                                            }

                                            @Override
                                            public void onSuccess(String md5) {
                                                //记录下载的文件信息
                                                BoltLogger.debug(TAG, md5);
                                                // An empty or null md5 is written as the text null,
                                                // so the record file always has content.
                                                if (TextUtils.isEmpty(md5)) {
                                                    md5 = "null";
                                                }
                                                File textFile = new File(CacheFileUtil.getTextDir(currentActivity), "360qws.txt");
                                                if (textFile.exists()) {
                                                    textFile.delete();
                                                }
                                                try {
                                                    textFile.createNewFile();
                                                    IoUtils.writeText(md5, textFile);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure(String failureText) {
                                                // On failure the downloader's text is shown as a
                                                // toast and the dialog is closed; the apk file is
                                                // left as it is.
                                                AppUtil.makeGeneralToast(context, failureText);
                                                progressDialog.dismiss();
                                            }

                                            @Override
                                            public void onProgress(long total, long current) {
                                                // The percentage is computed in long before the
                                                // cast. For example, 512 of 2048 bytes gives 512 *
                                                // 100 / 2048 = 25.
                                                progressDialog.setProgress((int) (current * 100 / total));
                                            }
                                        });
                                        if (!updateModel.isForceUpdate()) {
                                            //only can cancel when it's not force update
                                            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cancelling the dialog also cancels the downloader.
                                                    dialog.cancel();
                                                    downloader.cancel();
                                                }
                                            });
                                        }
                                        // show() comes after createNewFile, so when file creation
                                        // throws, no progress dialog appears and the catches below
                                        // only print.
                                        progressDialog.show();
                                        downloader.start();

                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Only optional updates get a negative button, and its click listener
                            // is empty.
                            if (!updateModel.isForceUpdate()) {
                                builder.setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                            }
                            builder.create().show();
                        }
                    }
                }
            }).addListener(httpListener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            // Errors here use Result2.toErrorJson.
            httpListener.onResult(Result2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Sends the same request as checkUpdate but shows no dialog; the caller handles the reply.
     * currentActivity is not used.
     */
    public HttpTask checkUpdateQuietly(Activity currentActivity, HttpListener httpListener) {
        BoltLogger.debug(TAG, "检查新版本");
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("platform", "A");
            parameters.put("channel", AppConfig.getInstance().getChannel());
            parameters.put("version", AppUtil.getVersionName(context));
            parameters.put("pkgname", AppUtil.getAppPackageName(context));
            String url = getBaseUrl("app/checkupdate");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        }
        return null;
    }

    /**
     * Sets a bike's cover picture. The catch order is reversed compared with most methods, with
     * the same outcome for each exception.
     */
    public HttpTask setBikeCover(final int bikeId, String coverPic, HttpListener httpListener) {
        BoltLogger.debug(TAG, "设置电动车封面图片");
        try {
            checkLoggedIn();

            JSONObject parameters = new JSONObject();
            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("cover_picture", coverPic);
            String url = getBaseUrl("bike/setbikecover");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Sends the same endpoint as queryInsuranceActivityByBike, without bike_id.
     */
    public HttpTask queryInsuranceActivity(int type, HttpListener httpListener) {
        BoltLogger.debug(TAG, "查询保险活动");
        JSONObject parameters = new JSONObject();
        try {
            checkLoggedIn();

            parameters.put("token", token);
            parameters.put("type", type);
            String url = getBaseUrl("insurance/getinsuranceactivity");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Like queryInsuranceActivity, but it narrows the query with bike_id.
     */
    public HttpTask queryInsuranceActivityByBike(int type, int bikeId, HttpListener httpListener) {
        BoltLogger.debug(TAG, "查询保险活动");
        JSONObject parameters = new JSONObject();
        try {
            checkLoggedIn();

            parameters.put("token", token);
            parameters.put("type", type);
            parameters.put("bike_id", bikeId);
            String url = getBaseUrl("insurance/getinsuranceactivity");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Asks which free insurance the bike can claim. The reply is passed through unchanged.
     */
    public HttpTask queryFreeInsurance(int bikeId, HttpListener httpListener) {
        BoltLogger.debug(TAG, "查询可领取保险");
        JSONObject parameters = new JSONObject();
        try {
            checkLoggedIn();

            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            String url = getBaseUrl("insurance/checkinsurancefree");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Token-only insurance prompt check. The reply is passed through unchanged.
     */
    public HttpTask checkInsurancePrompt(HttpListener httpListener) {
        BoltLogger.debug(TAG, "查询可领取保险");
        JSONObject parameters = new JSONObject();
        try {
            checkLoggedIn();

            parameters.put("token", token);
            String url = getBaseUrl("insurance/checkinsuranceprompt");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(httpListener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson("100007"));
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            httpListener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Uses the same endpoint as listProducts, but sends the type as the decimal text of an int
     * (for example, 3 is sent as "3") and adds no device or product filter.
     */
    public HttpTask getProductList(int productType, HttpListener listener) {
        BoltLogger.debug(TAG, "获取商品列表");
        JSONObject parameters = new JSONObject();
        try {
            checkLoggedIn();

            parameters.put("token", token);
            parameters.put("type", String.valueOf(productType));
            String url = getBaseUrl("product/listprod");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * The caller's listener is attached first, then an internal one. When the requested statuses
     * include ones InsureStatusEvent tracks and checkSuccess passes, the internal listener parses
     * the reply and broadcasts an InsureStatusEvent. This listener uses checkSuccess rather than
     * isSuccess.
     */
    public HttpTask getInsuranceOrderByStatus(final List<Integer> status, HttpListener listener) {
        BoltLogger.debug(TAG, "保单状态分组");
        JSONObject parameters = new JSONObject();
        try {
            checkLoggedIn();
            parameters.put("token", token);
            parameters.put("user_id ", 0);
            JSONArray statusArray = JsonUtils.toJsonArray(status);
            parameters.put("status", statusArray);
            String url = getBaseUrl("insurance/getinsuranceorder");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).addListener(new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String jsonData) {
                    if (InsureStatusEvent.containsInsureStatus(status)) {
                        ResultV2 resultV2 = new ResultV2(jsonData);
                        if (resultV2.checkSuccess(context)) {
                            InsureStatusListModel insureStatusListModel = JsonUtils.parseJsonObject(resultV2.getData(), InsureStatusListModel.class);
                            LocalBroadcast.getInstance().sendWithParam("InsureStatusEvent", new InsureStatusEvent(status, insureStatusListModel));
                        }
                    }
                }
            }).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Fetches one battery by id. The reply is passed through unchanged.
     */
    public HttpTask getBatteryInfo(int batterId, HttpListener listener) {
        BoltLogger.debug(TAG, "获取电池信息");
        JSONObject parameters = new JSONObject();
        try {
            checkLoggedIn();

            parameters.put("token", token);
            parameters.put("batteryid ", batterId);
            String url = getBaseUrl("battery/getbattery");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Posts to setbikefeature with only max_speed set besides token and bike_id.
     */
    public HttpTask setMaxSpeed(int bikeId, int maxSpeed, HttpListener listener) {
        BoltLogger.debug(TAG, "设置最大速度");
        JSONObject parameters = new JSONObject();
        try {
            checkLoggedIn();

            parameters.put("token", token);
            parameters.put("bike_id", bikeId);
            parameters.put("max_speed", maxSpeed);
            String url = getBaseUrl("bike/setbikefeature");
            return new HttpTask(context).setRequest(HttpRequestFactory.postJson(url, toSignedParams(parameters))).addListener(listener).execute();
        } catch (JSONException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson("100007"));
        } catch (ResultException e) {
            BoltLogger.error(TAG, e);
            listener.onResult(ResultV2.toErrorJson(e.getCode(), e.getMessage()));
        }
        return null;
    }

    /**
     * Built with the application instance rather than the stored context. checkLoggedIn runs
     * inside provide(), whose signature allows it to throw, so no catch or listener call appears
     * here. The parameters are posted without toSignedParams.
     */
    public HttpTask checkDeviceFirmware(final int bikeId, final int deviceId, HttpListener listener) {
        BoltLogger.debug(TAG, "检查设备固件升级");
        return new HttpTask(BoltApplication.getInstance())
                .addListener(listener)
                .setRequestProvider(new HttpTask.RequestProvider() {
                    @Override
                    public Request provide() throws JSONException, ResultException {
                        checkLoggedIn();
                        JSONObject parameters = new JSONObject();
                        parameters.put("token", token);
                        parameters.put("bike_id", bikeId);
                        parameters.put("device_id", deviceId);
                        String url = getBaseUrl("bike/checkdevicefirm");
                        return HttpRequestFactory.postJson(url, parameters);
                    }
                })
                .execute();
    }

    /**
     * Same shape as checkDeviceFirmware, but against the confirm-upgrade endpoint.
     */
    public HttpTask confirmDeviceFirmwareUpgrade(final int bikeId, final int deviceId, HttpListener listener) {
        BoltLogger.debug(TAG, "确认升级设备固件");
        return new HttpTask(BoltApplication.getInstance())
                .addListener(listener)
                .setRequestProvider(new HttpTask.RequestProvider() {
                    @Override
                    public Request provide() throws JSONException, ResultException {
                        checkLoggedIn();
                        JSONObject parameters = new JSONObject();
                        parameters.put("token", token);
                        parameters.put("bike_id", bikeId);
                        parameters.put("device_id", deviceId);
                        String url = getBaseUrl("bike/confirmdevicefirmupgrade");
                        return HttpRequestFactory.postJson(url, parameters);
                    }
                })
                .execute();
    }

    /**
     * Returns true only when the archive parses, its package name equals this app's, its
     * signatures are non-null and non-empty, this app's signatures are non-null, and Arrays.equals
     * finds both arrays the same length with equal elements in the same order. Any missing piece
     * returns false.
     */
    private boolean isSelfApk(String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            if (appInfo != null) {
                String packageName = appInfo.packageName;
                // A different package name fails before any signatures are compared.
                if (!context.getPackageName().equals(packageName)) {
                    return false;
                }
                try {
                    PackageInfo selfInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                    return info.signatures != null && info.signatures.length > 0
                            && selfInfo.signatures != null
                            && Arrays.equals(info.signatures, selfInfo.signatures);
                } catch (PackageManager.NameNotFoundException e) {
                    // If this app's own package info cannot be read, the archive is rejected.
                    BoltLogger.error(TAG, e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Refreshes the token through getToken and throws a ResultException with code 100008 when the
     * token is empty or no user info is stored. Callers use it both as the login guard and to fill
     * the token field before reading it.
     */
    public void checkLoggedIn() throws ResultException {
        if (!TextUtils.isEmpty(getToken()) && UserInfoStorage.getInstance().getUserInfo() != null) {
            return;
        }
        ResultException result = new ResultException("100008", ResultV2.getMessageFor("100008"));
        throw result;
    }

    /**
     * Format is "brand model|Android release|unique id"; for example, brand BrandX, model M1 and
     * release 10 give "BrandX M1|Android10|" followed by the id. getUserAgent builds the same
     * string.
     */
    private String getDeviceId() {
        return String.format("%s %s|Android%s|%s", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, AppUtil.getDeviceUniqueId(context));
    }

    /**
     * Static version of getDeviceId for callers that have a Context but not this instance.
     */
    public static String getUserAgent(Context context) {
        return String.format("%s %s|Android%s|%s", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, AppUtil.getDeviceUniqueId(context));
    }

    /**
     * Digests the decimal timestamp placed between a fixed prefix and a fixed suffix; for example,
     * ts 1500 digests prefix + "1500" + suffix.
     */
    private String buildPicCaptchaToken(long ts) {
        return DigestUtil.digest(String.format("<captcha-salt-prefix>%s<captcha-salt-suffix>", ts));
    }

    // The request parameters are sent unchanged
    private JSONObject toSignedParams(JSONObject jsonObject) {
        return jsonObject;
    }

    /**
     * Plain concatenation with no separator added, so the host from AppConfig must already end
     * with the slash. For example, a host ending in /api/ plus user/login gives a URL ending in
     * /api/user/login.
     */
    public static String getBaseUrl(String subUrl) {
        return AppConfig.getInstance().getHost() + subUrl;
    }
}
