/*
 * Holds one device's security mode together with a Detail block of integer settings, and maps the
 * mode code to drawable resources for two icon sets. The mode comes either from the application's
 * ModeStore by device id or straight from the caller; the icon getters carry serialize = false so
 * fastjson leaves them out of the JSON.
 */
package com.elmetra.qws.model.setting;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.data.ModeStore;
import com.elmetra.submarine.R;

public class SecsetModel {

    public String devid;
    public int mode;
    public Detail detail;

    public static class Detail {
        public int battin;
        public int battrm;
        public int Abnormalmove;
        public int lowpower;
        public int vibrate1;
        public int vibrate2;
        public int vibrate3;
    }

    @JSONField(serialize = false)
    public int getSecsetIcon() {
        // Codes 1, 2, 3, 9, 8 and -1 each pick their own icon; any other code, such as 0 or 4,
        // yields 0, which callers then get instead of a resource id.
        return mode == 1 ? R.drawable.ic_security_low2_white
                : mode == 2 ? R.drawable.ic_security_medium2_white
                        : mode == 3 ? R.drawable.ic_security_high2_white
                                : mode == 9 ? R.drawable.ic_security_chefang2_white
                                        : mode == 8 ? R.drawable.ic_security_losscar_white
                                                : mode == -1 ? R.drawable.ic_security_custom2_white
                                                        : 0;
    }

    @JSONField(serialize = false)
    public int getSecsetIcon2() {
        // Same code table as getSecsetIcon, drawn from the select-device icon set.
        return mode == 1 ? R.drawable.ic_selectdev_low2
                : mode == 2 ? R.drawable.ic_selectdev_medium2
                        : mode == 3 ? R.drawable.ic_selectdev_high2
                                : mode == 9 ? R.drawable.ic_selectdev_close
                                        : mode == 8 ? R.drawable.ic_selectdev_losscar
                                                : mode == -1 ? R.drawable.ic_selectdev_custom2 : 0;
    }

    @JSONField(serialize = false)
    public void initData(BoltApplication boltApplication, String devid) {
        ModeStore store = boltApplication.getModeStore();
        this.devid = devid;
        this.mode = store.getMode(devid);
    }

    @JSONField(serialize = false)
    public void initData(String devid, int mode) {
        this.devid = devid;
        this.mode = mode;
    }
}
