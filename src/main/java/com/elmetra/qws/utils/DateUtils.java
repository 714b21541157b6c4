/*
 * Formats, parses and compares date strings with SimpleDateFormat, and reads calendar fields from
 * a Date or from the current time. Each call builds its own formatter, so no formatter is shared
 * between calls or threads. Methods that check for an empty pattern fall back to one of the
 * constants below; formatNow, formatOffset and daysBetween need a non-null pattern. Months come
 * from Calendar as 0 to 11, the range getChineseMonthName and toCalendarMonth accept.
 */
package com.elmetra.qws.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间处理工具类
 * 
 */
public class DateUtils
{
    public static final String FORMAT_DATETIME_SECOND = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_DATETIME_MINUTE = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_MONTH_MINUTE = "MM-dd HH:mm";
    public static final String FORMAT_TIME_SECOND = "HH:mm:ss";
    public static final String FORMAT_TIME_MINUTE = "HH:mm";
    public static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_DATE_DOT = "yyyy.MM.dd";
    public static final String FORMAT_DATE_COMPACT = "yyyyMMdd";
    public static final String FORMAT_DATE_WEEKDAY = "yyyy-MM-dd EEEE";

    public static String nullDateToEmpty(String date)
    {
        // Only the exact string "0001-01-01" becomes empty; any other value, null included, is
        // returned unchanged.
        return "0001-01-01".equals(date) ? "" : date;
    }

    /**
     * 比较日期大小
     * @param pattern 默认yyyy-MM-dd HH:mm
     * @return 小于0：小，等于0：一样，大于0：大
     */
    @SuppressLint("SimpleDateFormat")
    public static int compareDateTimes(String dateTime1, String dateTime2, String pattern)
            throws ParseException
    {
        // An empty or null pattern falls back to minute precision.
        if (TextUtils.isEmpty(pattern)) pattern = FORMAT_DATETIME_MINUTE;
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date1 = sdf.parse(dateTime1);
        Date date2 = sdf.parse(dateTime2);
        // The result is positive when dateTime2 is later than dateTime1, zero when equal and
        // negative when earlier; a string not matching the pattern throws ParseException.
        return date2.compareTo(date1);
    }

    /**
     * 根据默认格式化日期
     * @param date 日期
     * @param pattern 格式
     * @return 格式化后的字符串
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date date, String pattern)
    {
        if (TextUtils.isEmpty(pattern)) pattern = FORMAT_DATETIME_SECOND;
        // Only this method fixes Locale.CHINA, so a weekday pattern such as FORMAT_DATE_WEEKDAY
        // yields Chinese names here while the other methods use the device locale. A null date
        // gives an empty string.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        return date != null ? format.format(date) : "";
    }

    /**
     * 根据指定格式解析日期
     * @param date 日期字符串
     * @param pattern 格式
     * @return 日期
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String date, String pattern) throws ParseException
    {
        // Unlike formatDate, this uses the default locale, and a null date string goes straight to
        // parse.
        if (TextUtils.isEmpty(pattern)) pattern = FORMAT_DATETIME_SECOND;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(date);
    }

    /**
     * 获取今天 date
     * @param pattern 格式化
     * @return 结果值
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatNow(String pattern)
    {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(calendar.getTime());
    }

    /**
     * 通过 Calendar 获取类型 date
     * @param pattern 格式
     * @return 结果
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatOffset(int calendarType, int amount, String pattern)
    {
        Calendar calendar = Calendar.getInstance();
        // calendarType is a Calendar field constant, so Calendar.DAY_OF_MONTH with -1 formats this
        // time yesterday.
        calendar.add(calendarType, amount);
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(calendar.getTime());
    }

    /**
     * 求两个日期的天数
     * @param dateFrom 日期一
     * @param dateTo 日期二
     * @param pattern 格式化
     * @return 两个日期的天数
     * @throws ParseException 
     */
    @SuppressLint("SimpleDateFormat")
    public static int daysBetween(String dateFrom, String dateTo, String pattern) throws ParseException
    {
        SimpleDateFormat myFormatter = new SimpleDateFormat(pattern);
        Date date = myFormatter.parse(dateFrom);
        Date mydate = myFormatter.parse(dateTo);
        long diff = mydate.getTime() - date.getTime();
        if(diff > 0)
        {
            // Whole days are truncated, so 23 hours gives 0 and 49 hours gives 2; any dateTo
            // earlier than dateFrom returns -1, whatever the gap.
            long day = diff / (24 * 60 * 60 * 1000);
            return day > 0 ? (int) day : 0;
        }
        else if(diff == 0)
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }
    
    public static int daysSince(long dateTimeSeconds)
    {
        long now = System.currentTimeMillis() / 1000;
        // The argument is in Unix seconds; integer division truncates, so 47 hours ago gives 1,
        // and a future time gives zero or a negative count.
        return (int)((now - dateTimeSeconds) / 60 / 60 / 24);
    }
    
    public static String formatDuration(int seconds)
    {
        // 59 gives "59秒"; 90 passes 1.5 with pattern "#.#" to DecimalUtils.format for minutes;
        // 3600 and above are shown in hours.
        if(seconds < 60)
        {
            return seconds + "秒";
        }
        else if(seconds < 60 * 60)
        {
            return DecimalUtils.format((float)seconds / 60, "#.#") + "分钟";
        }
        else
        {
            return DecimalUtils.format((float)seconds / 60 / 60, "#.#") + "小时";
        }
    }
    
    public static int getMinute(Date date)
    {
        // Fields are read in the default time zone of Calendar.getInstance, as in each reader
        // below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MINUTE);
    }
    
    public static int getCurrentMinute()
    {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }
    
    public static int getHour(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrentHour()
    {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getDayOfMonth(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getCurrentDayOfMonth()
    {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
    
    public static int getMonth(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is 0-based, January being 0; toCalendarMonth turns it into 1 to 12.
        return calendar.get(Calendar.MONTH);   
    }

    public static int getCurrentMonth()
    {
        return Calendar.getInstance().get(Calendar.MONTH);
    }
    
    public static int getYear(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);   
    }

    public static int getCurrentYear()
    {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private DateUtils()
    {
    }

    public static String getChineseMonthName(int month)
    {
        // Takes the 0-based Calendar month; values outside 0 to 11 give an empty string.
        switch (month)
        {
            case 0:
                return "一月";
            case 1:
                return "二月";
            case 2:
                return "三月";
            case 3:
                return "四月";
            case 4:
                return "五月";
            case 5:
                return "六月";
            case 6:
                return "七月";
            case 7:
                return "八月";
            case 8:
                return "九月";
            case 9:
                return "十月";
            case 10:
                return "十一月";
            case 11:
                return "十二月";
        }
        return "";
    }

    /**
     * 将从0开始的月份转换成从1开始的月份
     * @param month 月份
     * @return -1：错误，其他：正确月份
     */
    public static int toCalendarMonth(int month)
    {
        // Equivalent to month + 1 for 0 to 11; any other value gives -1.
        switch (month)
        {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 8;
            case 8:
                return 9;
            case 9:
                return 10;
            case 10:
                return 11;
            case 11:
                return 12;
        }
        return -1;
    }
}
