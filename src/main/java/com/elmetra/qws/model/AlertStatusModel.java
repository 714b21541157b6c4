/*
 * Holds a device's acc and security codes as public fields and maps them to labels, drawable ids
 * and flags using the same code tables as AlertStatusDao, but on an in-memory object rather than a
 * database row. Each derived getter is marked serialize = false, so fastjson leaves these derived
 * values out of its output.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.submarine.R;

import java.io.Serializable;

public class AlertStatusModel implements Serializable {

    public int acc;
    public int security;

    public static final int ACC_CLOSE = 4;

    private static final long serialVersionUID = 928004300423141908L;

    @JSONField(serialize = false)
    public boolean isHiddenSecurity() {
        // Only -2 through 4 are shown; -1, values below -2 and values above 4 are hidden.
        return (security == -1 || security < -2 || security > ACC_CLOSE);
    }

    @JSONField(serialize = false)
    public String getSecurityV2() {
        // 2 and 3 share the first label, 1 and 4 the second, and everything else gets the third.
        if (security == 2 || security == 3) {
            return "设防";
        } else if (security == 4 || security == 1) {
            return "撤防";
        } else {
            return "设/撤防未知";
        }
    }

    /**
     * Pairs 2 and 3 with icon_shefang and 1 and 4 with icon_chefang, as
     * AlertStatusDao.getSecurityIconV2 does. Unknown codes get their own icon.
     */
    @JSONField(serialize = false)
    public int getSecurityIconV2() {
        if (security == 2 || security == 3) {
            return R.drawable.icon_shefang;
        } else if (security == 4 || security == 1) {
            return R.drawable.icon_chefang;
        } else {
            return R.drawable.icon_shechefang_unknow;
        }
    }

    @JSONField(serialize = false)
    public String getAcc() {
        if (acc == 2) {
            return "电门开启";
        } else if (acc == ACC_CLOSE) {
            return "电门关闭";
        } else {
            return "状态未知";
        }
    }

    @JSONField(serialize = false)
    public int getSecurityIcon() {
        if (security == 1) {
            return R.drawable.ic_state_removal;
        } else if (security == 2) {
            return R.drawable.ic_state_fortified;
        } else if (security == 3) {
            return R.drawable.ic_state_fortified;
        } else if (security == 4) {
            return R.drawable.ic_state_removal;
        } else {
            return R.drawable.ic_state_fortified;
        }
    }

    @JSONField(serialize = false)
    public int getAccIcon() {
        if (acc == 1) {
            return R.drawable.ic_state_close_switch;
        } else if (acc == 2) {
            return R.drawable.ic_state_open_switch;
        } else if (acc == 3) {
            return R.drawable.ic_state_open_switch;
        } else if (acc == ACC_CLOSE) {
            return R.drawable.ic_state_close_switch;
        } else {
            // 2 and 3 give the open icon; 1, 4 and all other codes give the closed one.
            return R.drawable.ic_state_close_switch;
        }
    }

    /**
     * Final means security is 2 or 4 (ACC_CLOSE); 1 and 3 are not.
     */
    @JSONField(serialize = false)
    public boolean isSecurityFinalState() {
        return security == 2 || security == ACC_CLOSE;
    }

    @JSONField(serialize = false)
    public boolean isAccFinalState() {
        return acc == 2 || acc == ACC_CLOSE;
    }

    /** The alarm is armed. */
    @JSONField(serialize = false)
    public boolean isSecurity() {
        // Narrower than isSecurityFinalState, which also accepts 4.
        return security == 2;
    }

    /** The power (acc) is on. */
    @JSONField(serialize = false)
    public boolean isAcc() {
        // Only 2 counts here, while isAccFinalState also accepts ACC_CLOSE.
        return acc == 2;
    }

}
