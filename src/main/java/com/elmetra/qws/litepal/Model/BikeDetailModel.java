/*
 * LitePal row for one bike that holds its status fields and reaches its device rows and alert row
 * through queries on bike_id. getDeviceDetailModels loads the device list sorted by dev_order and
 * caches it; getAlertor_status looks up the alert row. The acc text also acts as a switch state:
 * getAccBackground and getAccTextColor compare it with ACC_OPEN to choose a drawable resource and
 * a text color.
 */
package com.elmetra.qws.litepal.Model;

import android.graphics.Color;

import com.elmetra.submarine.R;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 车辆详细信息，其中一个车辆包含一个或多个安心宝
 */
public class BikeDetailModel extends DataSupport {
    private int bike_id;//车辆编号。

    private String battMsg;// 电量。

    private String canDrive;

    private String acc;

    private int devNum;// 车辆所关联的安心宝数量（本车有几个安心宝）。

    private int controller_status;// 车辆状态

    private String theft_insurance;// 是否有失窃险

    private String detection_begin_date;// 计算检测起始日期

    private float batt_soc;

    private String fault_code;

    private float expected_distance;

    private int compute;

    private AlertStatusDbModel alertor_status;


    /**
     * Cache for getDeviceDetailModels. Once filled it is never reloaded, so rows deleted or added
     * later, for example by removeStaleDevices, stay out of step until setDeviceDetailModels
     * replaces it.
     */
    List<DeviceDetailModel> mDeviceDetailModels;

    public List<DeviceDetailModel> getDeviceDetailModels() {
        if (mDeviceDetailModels == null) {
            mDeviceDetailModels = DataSupport.where("bike_id = ?", String.valueOf(bike_id)).order("dev_order")
                    .find(DeviceDetailModel.class);
        }
        return mDeviceDetailModels;
    }

    public AlertStatusDbModel getAlertor_status() {
        // When the field is null, this queries AlertStatusDbModel rows with the same bike_id and
        // returns the first, or null if there are none. The result is not stored in the field, so
        // each such call queries again.
        if(alertor_status == null){
           List<AlertStatusDbModel> models = DataSupport.where("bike_id = ?",String.valueOf(bike_id)).find(AlertStatusDbModel.class);
            if(models != null && models.size()>0){
                return models.get(0);
            }
        }
        return alertor_status;
    }

    /**
     * acc is matched only against ACC_OPEN; ACC_CLOSE, any other text and null all count as closed
     * in the two getters below.
     */
    public static final String ACC_OPEN = "已打开";
    public static final String ACC_CLOSE = "已关闭";

    public int getBike_id() {
        return bike_id;
    }

    public void setBike_id(int bike_id) {
        this.bike_id = bike_id;
    }

    public String getBattMsg() {
        return battMsg;
    }

    public void setBattMsg(String battMsg) {
        this.battMsg = battMsg;
    }

    public String getCanDrive() {
        return canDrive;
    }

    public void setCanDrive(String canDrive) {
        this.canDrive = canDrive;
    }

    public String getAcc() {
        return acc;
    }

    public int getAccBackground() {
        // Calling equals on the constant keeps a null acc from throwing. The open state maps to
        // bg_switch_off and every other value to bg_swtch_on.
        if (ACC_OPEN.equals(acc)) {
            return R.drawable.bg_switch_off;
        }
        return R.drawable.bg_swtch_on;
    }

    public int getAccTextColor() {
        // Pairs with getAccBackground: white text for the open state, black otherwise.
        if (ACC_OPEN.equals(acc)) {
            return Color.WHITE;
        }
        return Color.BLACK;
    }

    public void setAcc(String acc) {
        this.acc = acc;
    }

    public void setDeviceDetailModels(List<DeviceDetailModel> mDeviceDetailModels) {
        this.mDeviceDetailModels = mDeviceDetailModels;
    }

    public int getDevNum() {
        return devNum;
    }

    public void setDevNum(int devNum) {
        this.devNum = devNum;
    }

    public int getController_status() {
        return controller_status;
    }

    public void setController_status(int controller_status) {
        this.controller_status = controller_status;
    }

    public float getBatt_soc() {
        return batt_soc;
    }

    public void setBatt_soc(float batt_soc) {
        this.batt_soc = batt_soc;
    }

    public String getFault_code() {
        return fault_code;
    }

    public void setFault_code(String fault_code) {
        this.fault_code = fault_code;
    }

    public String getTheft_insurance() {
        return theft_insurance;
    }

    public void setTheft_insurance(String theft_insurance) {
        this.theft_insurance = theft_insurance;
    }

    public String getDetection_begin_date() {
        return detection_begin_date;
    }

    public void setDetection_begin_date(String detection_begin_date) {
        this.detection_begin_date = detection_begin_date;
    }

    public float getExpected_distance() {
        return expected_distance;
    }

    public void setExpected_distance(float expected_distance) {
        this.expected_distance = expected_distance;
    }

    public int getCompute() {
        return compute;
    }

    public void setCompute(int compute) {
        this.compute = compute;
    }

    @Override
    public String toString() {
        // Prints the alertor_status field and the cached device list as they stand, so it runs no
        // queries and may show null for both.
        return "BikeDetailModel{" +
                "bike_id=" + bike_id +
                ", battMsg='" + battMsg + '\'' +
                ", canDrive='" + canDrive + '\'' +
                ", acc='" + acc + '\'' +
                ", devNum=" + devNum +
                ", controller_status=" + controller_status +
                ", theft_insurance='" + theft_insurance + '\'' +
                ", detection_begin_date='" + detection_begin_date + '\'' +
                ", batt_soc=" + batt_soc +
                ", fault_code='" + fault_code + '\'' +
                ", expected_distance=" + expected_distance +
                ", alertor_status=" + alertor_status +
                ", mDeviceDetailModels=" + mDeviceDetailModels +
                ", compute=" + compute +
                '}';
    }
}
