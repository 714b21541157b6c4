/*
 * Stores one message-center entry and formats it for display. An entry is built empty, from a
 * title and body, or from a WarnTool.WarnInfo. getTime turns the seconds timestamp mcts into a
 * relative day label, and getDetailUrl fills the token placeholder in the detail link.
 */
package com.elmetra.qws.model;

import android.content.Context;
import android.text.TextUtils;

import com.b.a.c.a.e;
import com.b.a.c.a.h;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.utils.DateUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * 消息中心模型类
 */

@h
public class MessageModel implements Serializable {

    public static final int TYPE_DEFALUT = 0;
    public static final int TYPE_PERSONAL = 1;
    public static final int TYPE_SYSTEM = 2;
    public static final int TYPE_NONE = -1;

    private static final long serialVersionUID = -7617975030222035777L;

    @e
    public int id;//用于数据库的id
    public String msgid;//消息ID
    public int userid;//账号ID
    public String devid;//设备ID
    public int msgtype;//消息类型 0-默认消息 1-个人消息 2-系统消息
    public boolean isread;//是否已读
    public String mctitle;//标题
    public String mcdesc;//内容
    public String mcurl;//详情链接
    public long mcts;//时间戳

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public MessageModel() {
        isread = false;
    }

    public MessageModel(String mctitle, String mcdesc) {
        this.mctitle = mctitle;
        this.mcdesc = mcdesc;
    }

    public MessageModel(WarnTool.WarnInfo info) {
        this.msgid = info.msgId;
        this.msgtype = info.msgType;
        this.isread = false;
        this.mctitle = info.mcTitle;
        this.mcdesc = info.mcDesc;
        this.mcurl = info.mcUrl;
        this.mcts = info.mcTs;
        this.userid = info.getUserId();
        this.devid = info.getDevId();
    }

    //获得显示用的时间
    public String getTime() {
        // Calendar is reset to midnight today in local time, and todayTimestamp is the boundary
        // that every branch below compares against.
        Calendar ca = Calendar.getInstance();
        ca.set(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        ca.set(Calendar.MILLISECOND, 0);
        long todayTimestamp = ca.getTimeInMillis();
        // mcts holds seconds; multiplying by 1000 gives milliseconds to compare with the Calendar
        // value.
        long timestamp = mcts * 1000;
        if (timestamp >= todayTimestamp) {//今天以内
            return DateUtils.formatDate(new Date(timestamp), "a h:mm");//返回时间
        } else if (todayTimestamp - timestamp <= 24 * 3600 * 1000) {//昨天以内
            return "昨天";
        }else if(todayTimestamp - timestamp <= 2 * 24 * 3600 * 1000){
            return "前天";
        }


        int todayYear = ca.get(Calendar.YEAR);
        Date date = new Date(timestamp);
        int createYear = DateUtils.getYear(date);
        // Older messages show the year only when it differs from the current year.
        if (todayYear != createYear) {//跨年
            return DateUtils.formatDate(date, "yyyy-M-d");
        }
        return DateUtils.formatDate(date, "M月d日");
    }

    public String getDetailUrl(Context context) {
        if (TextUtils.isEmpty(mcurl)) return null;
        if (mcurl.contains("token={token}")) {
            // The replacement is written back into mcurl, so later calls keep the first token and
            // no longer find the placeholder.
            mcurl = mcurl.replace("token={token}", "token=" + HttpMethods.getInstance(context).getToken());
        }
        return mcurl;
    }


}
