/*
 * Looks up a device's stored alert status row through LitePal and maps its integer security and
 * acc codes to labels, drawable ids and flags. Every instance method queries again through
 * findAlertStatus, so each result reflects the row as stored at call time. A missing row is
 * reported according to the return type: null for text, -1 for icon ids and false for flags.
 */
package com.elmetra.qws.litepal.db;

import com.elmetra.qws.litepal.Model.AlertStatusDbModel;
import com.elmetra.submarine.R;

import java.util.List;

import org.litepal.crud.DataSupport;

public class AlertStatusDao {

    /**
     * Compared against both acc and security codes in the methods below, where it stands for the
     * value 4.
     */
    public static final int ACC_CLOSE = 4;

    private static final long serialVersionUID = 928004300423141908L;

    /**
     * Returns the first row whose dev_id matches, or null when none is stored; any further rows
     * with the same id are ignored.
     */
    public static AlertStatusDbModel findAlertStatus(int deviceId) {
        List<AlertStatusDbModel> alertStatusDbModels = DataSupport.where("dev_id = ?", String.valueOf(deviceId)).find(AlertStatusDbModel.class);
        if (alertStatusDbModels != null && alertStatusDbModels.size() > 0)
            return alertStatusDbModels.get(0);
        else return null;
    }

    public boolean isHiddenSecurity(int deviceId) {
        AlertStatusDbModel alertStatusDbModel = findAlertStatus(deviceId);
        if (alertStatusDbModel != null) {
            int security = alertStatusDbModel.getSecurity();
            // Only -2 through 4 are shown; for example -1, -3 and 5 are hidden, while -2 and 0 are
            // not.
            return (security == -1 || security < -2 || security > ACC_CLOSE);
        }
        return false;
    }

    public String getSecurityTextV2(int deviceId) {
        AlertStatusDbModel alertStatusDbModel = findAlertStatus(deviceId);
        if (alertStatusDbModel != null) {
            int security = alertStatusDbModel.getSecurity();
            // Codes 2 and 3 share one label, 1 and 4 share another, and every other code,
            // including 0 and negatives, falls to the third.
            if (security == 2 || security == 3) {
                return "设防";
            } else if (security == 4 || security == 1) {
                return "撤防";
            } else {
                return "设/撤防未知";
            }
        } else return null;

    }

    public int getSecurityIconV2(int deviceId) {
        AlertStatusDbModel alertStatusDbModel = findAlertStatus(deviceId);
        if (alertStatusDbModel != null) {
            int security = alertStatusDbModel.getSecurity();
            if (security == 2 || security == 3) {
                return R.drawable.icon_shefang;
            } else if (security == 4 || security == 1) {
                return R.drawable.icon_chefang;
            } else {
                // Unknown codes yield 0, which keeps them apart from the -1 returned when no row
                // exists.
                return 0;
            }
        } else
            return -1;
    }

    public String getAccText(int deviceId) {
        AlertStatusDbModel alertStatusDbModel = findAlertStatus(deviceId);
        if (alertStatusDbModel != null) {
            int acc = alertStatusDbModel.getAcc();
            // Only 2 and ACC_CLOSE have their own labels here; 1 and 3 fall to the third label
            // even though getAccIcon maps them to specific icons.
            if (acc == 2) {
                return "电门开启";
            } else if (acc == ACC_CLOSE) {
                return "电门关闭";
            } else {
                return "状态未知";
            }
        } else
            return null;
    }

    public int getSecurityIcon(int deviceId) {
        AlertStatusDbModel alertStatusDbModel = findAlertStatus(deviceId);
        if (alertStatusDbModel != null) {
            int security = alertStatusDbModel.getSecurity();
            if (security == 1) {
                return R.drawable.ic_state_removal;
            } else if (security == 2) {
                return R.drawable.ic_state_fortified;
            } else if (security == 3) {
                return R.drawable.ic_state_fortified;
            } else if (security == 4) {
                return R.drawable.ic_state_removal;
            } else {
                // Any code other than 1 to 4 gets the same icon as 2 and 3, so the icon alone
                // cannot tell an unknown code from these two.
                return R.drawable.ic_state_fortified;
            }
        } else
            return -1;
    }


    public int getAccIcon(int deviceId) {
        AlertStatusDbModel alertStatusDbModel = findAlertStatus(deviceId);
        if (alertStatusDbModel != null) {
            int acc = alertStatusDbModel.getAcc();

            if (acc == 1) {
                return R.drawable.ic_state_close_switch;
            } else if (acc == 2) {
                return R.drawable.ic_state_open_switch;
            } else if (acc == 3) {
                return R.drawable.ic_state_open_switch;
            } else if (acc == ACC_CLOSE) {
                return R.drawable.ic_state_close_switch;
            } else {
                // Codes 2 and 3 show the open icon; 1, ACC_CLOSE and every other value show the
                // closed one.
                return R.drawable.ic_state_close_switch;
            }
        } else
            return -1;
    }

    /**
     * Only 2 and 4 count as final; 1, 3 and any other code give false.
     */
    public boolean isSecurityFinalState(int deviceId) {
        AlertStatusDbModel alertStatusDbModel = findAlertStatus(deviceId);
        if (alertStatusDbModel != null)
            return alertStatusDbModel.getSecurity() == 2 || alertStatusDbModel.getSecurity() == ACC_CLOSE;
        else
            return false;
    }

    public boolean isAccFinalState(int deviceId) {
        AlertStatusDbModel alertStatusDbModel = findAlertStatus(deviceId);
        if (alertStatusDbModel != null)
            return alertStatusDbModel.getAcc() == 2 || alertStatusDbModel.getAcc() == ACC_CLOSE;
        else
            return false;
    }

}
