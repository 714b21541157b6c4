/*
 * Keeps a shared list of pay channels, each holding a name, a code and an icon resource, and picks
 * one by asking the UnionPay assistant for the device's secure-element pay info. resolveChannel
 * starts that query. Its result callback stores the first channel whose code equals the reported
 * code in the static selection. The method then returns whatever is selected at that moment,
 * falling back to the last list entry when nothing is. The list must be filled before
 * resolveChannel runs, since it is read with no null check.
 */
package com.elmetra.qws.ui.pay;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.unionpay.UPPayAssistEx;
import com.unionpay.UPQuerySEPayInfoCallback;

import java.util.List;

public class PayChannels {
	
	public static final String SAMSUNG_PAY = "02";
	public static final String HUAWEI_PAY = "04";
	public static final String MEIZU_PAY = "27";
	public static final String CHANNEL_CODE_30 = "30";
	public static final String CHANNEL_CODE_21 = "21";
	public static final String MI_PAY = "25";
	public static final String CHANNEL_CODE_33 = "33";
	public static final String CHANNEL_CODE_32 = "32";
	public static final String UNIONPAY = "-1";
	public static final String UNIONPAY_FLASH = "-2";
	
	/**
	 * Filled by PayServerActivityV2.initChannels, whose last entry is the plain UnionPay channel
	 * used as the fallback.
	 */
	public static List<Channel> channels;
	
	private static Channel selectedChannel;
	
	public Channel resolveChannel(final Context context) {
		clearSelection();
		
		UPPayAssistEx.getSEPayInfo(context, new UPQuerySEPayInfoCallback() {

			@Override
			public void onResult(String resultStatus, String channelCode, int resultCode, Bundle bundle) {
				for (Channel channel : channels) {
					// A null channelCode matches no entry here, but a channel built with a null
					// code would throw.
					if (channel.code.equals(channelCode)) {
						Toast.makeText(context, "onResult:" + channelCode, Toast.LENGTH_LONG).show();
						selectedChannel = channel;
						break;
					}
				}
			}

			@Override
			public void onError(String arg0, String arg1, String arg2, String arg3) {
				Toast.makeText(context, "onError:" + arg1, Toast.LENGTH_LONG).show();
			}

		});
		
		// The fallback uses the last entry, so an empty list throws here.
		if (selectedChannel == null) selectedChannel = channels.get(channels.size() - 1);
		return selectedChannel;
	}
	
	private void clearSelection() {
	}
	
	public static class Channel {
		private String name;
		private String code;
		private int iconRes;
		
		public Channel(String name, String code, int iconRes) {
			this.name = name;
			this.code = code;
			this.iconRes = iconRes;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getCode() {
			return this.code;
		}
		
		public int getIconRes() {
			return this.iconRes;
		}
	}
	
}
