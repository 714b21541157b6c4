/*
 * Shows a short About screen with the app version, a service-phone button and an update-check
 * button. The update check runs through HttpMethods with a listener. Its onPrepare shows the
 * header loading indicator, and onResult hides it, parses the reply and decides whether to tell
 * the user the app is current. The request handle is kept in the inherited helper field.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.CheckUpdateModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

public class AboutLimaActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TextView versionText;
    private HeaderBar titleBar = new HeaderBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_lima);

        titleBar.bindActivityHeader(this);
        titleBar.setTitleRes(R.string.title_about);
        titleBar.setBackButton(this);
        versionText = (TextView) findViewById(R.id.tvAppVerName);

        findViewById(R.id.btnAppUpdate).setOnClickListener(this);
        findViewById(R.id.btnPhoneService).setOnClickListener(this);

        // The label always uses the plain format; no environment suffix is ever added on this
        // screen.
        versionText.setText(String.format("版本  %s", AppUtil.getVersionName(context)));
    }

    @Override
    public void onClick(View arg0) {
        int id = arg0.getId();
        if (id == R.id.btnAppUpdate) {
            // A toast appears only when the reply succeeds and the parsed model reports no newer
            // version. A failed reply or a newer version returns early without it.
            helper = HttpMethods.getInstance(context).checkUpdate(this, new HttpListener() {

                @Override
                public void onResult(String result) {
                    titleBar.hideLoading();
                    ResultV2 resultV2 = new ResultV2(result);
                    if (resultV2.checkSuccess(context)) {
                        CheckUpdateModel checkUpdateModel = JsonUtils.parseJsonObject(resultV2.getData(), CheckUpdateModel.class);
                        if (checkUpdateModel.isNewVersion(context)) {
                            return;
                        }
                    } else {
                        return;
                    }
                    AppUtil.makeGeneralToast(context, "当前已经是最新版！");
                }

                @Override
                public void onPrepare() {
                    titleBar.showLoading();
                }
            });
        } else if (id == R.id.btnPhoneService) {
            AppUtil.dialPhone(context, context.getString(R.string.phone_service));
        }
    }
}
