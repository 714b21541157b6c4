// Stand-in for the Taobao (Baichuan) SDK's sign-in callback; not the real SDK.
package com.alibaba.baichuan.trade.biz.login;

public interface AlibcLoginCallback {
    void onSuccess(int result);

    void onFailure(int code, String message);
}
