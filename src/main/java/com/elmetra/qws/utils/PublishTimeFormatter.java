/*
 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a coarse relative-age label in Chinese, bucketed by
 * elapsed whole minutes since now. An unparseable string gives a fixed unknown-time label.
 */
package com.elmetra.qws.utils;

import java.text.ParseException;
import java.util.Date;

public class PublishTimeFormatter {

	public String formatPublishTime(String publishTime) {
		try {
			Date publishDate = DateUtils.parseDate(publishTime, "yyyy-MM-dd HH:mm:ss");
			long now = new Date().getTime();
			long timeDiff = now - publishDate.getTime();
			timeDiff = timeDiff / 60000; // 转换为分钟
			// A timestamp later than now gives a negative difference and lands in this first band.
			if (timeDiff <= 10) {
				return String.format("刚刚发布");
			} else if (timeDiff <= 20) {
				return String.format("10分钟前发布");
			} else if (timeDiff <= 30) {
				return String.format("20分钟前发布");
			} else if (timeDiff <= 60) {
				return String.format("半小时前发布");
			} else if (timeDiff <= 24 * 60) {
				// Example: 150 minutes falls in this band and gives 150 / 60 = 2 hours.
				return String.format("%s小时前发布", timeDiff / 60);
			} else if (timeDiff <= 24 * 60 * 30) {
				return String.format("%s天前发布", timeDiff / (24 * 60));
			} else if (timeDiff <= 24 * 60 * 30 * 12) {
				// Months count as 30 days here, so this band ends at 24*60*30*12 minutes, which is
				// 360 days.
				return String.format("%s月前发布", timeDiff / (24 * 60 * 30));
			} else {
				// 至少显示 1 年
				return String.format("%s年前发布", Math.max(1, timeDiff / (24 * 60 * 365)));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "未知时间发布";
	}

}
