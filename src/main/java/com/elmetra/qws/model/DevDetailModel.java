/*
 * Holds one device's details as received from the server, and derives display text, flags and
 * dates from those raw fields. The status string drives the binding and lost-car checks, and
 * leftdays is split into non-overlapping ranges for warning, due and unused service. The
 * remote-control helpers map a function code to a text label, a button id and an icon. Getters
 * marked serialize=false are left out of fastjson output, so only the raw fields are written back.
 */
package com.elmetra.qws.model;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.activity.RemoteControlActivity;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.DecimalUtils;
import com.elmetra.submarine.R;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DevDetailModel implements Serializable {
	
	
	private static final long serialVersionUID = 1197692315711529373L;

	/**
	 * These constants match the string values of status; isBinded counts both 1 and 4 as bound.
	 */
	public final static String STATUS_BINDED = "1";
	public final static String STATUS_BINDING = "2";
	public final static String STATUS_CHECKING = "3";
	public final static String STATUS_LOSS_CAR = "4";
	
	public final static int NOTIFY_NO = 0;
	public final static int NOTIFY_YES = 1;
	 
	 public final static String MASTER = "1";
	 
	 /**
	  * getAlertor only ever produces these two values, never 0, although isAlertorEnable treats 0
	  * as its own state.
	  */
	 public final static int ALERTOR_NO = -1;
	 public final static int ALERTOR_HAS = 1;
	 
	 public final static int LOCMODEL_FRONT_LOADING = 1;
	 public final static int LOCMODEL_BACK_LOADING = 2;
	 
	 public final static int ALERTORSTATUS_FORTIFING = 1;
	 public final static int ALERTORSTATUS_FORTIFIED = 2;
	 public final static int ALERTORSTATUS_REMOVALING = 3;
	 public final static int ALERTORSTATUS_REMOVAL = 4;
	public String id;
	public String sn;
    public String name;
    public String status;	//1为已绑定 2为绑定中 3为审核中 4为寻车中
    public String qr;
    public String channel;
    public String bindeddate; //yyyy-MM-dd
    public int bindeddays;
    public String activateddate; //yyyy-MM-dd
    public String serviceenddate; //yyyy-MM-dd
	public int leftdays; //表示服务到期的天数,用于显示服务剩余天数/服务已过期
    public int locmodeltype; //定位设备类型 1 前装 2 后装
    public String isMaster;
    public String channeltheme;
    public int bindedusernum;
    public int remotepower; //0表示无 1表示有
    public int acc;//0未开锁 1已开锁
    public int accnotify;//0表示关  1表示开
    public int alertor; //是否支持报警 -1不支持 0关闭 1开启
    public int lostid;
    public String locatorfirmver;
    public int alertorremotectrl; // 蓝牙是否在线	0为离线,1为在线
    /**
     * hasFunc reports true as soon as any entry here is nonzero.
     */
    public int alertorremotectrlfunc[]; 	// 远程控制功能 0为不支持,1为支持   0:设防		1:撤防	2:开电门	3:关电门	4:开启座桶	5:开中撑锁	6.寻车
    public int alertorremotectrlfuncseq[];
    public int pushignoretime;
    public String alertorversion;
    
    public boolean isBinded(){
    	// Status 4 also counts as bound; any other value, including null, gives false.
    	return ("1".equals(status) || "4".equals(status))  ? true : false;
    }
    
	@JSONField(serialize=false)
	private Date getServiceEndDate(){
		if (!TextUtils.isEmpty(serviceenddate)) {
			try {
				return DateUtils.parseDate(serviceenddate, "yyyy-MM-dd");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new Date();
	}
	
	@JSONField(serialize=false)
    public Date getServiceEndDate(ProductsModel.ProductModel  product){
        // When leftdays is negative, the lapsed days are added before the months. Example: with
        // leftdays -5 and service_months 12, the result is the stored end date plus 5 days, then
        // plus 12 months.
        Calendar c= Calendar.getInstance();
        c.setTime(getServiceEndDate());
        if (leftdays < 0) {
        	c.add(Calendar.DAY_OF_YEAR, -leftdays);
		}
        c.add(Calendar.MONTH, product.service_months);
        return  c.getTime();

    }
	@JSONField(serialize=false)
    public Date getServiceEndDate(OrdersModel.OrderModel  product){
        // Uses the same calculation as the product overload, but reads service_months from the
        // order.
        Calendar c= Calendar.getInstance();
        c.setTime(getServiceEndDate());
        if (leftdays < 0) {
			c.add(Calendar.DAY_OF_YEAR, -leftdays);
		}
        c.add(Calendar.MONTH, product.service_months);
        return  c.getTime();

    }
   @JSONField(serialize=false)
    public String getProjectVersion(){
	   // Returns empty when locatorfirmver is empty or is the literal text null. It also returns
	   // empty when a brace-wrapped value is not valid JSON or has no version key.
	   String version = "";
	   if (!TextUtils.isEmpty(locatorfirmver) && !locatorfirmver.equals("null")) {
		   version = locatorfirmver;
		   if (locatorfirmver.startsWith("{") && locatorfirmver.endsWith("}")){
			   try {
				   version = new JSONObject(locatorfirmver).getString("version");
			   } catch (JSONException e) {
				   return "";
			   }
		   }
		   // Strips a leading Project Version: label and trims, so Project Version: X1 becomes X1.
		   version = version.replaceFirst("Project Version:", "").trim();
	   }
	   return version;
    }
	
   @JSONField(serialize=false)
   public String getPushIgoreTime(){
	   // Zero shows a fixed "none" label; any other value is formatted as a within-N-minutes
	   // label.
	   return  pushignoretime == 0 ? "无":String.format("%s分钟内", pushignoretime);
   }
   
   @JSONField(serialize=false)
   public int getPushIgoreTimePos(Context context){
	   // Looks up the position of pushignoretime in the WarnIgnoreValue resource array. A value
	   // that is not listed maps to position 0.
	   int [] t_pushtimes = context.getResources().getIntArray(R.array.WarnIgnoreValue);
	   for (int i = 0; i < t_pushtimes.length; i++) {
		   if (t_pushtimes[i] == pushignoretime) {
			   return i;
		   }
	   }
	   return 0;
   }
   
   @JSONField(serialize=false)
   public boolean hasFunc(){
	   if (alertorremotectrlfunc != null) {
		   for (int i : alertorremotectrlfunc) {
			   if (i != 0) {
				   return true;
			   }
		}
		   return false;
	   }
	   return false;
   }

   @JSONField(serialize=false)
   public String getFuncName(int func){
    	// Codes outside 0 to 9 return an empty string.
    	String name = "";
    	switch (func) {
		case 0:
			name = "设防";
			break;
		case 1:
			name = "撤防";
			break;
		case 2:
			name = "开电门";
			break;
		case 3:
			name = "关电门";
			break;
		case 4:
			name = "开启座桶";
			break;
		case 5:
			name = "开中撑锁";
			break;
		case 6:
			name = "寻车";
			break;
		case 7:
			name = "开龙头锁";
			break;
		case 8:
			name = "一键启动";
			break;
		case 9:
			name = "追车报警";
			break;
		default:
			break;
		}
    	return name;
    }
   
    public int getBtnresid(int func){
    	// Maps a function code to a layout button id; unknown codes give 0.
    	int id = 0;
    	switch (func) {
		case 0:
			id = R.id.btnFortified;
			break;
		case 1:
			id = R.id.btnRemoval;
			break;
		case 2:
			id = R.id.btnOpenSwitch;
			break;
		case 3:
			id = R.id.btnCloseSwitch;
			break;
		case 4:
			id = R.id.btnOpenBarrel;
			break;
		case 5:
			id = R.id.btnMiddleLock;
			break;
		case 6:
			id = R.id.btnFindCar;
			break;
		case 7:
			id = R.id.btnTapLock;
			break;
		case 8:
			id = R.id.btnOneKeyStart;
			break;
		case 9:
			id = R.id.btnCarAlarm;
			break;
		default:
			id = 0;
			break;
		}
    	return id;
    }
    
    // 0:设防		1:撤防	2:开电门	3:关电门	4:开启座桶	5:开中撑锁	6.寻车
    public int getFuncSrcid(int func, int position){
    	// Code 6 chooses between two find-car icons depending on whether
    	// RemoteControlActivity.isTopRow accepts position. Code 7 and any code outside 0 to 9 give
    	// 0.
    	int id = 0;
    	switch (func) {
		case 0:
			id = R.drawable.ic_fortified;
			break;
		case 1:
			id = R.drawable.ic_removal;
			break;
		case 2:
			id = R.drawable.ic_openswitch;
			break;
		case 3:
			id = R.drawable.ic_closeswitch;
			break;
		case 4:
			id = R.drawable.ic_openbarrel;
			break;
		case 5:
			id = R.drawable.ic_stay_in_lock;
			break;
		case 6:
			if (RemoteControlActivity.isTopRow(position)) {
				id = R.drawable.ic_find_text_car;
			} else {
				id = R.drawable.ic_find_car2;
			}
			break;
		case 7:{
			id = 0;
		}
			break;
		case 8:
			id = R.drawable.ic_one_key_start;
			break;
		case 9:
			id = R.drawable.ic_car_alarm;
			break;
		}
    	return id;
    }
    @JSONField(serialize=false)
    public String[] showBindeddays(){
    	// Index 0 holds the number and index 1 the unit label. Under 365 days the raw day count is
    	// shown; otherwise years with one decimal are shown, e.g. 400 days gives 400/365, about
    	// 1.1.
    	String[] serveDay = new String[2];
    	if (bindeddays < 365) { //小于一年, 显示为天数
    		serveDay[0] = String.valueOf(bindeddays);
    		serveDay[1] = "天";
		}else {
			serveDay[0] = String.valueOf(DecimalUtils.format(bindeddays / 365f, "#.#"));
			serveDay[1] = "年";
		}
    	return serveDay;
    }
    @JSONField(serialize=false)
    public String showName(){
    	// Falls back to a fixed default name when name is empty.
    	return TextUtils.isEmpty(name) ? "360骑卫士电动车" : name;
    }
    
    @JSONField(serialize=false)
    public String showStatus(Context c){
    	// Only status 3 reads a string resource, and only when a Context is given. The other known
    	// codes use fixed labels, and anything else, including null, shows an "unknown" label.
    	return "3".equals(status) ? (c == null ? "等待审核":c.getString(R.string.msg_wait_check)) : "2".equals(status) ? "绑定中" : 
    		"1".equals(status) ? "已绑定" : "4".equals(status) ? "寻车中" : "未知"; 
    }
    @JSONField(serialize=false)
    public String showBindedDays(){
		// Adds bindeddays to bindeddate, so 30 days gives the date 30 days later in yyyy-MM-dd.
		// Returns null when bindeddate is empty or cannot be parsed.
		if (!TextUtils.isEmpty(bindeddate)) {
			Calendar d = Calendar.getInstance();
			try {
				d.setTime(DateUtils.parseDate(bindeddate, "yyyy-MM-dd"));
				d.add(Calendar.DAY_OF_YEAR, bindeddays);
				return DateUtils.formatDate(d.getTime(), "yyyy-MM-dd");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
    }
	@JSONField(serialize=false)
    public String showServiceEndDays(){ 
		// The two checks together cover every leftdays of zero or below, so only positive values
		// show a day count.
		return (isServiceDueTo() || isServiceNotUse()) ? "已过期" : leftdays + "天";
	}	
	@JSONField(serialize=false)
    public boolean isLostCar(){
		return "4".equals(status);
	}
	@JSONField(serialize=false)
    public boolean isMaster(){
		return MASTER.equals(isMaster);
	}
	@JSONField(serialize=false)
    public boolean isRemotePower(){
		return remotepower == 1;
	}
	
	@JSONField(serialize=false)
    public boolean isAccNotify(){
		return accnotify == 1;
	}
	
	@JSONField(serialize=false)
    public boolean isAccOpened(){
		return acc == 1;
	}
	
	@JSONField(serialize=false)
	public boolean isAlertor(){
		return alertor == ALERTOR_HAS;
	}
	
	@JSONField(serialize=false)
	public int getAlertor(boolean isHas){
		return isHas ? ALERTOR_HAS : ALERTOR_NO;
	}
	
	@JSONField(serialize=false)
	public boolean isAlertorEnable(){
		return alertor != 0;
	}
	
	@JSONField(serialize=false)
  public boolean isLocatorConnmode(){
		return alertorremotectrl == 1;
	}
	
	@JSONField(serialize=false)
    public boolean isServiceDueTo(){
	     // Zero down to -14 counts as due. Values below -14 belong to isServiceNotUse, so the two
	     // ranges never overlap.
	     return (leftdays <= 0&&leftdays>=-14) ? true : false; 	
    }
	@JSONField(serialize=false)	
	public boolean isServiceNotUse(){
	     return (leftdays < -14) ? true : false; 
	}
	
	/**
	 * isWxNotify needs wx to be present and notify to equal NOTIFY_YES.
	 */
	public static class WxNotify implements Serializable{
		public String label;
		public int notify;
		public String nickname;
	}	
	public WxNotify wx;
	@JSONField(serialize=false)
	public boolean isWxNotify(){
		return wx != null && wx.notify == NOTIFY_YES;
	}
	public static class PhoneNotify implements Serializable{
		public int total;
		public int already;
		public String callernum;
		public String calleenum;
		public String label;
		public int notify;
	}
	public PhoneNotify phone;
	@JSONField(serialize=false)
	public boolean isPhoneNotify(){
		return phone != null && phone.notify == NOTIFY_YES;
	}

	@JSONField(serialize=false)
	public boolean isServiceWarn(){
	     // Warns for 1 to 15 days left, inclusive; 0 and below fall to the expired checks instead.
	     return (leftdays <= 15 && leftdays > 0) ? true : false; 
	}
	
	public int featureintegrity; //0表示未完善 1表示已完善
	public int locatorconnmode;//0表示连接 1表示蓝牙连接
	public String company;
	public String custservicenum;
	public String distchannel;
	public String locwarranty;
	public String pic_small;
	public String pic_big;
	public String brand;
	public int brandid; //-1 表示渠道未办卡
	public String custbrand;
	public String model;
	public AlertorSoundModel alertor_sound;
	public AlertStatusModel alertstatus;
	public int alertorstatus; //0为布防  1为设防中 , 2为已设防 
							//,3为撤防中,  4为已撤 , -1为用户内存中的状态
    
	@JSONField(serialize=false)
	public boolean isChangeAlertStatus(AlertStatusModel as){
		// Counts a change only when security or acc differs and the incoming model reports that
		// same flag as set, so a flag turning off is not a change. alertstatus is dereferenced
		// without a null check, so it must be set.
		if ((alertstatus.security != as.security && as.isSecurity()) || (alertstatus.acc != as.acc && as.isAcc())) {
			return true;
		}
		return false;
	}
	
	@JSONField(serialize=false)
	public boolean isChinaMobileDev(){
		return locmodeltype == 3;
	}
	
	public boolean isG500()
	  {
	    return this.locmodeltype == 5;
	  }
	
	@JSONField(serialize=false)
	public String getBrand(){
		// A positive brandid selects brand; zero or negative, such as -1, falls back to custbrand.
		return brandid > 0 ? brand : custbrand;
	}

}
