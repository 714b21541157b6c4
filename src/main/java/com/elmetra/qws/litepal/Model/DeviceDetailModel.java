/*
 * LitePal row for one device tied to a bike by bike_id, holding its position, signal levels,
 * display text and order. BikeDetailModel.getDeviceDetailModels selects these rows by bike_id,
 * sorted on dev_order. BikeDetailHelper.removeStaleDevices deletes them by dev_id once the server
 * stops listing the device. The class only stores values and checks no ranges.
 */
package com.elmetra.qws.litepal.Model;

import org.litepal.crud.DataSupport;

/**
 * 安心宝详细信息
 */
public class DeviceDetailModel extends DataSupport {

    /**
     * Matched against DeviceInfoModel.device_id when stale devices are removed; a row whose dev_id
     * the server list leaves out is deleted.
     */
    private int dev_id;//设备编号

    /**
     * getDeviceDetailModels selects rows with "bike_id = ?" on this column.
     */
    private int bike_id;//车辆编号。

    private int locType;// 安心宝位置类型。

    private double longtitude;// 安心宝经度。

    private double latitude;// 安心宝纬度。

    private String winInfoSnippet;

    private String winInfoTitle;

    private String name; // 安心宝名字。

    /**
     * visibility defaults to false and isVisible to true. Nothing in this class ties the two
     * together, so setting one leaves the other unchanged.
     */
    private boolean visibility;// 是否可见。

    private boolean isVisible = true;

    private String loc_desc;// 地址

    private String loc_time;// 安心宝上次返回的时间

    private boolean isMainDev;

    private int gps_level;// gps信号强度

    private int bs_level;// 基站信号强度

    /**
     * Ascending sort key for getDeviceDetailModels; removeStaleDevices calls
     * BikeDetailDao.resetDevOrder after deleting a device.
     */
    private int dev_order;// 安心宝上升序

    private int bike_dev_num;

    /**
     * Defaults to false; nothing in this class limits a bike to one main device.
     */
    public boolean isMainDev() {
        return isMainDev;
    }

    public void setMainDev(boolean isMainDev) {
        this.isMainDev = isMainDev;
    }

    public int getBike_dev_num() {
        return bike_dev_num;
    }

    public void setBike_dev_num(int bike_dev_num) {
        this.bike_dev_num = bike_dev_num;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(double longtitude) {
        this.longtitude = longtitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getWinInfoSnippet() {
        return winInfoSnippet;
    }

    public void setWinInfoSnippet(String winInfoSnippet) {
        this.winInfoSnippet = winInfoSnippet;
    }

    public String getWinInfoTitle() {
        return winInfoTitle;
    }

    public void setWinInfoTitle(String winInfoTitle) {
        this.winInfoTitle = winInfoTitle;
    }

    public int getDev_id() {
        return dev_id;
    }

    public void setDev_id(int dev_id) {
        this.dev_id = dev_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public int getBike_id() {
        return bike_id;
    }

    public void setBike_id(int bike_id) {
        this.bike_id = bike_id;
    }

    public String getLoc_desc() {
        return loc_desc;
    }

    public void setLoc_desc(String loc_desc) {
        this.loc_desc = loc_desc;
    }

    public String getLoc_time() {
        return loc_time;
    }

    public void setLoc_time(String loc_time) {
        this.loc_time = loc_time;
    }

    public int getGps_level() {
        return gps_level;
    }

    public void setGps_level(int gps_level) {
        this.gps_level = gps_level;
    }

    public int getBs_level() {
        return bs_level;
    }

    public void setBs_level(int bs_level) {
        this.bs_level = bs_level;
    }

    public int getDev_order() {
        return dev_order;
    }

    public void setDev_order(int dev_order) {
        this.dev_order = dev_order;
    }

    @Override
    public String toString() {
        // Covers every field except isMainDev and puts text fields in quotes, so a null string
        // prints as 'null'.
        return "DeviceDetailModel{" +
                "dev_id=" + dev_id +
                ", bike_id=" + bike_id +
                ", locType=" + locType +
                ", longtitude=" + longtitude +
                ", latitude=" + latitude +
                ", winInfoSnippet='" + winInfoSnippet + '\'' +
                ", winInfoTitle='" + winInfoTitle + '\'' +
                ", name='" + name + '\'' +
                ", visibility=" + visibility +
                ", isVisible=" + isVisible +
                ", loc_desc='" + loc_desc + '\'' +
                ", loc_time='" + loc_time + '\'' +
                ", gps_level=" + gps_level +
                ", bs_level=" + bs_level +
                ", dev_order=" + dev_order +
                ", bike_dev_num=" + bike_dev_num +
                '}';
    }
}
