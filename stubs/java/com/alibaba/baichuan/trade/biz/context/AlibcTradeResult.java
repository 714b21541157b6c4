// Stand-in for the Taobao (Baichuan) SDK's trade result (never produced here); not the real SDK.
package com.alibaba.baichuan.trade.biz.context;

public class AlibcTradeResult {
}
