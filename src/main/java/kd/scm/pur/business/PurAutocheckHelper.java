/*
 * Date helpers for the automatic reconciliation window, plus a check that a scheme's schedule
 * record still exists.
 */
package kd.scm.pur.business;

import java.util.Calendar;
import java.util.Date;

import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自动对账方案：调度计划与取数区间
 */
public class PurAutocheckHelper {

    /** 方案的调度计划（sch_schedule）是否还在 */
    public static boolean isExistSchedule(Long id, String scheduleId) {
        // A null or blank schedule id returns false without querying; otherwise the trimmed id is
        // checked in sch_schedule.
        return scheduleId != null && !scheduleId.trim().isEmpty() && QueryServiceHelper.exists("sch_schedule", scheduleId.trim());
    }

    /** 当前月份偏移 monthOffset 个月后的第 day 日 00:00:00；该月没有这一天时取月末 */
    public static Date getPreMonthDay(Date now, String day, int monthOffset) {
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        // The day is moved to the 1st before adding months, so starting from the 31st the shift
        // cannot roll over into the following month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthOffset);
        // A day past the month's length is clamped; "31" in a 30-day month gives the 30th. A
        // non-numeric day throws NumberFormatException.
        c.set(Calendar.DAY_OF_MONTH, Math.min(Integer.parseInt(day.trim()), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 区间截止：当前月份偏移 monthOffset 个月后的第 day 日的前一天 23:59:59，即下一区间开始的前一刻 */
    public static Date getCurMonthDay(Date now, String day, int monthOffset) {
        // One second before 00:00:00 of the given day is 23:59:59 of the previous day; for day 25
        // this gives the 24th at 23:59:59.
        return new Date(getPreMonthDay(now, day, monthOffset).getTime() - 1000L);
    }
}
