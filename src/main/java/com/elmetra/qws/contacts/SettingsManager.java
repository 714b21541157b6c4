/*
 * Besides the cached flag, it passes four integer settings straight through to AppStorage and maps
 * a warning to a display level. resolveIconType combines the warning's error code and additional
 * value with the bike's main-device security value. Security 8 and 9 override the rest. -1 selects
 * the locally stored settings, and any other value picks from the mapState tables. Codes not
 * matched there fall to a fixed list that gives LEVEL_HIGH, or else LEVEL_BASIC.
 */
package com.elmetra.qws.contacts;

import android.content.Context;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.AppStorage;

/**
 * Process-wide singleton. bluetoothDefense caches the bluetooth defense flag from AppStorage.
 */
public class SettingsManager {
    private static SettingsManager instance;
    /**
     * @see AppStorage#isBluetoothDefense()
     * @see AppStorage#setBluetoothDefense(boolean)
     */
    private boolean bluetoothDefense;

    public static final int MODE_NONE = -1;

    public static final int MODE_NORMAL = 1;

    public static final int MODE_SILENT = 2;

    public static final int LEVEL_BASIC = 1;

    public static final int LEVEL_STANDARD = 2;

    public static final int LEVEL_HIGH = 3;

    /**
     * Same value as LEVEL_HIGH, so a returned 3 cannot show which of the two was meant.
     */
    public static final int LEVEL_MAX = 3;

    /**
     * Compared with the device security value in resolveIconType: 8 forces LEVEL_MAX for every
     * warning. 9 forces LEVEL_BASIC for every warning except code 02 and codes matched under
     * security -1.
     */
    public static final int RANGE_SHORT = 8;

    public static final int RANGE_LIMIT = 9;

    public static final int PRIORITY_LOW = 1;

    public static final int PRIORITY_MID = 3;

    public static final int PRIORITY_HIGH = 5;

    public static final int TIMEOUT_SECONDS = 10;

    /**
     * The STATE_* values are matched against the device security value by the mapState methods.
     * Any value outside 1 to 3 falls to their default, LEVEL_BASIC.
     */
    public static final int STATE_IDLE = 0;

    public static final int STATE_ACTIVE = 1;

    public static final int STATE_PAUSED = 2;

    public static final int STATE_DONE = 3;

    private BoltApplication app;
    private AppStorage settings;

    private SettingsManager(Context context) {
        // The application object must be a BoltApplication or this cast throws. Any Context works,
        // because only its application context is kept.
        this.app = (BoltApplication) context.getApplicationContext();
        reloadSettings();
    }

    /**
     * Only the first call's context matters. Later calls return the existing instance and ignore
     * their argument.
     */
    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager(context);
                }
            }
        }
        return instance;
    }


    /**
     * Call this after the stored flag changes elsewhere; otherwise isBluetoothDefense returns the
     * stale cached value.
     */
    public void reloadSettings() {
        settings = AppStorage.getInstance(app);
        bluetoothDefense = settings.isBluetoothDefense();
    }

    /**
     * Updates the cache and the stored value together, so reloadSettings is not needed after this
     * call.
     */
    public void setBluetoothDefense(boolean enabled) {
        this.bluetoothDefense = enabled;
        settings.setBluetoothDefense(enabled);
    }

    public boolean isBluetoothDefense() {
        return bluetoothDefense;
    }

    /**
     * The BLE lock's lock and unlock buttons are off while the Bluetooth guard locks and unlocks
     * the bike by its distance (QwsGuardService).
     */
    public boolean isControlDisabled() {
        return bluetoothDefense;
    }


    /**
     * Stored in AppStorage under SensityVibration1. resolveIconType returns this raw value as a
     * level for code 01 with add value 10 when security is -1.
     */
    public void setSoundMode(int mode) {
        settings.setSensityVibration1(mode);
    }

    public int getSoundMode() {
        return settings.getSensityVibration1();
    }

    /**
     * resolveIconType returns this stored value as a level for code 01 with add value 20 when
     * security is -1.
     */
    public void setAlarmLevel(int level) {
        settings.setSensityVibration2(level);
    }

    public int getAlarmLevel() {
        return settings.getSensityVibration2();
    }

    /**
     * resolveIconType returns this stored value as a level for code 06 when security is -1.
     */
    public void setLockMode(int mode) {
        settings.setLowElePrompt(mode);
    }

    public int getLockMode() {
        return settings.getLowElePrompt();
    }

    public void setRangeMode(int mode) {
        settings.setInsertBatteryPrompt(mode);
    }

    public int getRangeMode() {
        return settings.getInsertBatteryPrompt();
    }

    /**
     * 按告警码、附加值及车辆主设备的安全等级得出提示等级
     */
    public int resolveIconType(WarnTool.WarnInfo warn) {
        String type = warn.getErrCode();
        // The warning's bike id is looked up through getSecurityLevel. A missing bike or main
        // device yields 2, which the mapState tables then read as STATE_PAUSED.
        int security = getSecurityLevel(warn.getBikeId());
        if (security == SettingsManager.RANGE_SHORT) {
            return SettingsManager.LEVEL_MAX;
        }

        // Code 02 gives LEVEL_MAX only when security is not 9, the bike and its main device both
        // exist, and ACC notify is on. Every other path gives LEVEL_BASIC.
        if ("02".equals(type)) {
            if (security != SettingsManager.RANGE_LIMIT) {
                BikeInfoModel currentBike = UserInfoStorage.getInstance().getBikeInfo(warn.getBikeId());
                if (currentBike != null) {
                    DeviceInfoModel mainDevice = currentBike.getMainDevice();
                    if (mainDevice != null && mainDevice.isAccNotify()) {
                        return SettingsManager.LEVEL_MAX;
                    }
                    return SettingsManager.LEVEL_BASIC;
                }
                return SettingsManager.LEVEL_BASIC;
            }
            return SettingsManager.LEVEL_BASIC;
        }
        if ("03".equals(type)) {
            return SettingsManager.LEVEL_BASIC;
        }

        // With security -1, an 01 warning whose add value is not 10, 20 or 30 returns nothing
        // here. It drops to the code list below and ends at LEVEL_BASIC, since 01 is not in that
        // list.
        if (security == SettingsManager.MODE_NONE) {
            // 使用本地保存的设置
            if ("01".equals(type)) {
                if ("10".equals(warn.getAddVal())) {
                    return getSoundMode();
                }
                if ("20".equals(warn.getAddVal())) {
                    return getAlarmLevel();
                }
                if ("30".equals(warn.getAddVal())) {
                    return defaultIconThree();
                }
            } else if ("06".equals(type)) {
                return getLockMode();
            } else if ("05".equals(type)) {
                return defaultIconThreeB();
            } else if ("04".equals(type)) {
                return defaultIconOne();
            }
        } else {
            // Here the security value selects a table. For example, security 3 with code 01 and
            // add value 20 goes through mapStateTwo and gives LEVEL_HIGH. Security 2 with code 06
            // goes through mapStateFour and gives LEVEL_STANDARD.
            if (security == SettingsManager.RANGE_LIMIT) {
                return SettingsManager.LEVEL_BASIC;
            }
            if ("01".equals(type)) {
                if ("10".equals(warn.getAddVal())) {
                    return mapStateOne(security);
                }
                if ("20".equals(warn.getAddVal())) {
                    return mapStateTwo(security);
                }
                if ("30".equals(warn.getAddVal())) {
                    return SettingsManager.LEVEL_HIGH;
                }
            } else if ("06".equals(type)) {
                return mapStateFour(security);
            } else if ("04".equals(type)) {
                return mapStateFive(security);
            }
        }

        // Also reached for code 05 when security is neither -1 nor 9, giving LEVEL_HIGH.
        if ("07".equals(type) || "09".equals(type) || "10".equals(type) || "11".equals(type)
                || "12".equals(type) || "05".equals(type) || "08".equals(type) || "15".equals(type)) {
            return SettingsManager.LEVEL_HIGH;
        }
        return SettingsManager.LEVEL_BASIC;
    }

    /**
     * Looks the id up with getBikeInfo and returns its main device's security value. When the bike
     * or its main device is missing, it returns LEVEL_STANDARD (2).
     */
    public int getSecurityLevel(int deviceId) {
        UserInfoStorage store = UserInfoStorage.getInstance();
        BikeInfoModel bikeInfo = store.getBikeInfo(deviceId);
        DeviceInfoModel mainDevice = bikeInfo == null ? null : bikeInfo.getMainDevice();
        if (mainDevice == null) {
            return LEVEL_STANDARD;
        } else {
            return mainDevice.getSecurity();
        }
    }

    /**
     * Used for code 01 with add value 30 under security -1.
     */
    public int defaultIconThree() {
        return SettingsManager.LEVEL_HIGH;
    }

    /**
     * Security 3 gives LEVEL_STANDARD, and every other value gives LEVEL_BASIC. Used for code 01
     * with add value 10.
     */
    public int mapStateOne(int state) {
        int level;
        switch (state) {
            case SettingsManager.STATE_ACTIVE:
                level = SettingsManager.LEVEL_BASIC;
                break;
            case SettingsManager.STATE_PAUSED:
                level = SettingsManager.LEVEL_BASIC;
                break;
            case SettingsManager.STATE_DONE:
                level = SettingsManager.LEVEL_STANDARD;
                break;
            default:
                level = SettingsManager.LEVEL_BASIC;
                break;
        }

        return level;
    }


    /**
     * Used for code 05 under security -1.
     */
    public int defaultIconThreeB() {
        return SettingsManager.LEVEL_HIGH;
    }

    /**
     * 1 gives BASIC, 2 gives STANDARD, 3 gives HIGH, and anything else gives BASIC. Used for code
     * 01 with add value 20.
     */
    public int mapStateTwo(int state) {
        int level;
        switch (state) {
            case SettingsManager.STATE_ACTIVE:
                level = SettingsManager.LEVEL_BASIC;
                break;
            case SettingsManager.STATE_PAUSED:
                level = SettingsManager.LEVEL_STANDARD;
                break;
            case SettingsManager.STATE_DONE:
                level = SettingsManager.LEVEL_HIGH;
                break;
            default:
                level = SettingsManager.LEVEL_BASIC;
                break;
        }

        return level;
    }

    /**
     * Used for code 04 under security -1.
     */
    public int defaultIconOne() {
        return SettingsManager.LEVEL_BASIC;
    }

    /**
     * Any of 1 to 3 gives LEVEL_HIGH, and any other value gives LEVEL_BASIC.
     */
    public int mapStateThree(int state) {
        int level;
        switch (state) {
            case SettingsManager.STATE_ACTIVE:
                level = SettingsManager.LEVEL_HIGH;
                break;
            case SettingsManager.STATE_PAUSED:
                level = SettingsManager.LEVEL_HIGH;
                break;
            case SettingsManager.STATE_DONE:
                level = SettingsManager.LEVEL_HIGH;
                break;
            default:
                level = SettingsManager.LEVEL_BASIC;
                break;
        }
        return level;
    }

    public int defaultIconThreeC() {
        return SettingsManager.LEVEL_HIGH;
    }

    /**
     * Same table as mapStateTwo. Used for code 06.
     */
    public int mapStateFour(int state) {
        int level;
        switch (state) {
            case SettingsManager.STATE_ACTIVE:
                level = SettingsManager.LEVEL_BASIC;
                break;
            case SettingsManager.STATE_PAUSED:
                level = SettingsManager.LEVEL_STANDARD;
                break;
            case SettingsManager.STATE_DONE:
                level = SettingsManager.LEVEL_HIGH;
                break;
            default:
                level = SettingsManager.LEVEL_BASIC;
                break;
        }
        return level;
    }

    /**
     * Same table as mapStateOne. Used for code 04.
     */
    public int mapStateFive(int state) {
        int level;
        switch (state) {
            case SettingsManager.STATE_ACTIVE:
                level = SettingsManager.LEVEL_BASIC;
                break;
            case SettingsManager.STATE_PAUSED:
                level = SettingsManager.LEVEL_BASIC;
                break;
            case SettingsManager.STATE_DONE:
                level = SettingsManager.LEVEL_STANDARD;
                break;
            default:
                level = SettingsManager.LEVEL_BASIC;
                break;
        }
        return level;
    }

    /**
     * Same table as mapStateThree: 1 to 3 give LEVEL_HIGH.
     */
    public int mapStateSix(int state) {
        int level;
        switch (state) {
            case SettingsManager.STATE_ACTIVE:
                level = SettingsManager.LEVEL_HIGH;
                break;
            case SettingsManager.STATE_PAUSED:
                level = SettingsManager.LEVEL_HIGH;
                break;
            case SettingsManager.STATE_DONE:
                level = SettingsManager.LEVEL_HIGH;
                break;
            default:
                level = SettingsManager.LEVEL_BASIC;
                break;
        }

        return level;
    }

    /**
     * 1 gives LEVEL_BASIC, 2 and 3 give LEVEL_HIGH, and anything else gives LEVEL_BASIC.
     */
    public int mapStateSeven(int state) {
        int level;
        switch (state) {
            case SettingsManager.STATE_ACTIVE:
                level = SettingsManager.LEVEL_BASIC;
                break;
            case SettingsManager.STATE_PAUSED:
                level = SettingsManager.LEVEL_HIGH;
                break;
            case SettingsManager.STATE_DONE:
                level = SettingsManager.LEVEL_HIGH;
                break;
            default:
                level = SettingsManager.LEVEL_BASIC;
                break;
        }
        return level;
    }

}
