/*
 * Holds a list of device messages, each with a type code, title, text and timestamp, and
 * classifies them by type. Types 50 and 51 are path records whose msg is JSON with begin and end
 * times. Type 01 is vibration, and its severity is read from msg. A fixed set of codes counts as
 * abnormal warnings, and size treats a missing array as empty.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;

import org.json.JSONException;
import org.json.JSONObject;

public class DevMsgsModel {
 public static final String TYPE_NOTIFI="1";
 public static final String TYPE_DIALOG="2";
 public DevMsg[] devmsg;
 public static class DevMsg {
  public String type;
  @Override
  public String toString() {
    return type+" "+title+" "+msg+" "+ts;
  }
  public String title;
  public String msg;
  public String ts;
  @JSONField(serialize=false)
  public boolean equalsDay(DevMsg devmsg){
	  // Compares the first ten characters of both timestamps; if either is ten characters or
	  // shorter, the result is false.
	  return ts.length() > 10 && devmsg.ts.length() > 10 ? ts.substring(0, 10).equals(devmsg.ts.substring(0, 10)) : false;
  }
  @JSONField(serialize=false)
  public String  getFoldReportDesc(){
	  return "01".equals(type) ? showVibrationDesc() : msg;
  }
  public @JSONField(serialize = false)
  String showVibrationDesc() {
    // Tests 10, then 20, then 30, so a msg containing both 10 and 30 reads as light vibration. No
    // match returns msg unchanged, and null stays null.
    return msg != null ? msg.contains("10") ? "车辆轻微震动" : (msg.contains("20") ? "车辆中等震动"
        : (msg.contains("30") ? "车辆严重震动" : msg)) : msg;
  }
  
  @JSONField(serialize = false)
  public boolean isPath(){
	  return "50".equals(type) || "51".equals(type);
  }
  
  @JSONField(serialize = false)
  public boolean isNormalPath(){
	  return "50".equals(type);
  }
  /** 
   * 异常告警类型:<br/>
  01 震动 {"10":"轻微震动","20":"中等震动","30":"严重震动"}, 仅严重震动属于异常<br/>
  05 断电报警 <br/>
  11 碰撞报警 <br/>
  09 断线告警 <br/>
  10 转移告警 <br/>
  12 ISNRAP告警 <br/>
  07 低电压告警 <br/>
   */
  @JSONField(serialize = false)
  public boolean isAbNormalWarn(){
	 // Because && binds tighter than ||, the msg check applies only to type 01.
	 return "01".equals(type) && msg.contains("30") || "05".equals(type) || "11".equals(type) 
       || "09".equals(type) || "10".equals(type) || "12".equals(type) || "07".equals(type) ;
  }
  
  @JSONField(serialize = false)
  public String getPathBeginTime() throws JSONException{
	  // Throws JSONException when msg is not a JSON object; a missing key yields an empty string.
	  return new JSONObject(msg).optString("begintime");
  }
  
  @JSONField(serialize = false)
  public String getPathEndTime() throws JSONException{
	  return new JSONObject(msg).optString("endtime");
  }
 }

 public @JSONField(serialize = false)
 int size() {
  return devmsg == null ? 0 : devmsg.length;
 }
}
