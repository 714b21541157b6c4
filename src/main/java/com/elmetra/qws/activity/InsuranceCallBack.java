/*
 * Handles an incoming deep-link Uri without showing a layout of its own, dispatching on the Uri
 * host. Insurance hosts report a finished insurance payment for the order id held on the
 * application. App-section hosts first check that the link's userid matches the signed-in user,
 * then forward the whole Uri to MainActivity. A further branch dials a phone number taken from a
 * query parameter. The static helpers test URL paths for bind links and parse a trailing numeric
 * path segment.
 */
package com.elmetra.qws.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

public class InsuranceCallBack extends BaseFragmentActivity {
    private static final String TAG = "InsuranceCallBack";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                BoltLogger.debug(TAG, uri.toString());
                String host = uri.getHost();
                if ("insurance".equals(host) || "insurance/pay".equals(host)) {
                    BoltApplication application = (BoltApplication) getApplication();
                    // A paramId of zero or less means no pending order is recorded, so nothing is
                    // sent.
                    if (application.paramId > 0) {
                        buyInsurance(application.paramId);
                    }
                } else if ("profile".equals(host) ||
                        "bike".equals(host) ||
                        "home".equals(host) ||
                        "action".equals(host) ||
                        "service".equals(host) ||
                        "mall".equals(host) ||
                        "pay".equals(host)) {

                    String userId = uri.getQueryParameter("userid");
                    // Returning here skips the finish() below, so the activity stays open while
                    // the account dialog shows. The dialog's dismiss listener finishes it instead.
                    if (!checkUserId(userId)) {
                        return;
                    }

                    MainActivity.startWithUri(context, uri);
                } else if ("".equals(host)) {
                    String phone = uri.getQueryParameter("");
                    AppUtil.dialPhone(context, phone);
                }
            }
        }

        // Runs for every path except a failed user check, including unknown hosts and a missing
        // Uri.
        finish();
    }

    /**
     * A null URL gives false. Otherwise this is a plain substring test anywhere in the string, not
     * only in the path.
     */
    public static boolean isBindBike(String url) {
        return url != null && url.contains("/bind/bike");
    }

    public static boolean isBindDevice(String url) {
        return url != null && url.contains("/bind/device");
    }

    /**
     * Drops one trailing slash and parses what follows the last slash. For example, a path of
     * /order/42/ becomes /order/42, the segment is "42", and the result is 42. A non-numeric last
     * segment throws NumberFormatException.
     */
    public static int parseLastSegmentId(String url) {
        String path = Uri.parse(url).getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int pos = path.lastIndexOf("/");
        String s = path.substring(pos + 1);
        return Integer.parseInt(s);
    }

    /**
     * Performs the same steps as parseLastSegmentId and gives the same result for the same input.
     */
    public static int parseTrailingId(String url){
        String path = Uri.parse(url).getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length()-1);
        }
        int pos = path.lastIndexOf("/");
        String s = path.substring(pos + 1);
        return Integer.parseInt(s);
    }

    /**
     * Passes when no user info is stored. When a user is signed in, a missing userid parameter
     * never equals the stored id, so it also shows the dialog and returns false.
     */
    private boolean checkUserId(String userId) {
        UserInfoModel userInfoModel = UserInfoStorage.getInstance()
                .getUserInfo();
        if (userInfoModel != null
                && userInfoModel.getUser_info() != null
                && !String.valueOf(userInfoModel.getUser_info().getUser_id())
                .equals(userId)) {
            //不一样，需要登录网页中的UserId
            new CustomDialog.Builder(context)
                    .setTitle("")
                    .setMessage("需要切换当前账户到您的帐户才能使用相关功能，请先登录您的帐户")
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button only starts login. The dismiss listener below
                            // still finishes this activity.
                            LoginManager.login(context);

                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create().show();
            return false;
        }

        return true;
    }

    private void buyInsurance(int orderId) {
        HttpMethods.getInstance(context).payInsuranceFinished(orderId, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String s) {
                hideLoading2();
                ResultV2 result = new ResultV2(s);
                // The boolean from checkSuccess is ignored, so the broadcast below is sent whether
                // or not the server reports success.
                result.checkSuccess(context);

                LocalBroadcast.getInstance().sendWithParam("action_buy_insure", null);
            }
        });
    }
}
