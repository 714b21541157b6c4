/*
 * Holds the reply to arming or disarming: the locator connection mode and the current guard
 * status.
 */
package com.elmetra.qws.model;

//布/撤防的回应数据
public class OperateAlertorModel {
    public int locatorconnmode;//定位器连接方式
    public AlertStatusModel alertstatus;//当前守护状态
}
