/*
 * Describes a Bluetooth device's brand, model, battery and speed settings, and converts between
 * stored values and their positions in the app's resource arrays. initDev fills defaults from the
 * first entry of each array. The position lookups return 0 when a value is not found, so an
 * unmatched value reads as the first entry.
 */
package com.elmetra.qws.model;

import android.content.res.Resources;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.submarine.R;

import java.io.Serializable;

public class BleDevModel implements Serializable {
    private static final long serialVersionUID = -5532168356127976312L;
    
    public static final String SPLITE = ",";

    public String devBrand;
    public String devModel;

    public byte[] password;

    public String batteryType;

    public int batteryVoltage;
    public int maxSpeed;
    public String macAddress;
    public String name;


    @JSONField(serialize = false)
    public void initDev(Resources resources) {
        devBrand = resources.getStringArray(R.array.DevBrands)[0];
        // DevModels holds one comma-separated string per brand, so this takes the first model of
        // the first brand.
        devModel = resources.getStringArray(R.array.DevModels)[0].split(SPLITE)[0];
        batteryType = resources.getStringArray(R.array.BatteryType)[0];
        batteryVoltage = resources.getIntArray(R.array.BatteryVoltageValue)[0];
        maxSpeed = 60;
    }

    @JSONField(serialize = false)
    public int getBatteryType(Resources resources) {
        String[] array = resources.getStringArray(R.array.BatteryType);
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(batteryType)) {
                return i;
            }
        }
        return 0;
    }

    @JSONField(serialize = false)
    public int getBatteryVoltage(Resources resources) {
        int[] array = resources.getIntArray(R.array.BatteryVoltageValue);
        for (int i = 0; i < array.length; i++) {
            if (array[i] == batteryVoltage) {
                return i;
            }
        }
        return 0;
    }

    @JSONField(serialize = false)
    public int getDevBrandPos(Resources resources, String devBrand) {
        String[] array = resources.getStringArray(R.array.DevBrands);
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(devBrand)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * devBrandPos indexes DevModels in step with DevBrands, so it is expected to come from
     * getDevBrandPos; a position past the end of the array throws ArrayIndexOutOfBoundsException.
     */
    @JSONField(serialize = false)
    public int getDevModelPos(Resources resources, int devBrandPos, String devModel) {
        // 每个品牌的型号以逗号分隔
        String[] mixItems = resources.getStringArray(R.array.DevModels)[devBrandPos].split(SPLITE);
        for (int i = 0; i < mixItems.length; i++) {
            if (mixItems[i].equals(devModel)) {
                return i;
            }
        }
        return 0;
    }

    @JSONField(serialize = false)
    public float getElectricPercent(float voltage) {
        // Maps voltage linearly between 90% and 100% of batteryVoltage: for 48, m is 43.2, so 45.6
        // gives (45.6 - 43.2) / 4.8 = 0.5; 48 or more gives 1, and below 43.2 gives 0.
        float m = (float) (batteryVoltage * 0.9);
        if (voltage >= batteryVoltage) {
            return 1;
        } else if(voltage < m){
            return 0;
        }else{
            return (voltage - m)/(batteryVoltage - m);
        }
    }
    
    @JSONField(serialize = false)
    public int getSpeed(int speed){
        return speed;
    }
}
