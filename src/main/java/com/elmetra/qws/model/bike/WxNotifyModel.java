/*
 * Holds the wx notify settings, where a Switch of 1 counts as on.
 */
package com.elmetra.qws.model.bike;

import java.io.Serializable;

public class WxNotifyModel implements Serializable{
    public int Switch; //开关
    public String nick_name; //呢称
    public String label;
}
