/*
 * Date arithmetic and formatting built on Calendar in the JVM default time zone and on
 * SimpleDateFormat. It shifts dates by days, months or years, snaps them to a day's start or end,
 * and renders them as "yyyy-MM-dd HH:mm:ss" text. The statement-period helpers combine these steps
 * and take the current time from TimeServiceHelper for the cut-off date.
 */
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getNextDay(Date date) {
        return addDays(date, 1);
    }

    private static Date add(Date date, int field, int amount) {
        // A fresh Calendar on each call leaves the passed Date untouched. Month and year shifts
        // clamp to the last valid day: moving one month from a 31st into a 30-day month lands on
        // the 30th.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** 当天 00:00:00.000 */
    public static Date formatStartDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 当天 23:59:59 */
    public static Date formatEndDate(Date date) {
        // Adds 86,399,000 ms (23 h 59 min 59 s) to midnight, so the result has zero milliseconds.
        return new Date(formatStartDate(date).getTime() + 86399000L);
    }

    /** 当天开始时间的文本，如 "2024-05-01 00:00:00" */
    public static String getFormatStartDate(Date date) {
        return date2str(formatStartDate(date), DATE_TIME);
    }

    /** 当天结束时间的文本，如 "2024-05-01 23:59:59" */
    public static String getFormatEndDate(Date date) {
        return date2str(formatEndDate(date), DATE_TIME);
    }

    /** 所在月份最后一天 */
    public static Date getLastMonthEndDayByDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Only the day changes; the time of day from the input is kept.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** 往前若干月当天开始时间的文本 */
    public static String getPreviousSomeMonthStingDate(Date date, int months) {
        return getFormatStartDate(addMonth(date, -months));
    }

    public static String date2str(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern == null ? DATE_TIME : pattern).format(date);
    }

    /** 文本转日期；未给格式时按文本长度取 "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd" */
    public static Date string2date(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Without a pattern, trimmed text longer than ten characters is read as date and time,
        // because a bare yyyy-MM-dd date is exactly ten characters long.
        String p = pattern != null ? pattern : text.trim().length() > 10 ? DATE_TIME : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(p).parse(text.trim());
        } catch (ParseException e) {
            // The ParseException is rethrown unchecked, with the offending text as its message.
            throw new IllegalArgumentException(text, e);
        }
    }

    /** 默认对账截止日：上个自然月的第 day 日 23:59:59（该月没有这一天时取月末） */
    public static Date getPreviousNatureMonthDate(int day) {
        Calendar c = Calendar.getInstance();
        c.setTime(kd.bos.servicehelper.TimeServiceHelper.now());
        // The date moves to day 1 before stepping back a month, and the day is then capped at that
        // month's length. For example, day 31 with a 30-day previous month gives the 30th.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return formatEndDate(c.getTime());
    }

    /** 截止到 end 的一个月对账期间的开始：前一个月同日的次日 00:00:00 */
    public static Date getDefaultPreviousMonthDate(Date end) {
        // Example: an end date on the 15th gives the 16th of the previous month. An end date on a
        // 31st steps back into a shorter month, clamps to its last day, and the next day is the
        // 1st of the end date's own month.
        return formatStartDate(addDays(addMonth(end, -1), 1));
    }
}
