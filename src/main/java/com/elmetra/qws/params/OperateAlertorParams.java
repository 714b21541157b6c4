/*
 * Describes one remote-control command for a bike and maps its results to user messages. A setter
 * such as fortified or findCar picks command and commandparams, and the same object is then
 * reused. getRemoteControlPrepare gives the prompt when the command is sent.
 * getRemoteControlProgress turns a request result and a polled AlertStatusModel into a progress,
 * success or failure message. isLastStatus decides when polling may stop. One-key start compares
 * polls with currAcc, so setCurrAcc must be called with the starting acc before those checks.
 */
package com.elmetra.qws.params;

import com.elmetra.qws.model.AlertStatusModel;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateAlertorParams {
	
	public static final String FORTIFIED_PROCESS = "正在设防...",
			FORTIFIED_SUCCESS = "设防成功",
			FORTIFIED_FAILED = "设防失败";
	
	public static final String REMOVAL_PROCESS = "正在撤防...",
			REMOVAL_SUCCESS = "撤防成功",
			REMOVAL_FAILED = "撤防失败";
	
	public static final String ACC_OPEN_PROCESS = "正在打开电门...",
			ACC_OPEN_SUCCESS = "开电门成功",
			ACC_OPEN_FAILED = "开电门失败";
	
	public static final String ACC_CLOSE_PROCESS = "正在关闭电门...",
			ACC_CLOSE_SUCCESS = "关电门成功",
			ACC_CLOSE_FAILED = "关电门失败 ";
	
	public static final String OPEN_BARREL_PROCESS = "开启坐桶锁指令已发送 ",
			OPEN_BARREL_SUCCESS = "开启坐桶锁指令已发送",
			OPEN_BARREL_FAILED = "开启座桶锁失败";
	
	public static final String MIDDLE_LOCK_PROCESS = "开启中撑锁中",
			MIDDLE_LOCK_SUCCESS = "开启中撑锁指令发送成功",
			MIDDLE_LOCK_FAILED = "开启中撑锁失败";

	public static final String HONKING_FAILED = "寻车失败",
			HONKING_PROCESS = "寻车指令已发送",
			HONKING_SUCCESS = "寻车指令已发送";	

	public static final String KEY_START_PROCESS = "正在一键启动...",
			KEY_START_SUCCESS = "一键启动成功",
			KEY_START_FAILED = "一键启动失败";
	
	public static final String CAR_ALARM_PROCESS = "追车报警指令已发送 ",
			CAR_ALARM_SUCCESS = "追车报警指令已发送",
			CAR_ALARM_FAILED = "追车报警失败";
	
	public static final String TAP_LOCK_PROCESS = "开启龙头锁中",
			TAP_LOCK_SUCCESS = "开启龙头锁成功",
			TAP_LOCK_FAILED = "开启龙头锁失败";

	/**遥控类型*/
	public static final int COMMAND_FORTIFIED = 1,
			COMMAND_REMOVAL = 2,
			COMMAND_SWITCH = 3, 
			COMMAND_HONKING = 4,  
			COMMAND_OPEN_BARREL = 5, 
			COMMAND_MIDDLE_LOCK = 6,
			COMMAND_TAP_LOCK = 7,
			COMMAND_ONE_KEY_START = 8,
			COMMAND_CAR_ALARM = 9;
	
	/**
	 * command is set only by the setter methods below. currAcc is the acc value recorded before a
	 * one-key start.
	 */
	public int bikeid, deviceid, command, currAcc;
	/** The older screens' device id: the bike id as text, as ApiService takes it. */
	public String devid;
	/**
	 * Holds {"type":1} or {"type":2} for fortify and switch commands, and null for every other
	 * command.
	 */
	public JSONObject commandparams;
	
	/**
	 * 是否需要响应
	 */
	public boolean isNeedResponse(){
		// Each test is evaluated. The result is false only for honking, open barrel, middle lock
		// and car alarm. It is true for every other command, including an unset 0.
		return  COMMAND_HONKING != command &
				COMMAND_OPEN_BARREL != command &
				COMMAND_MIDDLE_LOCK != command &
				COMMAND_CAR_ALARM != command;
	}
	
	public boolean isOneKeyStart(){
		return COMMAND_ONE_KEY_START == command;
	}
	
	/**
	 * Record the acc seen before a one-key start, because success is later detected as acc
	 * differing from this value.
	 */
	public void setCurrAcc(int currAcc){
		this.currAcc = currAcc;
	}
	
	/**
	 * Both fortify setters use COMMAND_FORTIFIED; only the type differs, 1 here and 2 in
	 * muteFortified.
	 */
	public void fortified(){
		command = COMMAND_FORTIFIED;
		commandparams = new JSONObject();
		try {
			commandparams.put("type", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 静音设防
	 */
	public void muteFortified(){
		command = COMMAND_FORTIFIED;
		commandparams = new JSONObject();
		try {
			commandparams.put("type", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void removal(){
		command = COMMAND_REMOVAL;
		// Clearing the params keeps a type left by an earlier command on this reused object from
		// being sent with removal.
		commandparams = null;
	}
	
	/**
	 * 开电门
	 */
	public void openSwitch(){
		// Open uses type 1 and close uses type 2. The prepare and progress methods read this type
		// to choose open or close messages.
		command = COMMAND_SWITCH;
		commandparams = new JSONObject();
		try {
			commandparams.put("type", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 关电门
	 */
	public void closeSwitch(){
		command = COMMAND_SWITCH;
		commandparams = new JSONObject();
		try {
			commandparams.put("type", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 开座桶锁
	 */
	public void openBarrel(){
		command = COMMAND_OPEN_BARREL;
		commandparams = null;
	}
	
	/**
	 * 中撑锁
	 */
	public void middleLock(){
		command = COMMAND_MIDDLE_LOCK;
		commandparams = null;
	}
	
	/**
	 * 龙头锁
	 */
	public void tapLock(){
		command = COMMAND_TAP_LOCK;
		commandparams = null;
	}
	
	/**
	 * 寻车
	 */
	public void findCar(){
		command = COMMAND_HONKING;
		commandparams = null;
	}
	
	/**
	 * 一键启动
	 */
	public void oneKeyStart(){
		command = COMMAND_ONE_KEY_START;
		commandparams = null;
	}
	
	/**
	 * 追车报警
	 */
	public void carAlarm(){
		command = COMMAND_CAR_ALARM;
		commandparams = null;
	}
	
	/**
	 * 指令发出时的提示
	 */
	public String getRemoteControlPrepare(){
		// Returns null when no known command is set, or when the switch type can't be read.
		if(COMMAND_FORTIFIED == command){
			return FORTIFIED_PROCESS;
		}else if(COMMAND_REMOVAL == command){
			return REMOVAL_PROCESS;
		}else if(COMMAND_SWITCH == command){
			try {
				// Any type other than 1 is treated as closing.
				if(1 == commandparams.getInt("type")){
					return ACC_OPEN_PROCESS;
				}else{
					return ACC_CLOSE_PROCESS;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(COMMAND_OPEN_BARREL == command){
			return OPEN_BARREL_PROCESS;
		}else if(COMMAND_MIDDLE_LOCK == command){
			return MIDDLE_LOCK_PROCESS;
		}else if(COMMAND_HONKING == command){
			return HONKING_PROCESS;
		}else if(COMMAND_ONE_KEY_START == command){
			return KEY_START_PROCESS;
		}else if(COMMAND_CAR_ALARM == command){
			return CAR_ALARM_PROCESS;
		}else if(COMMAND_TAP_LOCK == command){
			return TAP_LOCK_PROCESS;
		}
		return null;
	}
	
	/**
	 * alarmModel is read only for fortify, removal, switch and one-key start, and only when
	 * success is true. It must be non-null in those cases. A failed request always yields the
	 * failure message.
	 */
	public String getRemoteControlProgress(boolean success, AlertStatusModel alarmModel){
		if(COMMAND_FORTIFIED == command){
			// security 1 means fortifying is still in progress and 2 means it is done. For
			// example, a successful poll with security 1 keeps showing 正在设防..., while one with
			// security 3 reports failure.
			if(success && (alarmModel.security==1 || alarmModel.security==2)){
				return alarmModel.security==1 ? FORTIFIED_PROCESS : FORTIFIED_SUCCESS;
			}else{
				return FORTIFIED_FAILED;
			}
		}else if(COMMAND_REMOVAL == command){
			// For removal, security 3 is in progress and 4 is done. Any other value is failure.
			if(success && (alarmModel.security==3 || alarmModel.security==4)){
				return alarmModel.security==3 ? REMOVAL_PROCESS : REMOVAL_SUCCESS;
			}else{
				return REMOVAL_FAILED;
			}
		}else if(COMMAND_SWITCH == command){
			try {
				if(1 == commandparams.getInt("type")){
					// Opening accepts acc 1 (in progress) or 2 (done). Closing below accepts 3 or
					// 4.
					if(success && (alarmModel.acc==1 || alarmModel.acc==2)){
						return alarmModel.acc==1 ? ACC_OPEN_PROCESS : ACC_OPEN_SUCCESS;
					}else{
						return ACC_OPEN_FAILED;
					}
				}else{
					if(success && (alarmModel.acc==3 || alarmModel.acc==4)){
						return alarmModel.acc==3 ? ACC_CLOSE_PROCESS : ACC_CLOSE_SUCCESS;
					}else{
						return ACC_CLOSE_FAILED;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(COMMAND_OPEN_BARREL == command){
			return success ? OPEN_BARREL_SUCCESS : OPEN_BARREL_FAILED;
		}else if(COMMAND_MIDDLE_LOCK == command){
			return success ? MIDDLE_LOCK_SUCCESS : MIDDLE_LOCK_FAILED;
		}else if(COMMAND_HONKING == command){
			return success ? HONKING_SUCCESS : HONKING_FAILED;
		}else if(COMMAND_ONE_KEY_START == command){
			if(success){
				// Success needs acc to differ from currAcc and to satisfy isAccFinalState. For
				// example, with currAcc 2, a poll still showing acc 2 keeps the progress message.
				if(currAcc!=alarmModel.acc && alarmModel.isAccFinalState()){
					return KEY_START_SUCCESS;
				}else{
					return KEY_START_PROCESS;
				}
			}else{
				return KEY_START_FAILED;
			}
		}else if(COMMAND_CAR_ALARM == command){
			return success ? CAR_ALARM_SUCCESS : CAR_ALARM_FAILED;
		}else if(COMMAND_TAP_LOCK == command){
			return success ? TAP_LOCK_SUCCESS : TAP_LOCK_FAILED;
		}
		// Null for an unknown command or an unreadable switch type.
		return null;
	}
	
	/**
	 * 是否发送消息时的最后状态
	 */
	public boolean isLastStatus(boolean success, AlertStatusModel alarmModel){
		// Callers poll until this returns true. Commands that need no state change end after the
		// first successful response.
		if(!success){//请求失败，轮询到此为止
			return true;
		}
		// Fortify and removal both stop once the security state is final, whichever direction it
		// went.
		if(COMMAND_FORTIFIED == command||COMMAND_REMOVAL == command){
			return alarmModel.isSecurityFinalState();
		}else if(COMMAND_SWITCH == command){
			return alarmModel.isAccFinalState();
		}else if(COMMAND_OPEN_BARREL == command||
				COMMAND_MIDDLE_LOCK == command||
				COMMAND_HONKING == command||
				COMMAND_TAP_LOCK == command||
				COMMAND_CAR_ALARM == command){
			return true;
		}else if(COMMAND_ONE_KEY_START == command){
			// While acc still equals currAcc, polling continues, so an unchanged starting state
			// never ends it even if isAccFinalState accepts it.
			if(currAcc!=alarmModel.acc){
				return alarmModel.isAccFinalState();
			}else{
				return false;
			}
		}else{
			// Unknown commands return false here, so only a failed request ends their
			// polling.
			return false;
		}
	}
}
