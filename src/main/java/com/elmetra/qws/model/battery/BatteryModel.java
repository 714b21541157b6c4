/*
 * Plain mutable holder for one battery's readings: status codes with their description strings,
 * capacity, voltage, charge, temperature and remaining range. Nested groups cover performance,
 * usage cycle, last charge and binding. It has no behavior of its own, and the units and code
 * values are not defined here.
 */
package com.elmetra.qws.model.battery;

public class BatteryModel {

    public int battery_id ;
    public int type;
    public String use_advice;
    public int status;
    public int charging_status;
    public String charging_status_des;
    public int remain_charging_time;
    public int expe_distance; //剩余的路程
    public Performance performance;  //性能
    public UseCycle use_cycle;
    public long use_duration;
    public int rated_v; //额定电压
    public int current_elec; //当前电量
    public int temperature;
    public LastUse last_use;
    public BindStatus bind_status;

    public static class Performance {
        public String status_des;
        public int status;
        public int rated_c; //额定容量
        public int valid_c; //当前有效容量
        public String use_advice;
    }

    public static class LastUse {
        public String last_charging;
        public int charging_duration;
        public int charging_elec;
    }

    public static class UseCycle {
        public int status;
        public String status_des;
        public int use_num;
        public int use_duration;
        public int rated_num;
        public String use_advice;
    }

    /**
     * Links the battery to a bike and a user by id, with its own status code.
     */
    public static class BindStatus {
        public int status;
        public int bike_id;
        public int user_id;
    }
}
