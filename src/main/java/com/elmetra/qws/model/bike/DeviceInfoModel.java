/*
 * Holds one tracking device's record and derives what the screens need from it: feature flags,
 * security and notification state, service-period bands, renewal end dates, firmware version text
 * and the QR link used to bind the device. The checks read the nested func, security and service
 * objects. Those on func and security return false or a default when the object is null, while the
 * service checks read service directly. The QR link and the version trimming need a Context to get
 * the app version name and resources. Helper methods marked serialize=false stay out of fastjson
 * output.
 */
package com.elmetra.qws.model.bike;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.model.OrdersModel;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.UrlBuilder;
import com.elmetra.submarine.R;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位器基本信息
 *
 */

public class DeviceInfoModel implements Serializable{

    /**
     * 微信推送和电话推送的开关
     */
    public static final int NOTIFY_YES = 1;
    public static final int NOTIFY_NO = 0;

    /**
     * When qr is not an http URL, getDeviceQr puts this id into the bind path it builds.
     */
    public int device_id;
    public int type;
    public int model_id; //设备类型id
    /**
     * A value of 1 means bound, as isBinded checks. Any other value reads as not bound.
     */
    public int state;
    public int main_device; //当前车辆的默认主定位器
    public String name;
    public String sn;
    /**
     * Either an http URL, which getDeviceQr extends with version, platform and key parameters, or
     * another value that is encrypted through UrlBuilder into a bind link.
     */
    public String qr;
    public String pcb; //控制器平台,用于显示控制器类型
    public int comm_mode; //通讯方式
    public String warranty; //保修信息
    public String origin_firm; //原始固件版本号
    /**
     * May hold plain text or a JSON object with a version member. getProjectVersion handles both
     * forms.
     */
    public String firm; //最新当前固件版本号
    /**
     * isChinaMobileDev, isG500, isMotoBike, isActivate and isBattery each compare this field to a
     * single value.
     */
    public int model_type_id; //设备型号标识
    public DeviceFunctionModel func; //设备功能
    public SecuritySettingModel security; //当前车子的绑定告警方式
    /**
     * The service checks below read left_days from this object without a null check, so it must be
     * set before they are called.
     */
    public ServiceInfoModel service; //当前车辆的服务套餐信息

    @JSONField(serialize = false)
    public boolean isChinaMobile(){
        return model_id == 90000006;
    }

    private String getSimpaleVersionName(Context context){
        String versionName = AppUtil.getVersionName(context);

        if(versionName != null && versionName.contains(".")){
            int index = versionName.length();
            int rountCount = 0;
            for (int i = 0; i < versionName.length(); i++) {
                if(versionName.charAt(i) == '.'){
                    rountCount++;
                    if(rountCount >= 3){
                        index = i;
                        break;
                    }
                }
            }

            versionName = versionName.substring(0, index);
        }

        return versionName;
    }

    @JSONField(serialize = false)
    public String getDeviceQr(Context context){
        if(TextUtils.isEmpty(qr)){
            return "";
        }

        // An http qr is rewritten in a local copy, so the field keeps its original value and a
        // later call starts from the same URL.
        if(qr.startsWith("http")){
            String qr = this.qr;

            // With a {version} placeholder the shortened version is put in its place. Otherwise
            // the full version name is added as appversion, joined with & if the URL already has a
            // query and with ? if it does not.
            if(qr.contains("{version}")){
                qr = qr.replace("{version}", getSimpaleVersionName(context));
            }else if(qr.contains("?")){
                qr = String.format("%s&%s=%s", qr, "appversion",
                        AppUtil.getVersionName(context));
            }else{
                qr = String.format("%s?%s=%s", qr, "appversion",
                        AppUtil.getVersionName(context));
            }

            // platform=android goes in the same way. The separator is chosen again because the
            // step before may have just started the query string.
            if(qr.contains("{platform}")){
                qr = qr.replace("{platform}", "android");
            }else{
                qr = String.format("%s%s%s=%s", qr, qr.contains("?") ? "&" : "?", "platform", "android");
            }

            // The key is built from the URL as it stands at this point. In the placeholder branch,
            // that URL still holds the literal {qwskey} text when it goes to UrlBuilder. A qr with
            // no placeholders and no query ends as qr?appversion=V&platform=android&qwskey=K.
            if(qr.contains("{qwskey}")){
                qr = qr.replace("{qwskey}", new UrlBuilder().buildEncryptedUrl(context, qr));
            }else{
                String url = new UrlBuilder().buildEncryptedUrl(context, qr);
                qr = String.format("%s%s%s=%s", qr, qr.contains("?") ? "&" : "?", "qwskey", url);
            }

            return qr;
        }

        // A non-http qr becomes a bind path for device_id, passed to AppConfig.getWebUrl. The path
        // carries the shortened version, android as platform and the encrypted qr as the key.
        return AppConfig.getInstance().getWebUrl(
                String.format("action/bind/device/%d?appversion=%s&platform=%s&qwskey=%s",
                        device_id, getSimpaleVersionName(context),
                                "android",
                                new UrlBuilder().buildEncryptedUrl(context, qr)));


    }

    //是否绑定
    @JSONField(serialize = false)
    public boolean isBinded(){
        return 1 == state;
    }

    //是否为主定位器
    @JSONField(serialize = false)
    public boolean isMainDevice(){
        return main_device == 1;
    }

    //车辆状态
    //设备当前布撤防状态 2:表示未知, 8- 车辆被盗
    @JSONField(serialize = false)
    public int getSecurity(){
        // With no security object the value 2 is returned. Otherwise mode is passed through as it
        // is.
        return security == null ? 2 : security.mode;
    }

    @JSONField(serialize = false)
    public boolean isLostCar(){  //是否丢车
        return security != null && security.mode == 8;
    }

    //默认接听电话的号码
    public String getCalleeNum() {
        // Returns null when either security or its phone_notify object is missing.
        return security != null && security.phone_notify != null
                ? security.phone_notify.callee_num : null;
    }

    //是否为智能告警器
    @JSONField(serialize = false)
    public boolean isAlertor(){
        return func != null && func.isAlertor();
    }

    /**
     * 是否支持远程控制
     */
    @JSONField(serialize = false)
    public boolean hasRemoteCtrl(){
        return func !=null && func.hasRemoteCtrl();
    }

    //是否为中国移动车辆定位器
    @JSONField(serialize = false)
    public boolean isChinaMobileDev(){
        return model_type_id == 3;
    }

    //模块型号标识 5:代表G500
    public boolean isG500(){
        return model_type_id == 5;
    }

    //模块型号标识 12:代表摩托车
    public boolean isMotoBike(){
        return model_type_id == 12;
    }

    //模块型号标识 6:代表定位宝
    public boolean isActivate(){
        return model_type_id == 6;
    }

    //模块型号标识 11:装蓄电池
    public boolean isBattery(){
        return model_type_id == 11;
    }

    //固件版本号
    @JSONField(serialize = false)
    public String getProjectVersion(){
        return getProjectVersion(firm);
    }


    public static String getProjectVersion(String firmJson){
        String version = "";
        // Null, an empty string and the literal text null all give an empty version.
        if(TextUtils.isEmpty(firmJson) || firmJson.equals("null")){
            return version;
        }

        // Only text wrapped in braces is parsed as JSON. Any other text is returned unchanged.
        if(firmJson.startsWith("{") && firmJson.endsWith("}")){
            JSONObject json = null;
            try {
                json = new JSONObject(firmJson);
                // A missing version member or bad JSON throws JSONException, which is caught and
                // leaves the empty string. Otherwise a leading Project Version: label is removed
                // and the rest trimmed, so {"version":"Project Version: 1.2"} gives 1.2.
                version = json.getString("version");
                version = version.replaceFirst("Project Version:", "").trim();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            version = firmJson;
        }

        return version;
    }


    @JSONField(serialize = false)
    public boolean isWxNotify(){
        // Each notify check needs security, the nested switch object and a Switch equal to 1. If
        // any of these is missing the result is false.
        return security != null && security.wx_notify != null && security.wx_notify.Switch == 1;
    }

    @JSONField(serialize = false)
    public boolean isPhoneNotify(){
        return security != null && security.phone_notify != null && security.phone_notify.Switch == 1;
    }

    //服务套餐到期剩余天
    @JSONField(serialize = false)
    public boolean isServiceNormal(){
        // Service bands by left_days: isServiceNormal covers 30 and above, isServiceWarn and
        // isServiceDay both cover 1 to 30, isServiceDueTo covers -14 to 0, and isServiceNotUse
        // covers everything below -14.
        int serviceLeftDays = service.left_days;
        return serviceLeftDays >= 30;
    }

    @JSONField(serialize = false)
    public boolean isServiceWarn(){
        int serviceLeftDays = service.left_days;
        //0<x<=30天
        return serviceLeftDays <= 30
                && serviceLeftDays > 0;
    }

    //在服务剩余天数为负数的情况下, 小于负14天被认为是彻底的过期了
    //-14天<=x<=0
    @JSONField(serialize = false)
    public boolean isServiceDueTo(){
        int serviceLeftDays = service.left_days;

        return serviceLeftDays <= 0
                && serviceLeftDays >= -14;
    }

    @JSONField(serialize = false)
    public boolean isServiceDay(){
        int serviceLeftDays = service.left_days;
        return serviceLeftDays >= 1 && serviceLeftDays <= 30;
    }

    @JSONField(serialize = false)
    public boolean isServiceNotUse(){
        int serviceLeftDays = service.left_days;
        return serviceLeftDays < -14;
    }

    @JSONField(serialize = false)
    public String showServiceEndDays(){
        // Together these two checks cover every left_days of 0 or less. So any count that is not
        // positive shows 已过期, and a positive count shows the number with 天, for example 12 gives
        // 12天.
        if(isServiceDueTo() || isServiceNotUse()){
            return "已过期";
        }else{
            return service.left_days + "天";
        }
    }

    @JSONField(serialize = false)
    private Date getServiceEndDate(){
        // Starts from the current time, which stays the result unless a later end date is found.
        Date serviceVipEndDate = new Date();
        try{
            // end_date is used only when it is exactly 10 characters long and compares greater
            // than today's yyyy-MM-dd text. Both strings use that fixed format, so string order
            // matches date order. A renewal therefore extends from today or from the current end
            // date, whichever is later. If parsing fails, the current time is kept.
            if(service.end_date != null && service.end_date.length() == 10){
                Date now = serviceVipEndDate;
                if(service.end_date.compareTo(DateUtils.formatDate(now, "yyyy-MM-dd"))
                        > 0){

                    try {
                        serviceVipEndDate = DateUtils.parseDate(service.end_date, "yyyy-MM-dd");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return serviceVipEndDate;
    }

    @JSONField(serialize = false)
    public Date getServiceEndDate(ProductsModel.ProductModel product){
        Date endDate = getServiceEndDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        // Adds the months under Calendar rules, so a day past the end of a shorter target month
        // moves back to that month's last day.
        cal.add(Calendar.MONTH, product.service_months);

        return cal.getTime();
    }

    @JSONField(serialize = false)
    public Date getServiceEndDate(OrdersModel.OrderModel order){
        Date endDate = getServiceEndDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        // Works the same as the product overload, but uses the order's service_months.
        cal.add(Calendar.MONTH, order.service_months);

        return cal.getTime();
    }

    @JSONField(serialize = false)
    public int getPushIgoreTimePos(Context context){
        // Returns the index of the WarnIgnoreValue entry equal to ignore_notify_time, or 0 when
        // none matches, which is the same as matching the first entry. security must be set before
        // this is called.
        int[] values = context.getResources().getIntArray(R.array.WarnIgnoreValue);
        int pos = 0;
        for (int i = 0; i < values.length; i++) {
            if(values[i] == security.ignore_notify_time){
                pos = i;
                break;
            }
        }

        return pos;
    }

    @JSONField(serialize = false)
    public String getPushIgoreTime(){
        // Zero minutes shows 无. Any other count N shows as N分钟内.
        if(security.ignore_notify_time == 0){
            return "无";
        }else{
            return String.format("%s分钟内", security.ignore_notify_time);
        }
    }

    @JSONField(serialize = false)
    public boolean isAccNotify(){
        // Only an acc_on_notify of exactly 1 counts as on.
        return security != null && security.acc_on_notify == 1;
    }

    public String showDevName(){
        // A null or empty name falls back to the generic GPS label.
        if(TextUtils.isEmpty(name)){
            return "GPS定位器";
        }

        return name;
    }

    @Override
    public String toString() {
        return "DeviceInfoModel{" +
                "device_id=" + device_id +
                ", type=" + type +
                ", model_id=" + model_id +
                ", state=" + state +
                ", main_device=" + main_device +
                ", name='" + name + '\'' +
                ", sn='" + sn + '\'' +
                ", qr='" + qr + '\'' +
                ", pcb='" + pcb + '\'' +
                ", comm_mode=" + comm_mode +
                ", warranty='" + warranty + '\'' +
                ", origin_firm='" + origin_firm + '\'' +
                ", firm='" + firm + '\'' +
                ", model_type_id=" + model_type_id +
                ", func=" + func +
                ", security=" + security +
                ", service=" + service +
                '}';
    }
}
