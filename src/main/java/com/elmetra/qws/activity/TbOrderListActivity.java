/*
 * Acts as a login gate in front of the order list opened from ALiActivity.createOrdersIntent. If
 * AlibcLogin already reports a login at creation, it opens the orders at once and finishes.
 * Otherwise the login button shows the AlibcLogin dialog, and only a successful login opens the
 * orders. Activity results go to CallbackContext so the login flow can complete.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ali.auth.third.ui.context.CallbackContext;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class TbOrderListActivity extends BaseFragmentActivity implements View.OnClickListener {
    private HeaderBar toolbarHelper = new HeaderBar();

    public static void start(Context context) {
        Intent intent = new Intent(context, TbOrderListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taobao_list);
        toolbarHelper.bindActivityHeader(this);
        toolbarHelper.setTitle("");
        toolbarHelper.setBackButton(this);
        //初始化控件
        findViewById(R.id.btn_login).setOnClickListener(this);
        if (AlibcLogin.getInstance().isLogin()) {
            //如果已登陆，直接打开订单列表
            openOrderList();
        }
    }

    private void openOrderList() {
        startActivity(ALiActivity.createOrdersIntent(this));
        // Finishing removes the gate, so going back from the order list does not return to this
        // screen.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            login();
        }
    }

    private void login() {
        AlibcLogin alibcLogin = AlibcLogin.getInstance();
        alibcLogin.showLogin(new AlibcLoginCallback() {
            @Override
            public void onSuccess(int loginResult) {
                openOrderList();
            }

            @Override
            public void onFailure(int code, String msg) {
                //登录失败
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to CallbackContext only; the base class's onActivityResult is not
        // called here.
        CallbackContext.onActivityResult(requestCode, resultCode, data);
    }
}
