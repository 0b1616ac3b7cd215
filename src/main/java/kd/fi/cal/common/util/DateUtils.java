/*
 * Date helpers that work through Calendar in the default time zone: day start and end, building a
 * date from fields, the current time, and cutting a date range into fixed-length day intervals up
 * to today.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当天 00:00:00.000；null 得到 null
     */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the default time zone and locale, so "start of day" means
        // midnight in that zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 当天 23:59:59；null 得到 null
     */
    public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        // Goes to the start of the next day and steps back one second, so the result is 23:59:59
        // with milliseconds at 0.
        c.setTime(getDayStartTime(date));
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }

    /**
     * 按年、月（从 0 开始）、日、时、分、秒构造日期
     */
    public static Date getDateByInt(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, including milliseconds, so only the given fields are set.
        // month counts from 0, so 0 is January.
        c.clear();
        c.set(year, month, day, hour, minute, second);
        return c.getTime();
    }

    /**
     * 系统当前时间
     */
    public static Date getCurrentSystemDate() {
        // Uses the platform time service rather than the local clock.
        return TimeServiceHelper.now();
    }

    /**
     * 从开始日期起到今天，按天数切分成若干个 [开始时间, 结束时间] 区间（结束时间为区间最后一天的 23:59:59）
     */
    public static List<Date[]> getSplitDate(Date startDate, int days) {
        List<Date[]> list = new ArrayList<>(16);
        // Today is cut to midnight, so an interval starting at any time today still counts.
        Date today = getDayStartTime(TimeServiceHelper.now());
        Calendar c = Calendar.getInstance();
        c.setTime(getDayStartTime(startDate));
        // Each pass adds one interval. For days = 3 starting at day D, the intervals are [D 00:00,
        // D+2 23:59:59], [D+3, D+5 23:59:59], and so on. The loop runs while an interval's start
        // is not after today, so the last interval can end after today. A start after today gives
        // an empty list.
        while (!c.getTime().after(today)) {
            Date from = c.getTime();
            // The start moves forward by days each pass, so days must be at least 1 for the loop
            // to end.
            c.add(Calendar.DAY_OF_MONTH, days);
            // A copy is stepped back one day, so the end date does not disturb c, which already
            // holds the next interval's start.
            Calendar last = (Calendar) c.clone();
            last.add(Calendar.DAY_OF_MONTH, -1);
            list.add(new Date[]{from, getDayEndTime(last.getTime())});
        }
        return list;
    }
}
