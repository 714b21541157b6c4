/*
 * Describes which remote controls a device supports and maps them to button ids, icons and labels.
 * The three static arrays are parallel: index i names the same control in each of them, and
 * remote_ctrl_func[i] equal to 1 switches that control on. The getEnableFunc methods walk the
 * arrays in step, so reordering one array without the others mismatches ids, icons and labels.
 */
package com.elmetra.qws.model.bike;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.model.AlertorSoundModel;
import com.elmetra.submarine.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlertorInfoModel implements Serializable{
    /**
     * Order matters: isOpenBarrelFun and isMiddleLockFun read flags 4 and 5, which line up with
     * btnOpenBarrel and btnMiddleLock here.
     */
    public static final int remote_ctrl_id[] = {R.id.btnFortified, R.id.btnRemoval, R.id.btnOpenAcc, R.id.btnCloseAcc,
     R.id.btnOpenBarrel, R.id.btnMiddleLock, R.id.btnFindCar,
     R.id.btnTapLock, R.id.btnOneKeyStart, R.id.btnCarWarn};
    public static final int remote_ctrl_icon[] = {R.drawable.icon_fortified, R.drawable.icon_removal, R.drawable.icon_acc_open, R.drawable.icon_acc_close,
    		R.drawable.icon_open_barrel, R.drawable.icon_middle_lock, R.drawable.icon_find_car,
            R.drawable.icon_tap_lock, R.drawable.ic_one_key_start, R.drawable.icon_car_warn};
    public static final String remote_ctrl_text[] = {"设防", "撤防", "开电门", "关电门", "开座桶", "开中撑锁", "寻车",
            "开龙头锁", "一键启动", "追车报警"};
	public int remote_ctrl;
	/**
	 * One flag per control, aligned with the static arrays; only the value 1 enables a control.
	 */
	public int []remote_ctrl_func;
	
	public int Switch; 

	public String version;
	
	/** 终端支持的声音配置 */
    public AlertorSoundModel alertor_sound;

	/**
	 * Same test as isRemoteCtrl; only a remote_ctrl of exactly 1 counts.
	 */
	@JSONField(serialize = false)
	public boolean hasRemoteCtrl(){
		return this.remote_ctrl == 1;
	}
	
	@JSONField(serialize = false)
	public List<Integer> getEnableFuncId() {

        List<Integer> enableFunc = new ArrayList<>(remote_ctrl_func.length);
        // Stops at the shorter of the flag array and the id array, so flags beyond the known
        // controls are ignored; for example, flags {1,0,1} yield btnFortified and btnOpenAcc.
        for (int i = 0; i < remote_ctrl_func.length && i < remote_ctrl_id.length; i++) {
            if (remote_ctrl_func[i] == 1) {
                enableFunc.add(remote_ctrl_id[i]);
            }
        }

        return enableFunc;
    }

    @JSONField(serialize = false)
	public List<Integer> getEnableFuncIcon() {

        List<Integer> enableFunc = new ArrayList<>(remote_ctrl_func.length);
        for (int i = 0; i < remote_ctrl_func.length && i < remote_ctrl_icon.length; i++) {
            if (remote_ctrl_func[i] == 1) {
                enableFunc.add(remote_ctrl_icon[i]);
            }
        }

        return enableFunc;
    }

    @JSONField(serialize = false)
	public List<String> getEnableFuncText() {

        List<String> enableFunc = new ArrayList<>(remote_ctrl_func.length);
        for (int i = 0; i < remote_ctrl_func.length && i < remote_ctrl_text.length; i++) {
            if (remote_ctrl_func[i] == 1) {
                enableFunc.add(remote_ctrl_text[i]);
            }
        }

        return enableFunc;
    }
	
	@JSONField(serialize = false)
	public boolean isMiddleLockFun(){
		// The null and length checks guard index 5, so a missing or short flag array reads as
		// unsupported rather than failing.
		return (remote_ctrl_func != null) && (remote_ctrl_func.length > 5) && (remote_ctrl_func[5] == 1);
	}

    @JSONField(serialize = false)
    public boolean isOpenBarrelFun(){
        return (remote_ctrl_func != null) && (remote_ctrl_func.length > 4) && (remote_ctrl_func[4] == 1);
    }

    @JSONField(serialize = false)
	public boolean isRemoteCtrl() {
		return remote_ctrl == 1;
	}
}
