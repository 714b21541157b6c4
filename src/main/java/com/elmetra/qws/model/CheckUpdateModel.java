package com.elmetra.qws.model;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.utils.AppUtil;

public class CheckUpdateModel {

    //正常更新
    public final static int UPGRADE_FLAG_NORMAL_UPDATE = 0;
    //强制更新
    public final static int UPGRADE_FLAG_FORCE_UPDATE = 1;

    public String latestversion;//string 是 最新版本编号,如1.0.1
    public int latestversioncode;//int 是 最新版本号,如3
    public String download;//string 是 最新版本的下载地址
    public String description;//string 是 升级描述
    public int upgradeflag;//int 是 升级标志（0：正常更新1：强制更新）

    /**
     * serialize = false keeps fastjson from writing this getter out as a property.
     */
    @JSONField(serialize = false)
    public boolean isNewVersion(Context context) {
        // Compares the integer version code, not the latestversion string.
        return latestversioncode > AppUtil.getVersionCode(context);
    }

    @JSONField(serialize = false)
    public boolean isForceUpdate() {
        // Any value other than 1, including unknown ones, counts as a normal update.
        return UPGRADE_FLAG_FORCE_UPDATE == upgradeflag;
    }
}
