// Stand-in for the Taobao (Baichuan) SDK's page open mode; not the real SDK.
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
    Auto
}
