/*
 * Null-tolerant date helpers: they format and parse in yyyy-MM-dd by default, and set day
 * boundaries and add days or years through Calendar in the default time zone. They also classify a
 * tax period as month, quarter, half-year, year or single, and intersect two date ranges.
 * getTaxLimit wraps getTaxLimit3, which relies on isSameDay and therefore on format.
 */
package kd.taxc.tsate.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * 日期工具
 */
public class DateUtils {

    private static final Log LOGGER = LogFactory.getLog(DateUtils.class);

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public DateUtils() {
    }

    /**
     * 中文年月日格式
     */
    public String yyyymmddChinese() {
        return ResManager.loadKDString("yyyy年MM月dd日", "DateUtils_0", "taxc-tsate-common");
    }

    /**
     * 按 yyyy-MM-dd 格式化，空日期返回空串
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new formatter is built on every call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按 yyyy-MM-dd 解析，空串或无法解析时返回 null
     */
    public static Date stringToDate(String dateStr) {
        return stringToDate(dateStr, YYYY_MM_DD);
    }

    public static Date stringToDate(String dateStr, String pattern) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        try {
            // The input is trimmed before parsing; a failure is logged with the input and the
            // pattern and reported as null instead of being thrown.
            return new SimpleDateFormat(pattern).parse(dateStr.trim());
        } catch (ParseException e) {
            LOGGER.error("date parse error: " + dateStr + " " + pattern);
            return null;
        }
    }

    public static Date getDayFirst(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Clears the time fields to midnight of the same calendar day in the default time zone.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Sets the last millisecond of the day, so before/after checks against this bound include
        // the whole day.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add carries over into larger fields and clamps the day; for example, Jan 31
        // plus one day is Feb 1, and Feb 29 2024 plus one year is Feb 28 2025.
        c.add(field, amount);
        return c.getTime();
    }

    /**
     * 是否同一天，任一为空返回 false
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        // Comparing yyyy-MM-dd strings ignores the time of day, so 08:00 and 23:59 on the same
        // date count as the same day.
        return format(date1).equals(format(date2));
    }

    /**
     * 所属期的申报周期编码：month/season/halfyear/year，按次为 single，都不是时返回空串
     */
    public static String getTaxLimit(Date start, Date end) {
        TaxPeriodType type = getTaxLimit3(start, end);
        // A null period type becomes an empty string, so this method never returns null.
        return type == null ? "" : type.getCode();
    }

    /**
     * 所属期的申报周期：起止同一天为按次；起为月初、止为月末时按跨越月数 1/3/6/12 判断月、季、半年、年；否则 null
     */
    public static TaxPeriodType getTaxLimit3(Date start, Date end) {
        // Missing or reversed dates are not treated as a period.
        if (start == null || end == null || start.after(end)) {
            return null;
        }
        // This check runs first, so a one-day range is SINGLE even when it falls on the first of a
        // month.
        if (isSameDay(start, end)) {
            return TaxPeriodType.SINGLE;
        }
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        // The start must be the 1st of its month and the end the actual last day of its month; Feb
        // 29 qualifies in a leap year, but Feb 28 of that year does not.
        if (s.get(Calendar.DAY_OF_MONTH) != 1 || e.get(Calendar.DAY_OF_MONTH) != e.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return null;
        }
        // Counts whole calendar months inclusively: Jan 1 to Mar 31 2024 gives 0*12+2-0+1=3
        // (SEASON), and Jul 1 2023 to Jun 30 2024 gives 12+5-6+1=12 (YEAR). Alignment with
        // calendar quarters is not checked, so Feb 1 to Apr 30 is also SEASON.
        int months = (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH) + 1;
        // Any other count, such as 2 or 4 months, gives null.
        switch (months) {
            case 1:
                return TaxPeriodType.MONTH;
            case 3:
                return TaxPeriodType.SEASON;
            case 6:
                return TaxPeriodType.HALFYEAR;
            case 12:
                return TaxPeriodType.YEAR;
            default:
                return null;
        }
    }

    /**
     * 两个区间的交集 {较晚的起, 较早的止}；空的边界视为不限，两边都空时该位置为 null；不相交返回 null
     */
    public static Date[] getIntersectionDate(Date start1, Date end1, Date start2, Date end2) {
        // Example: [Jan 1, Mar 31] and [Feb 15, open end] give {Feb 15, Mar 31}, while [Jan 1, Jan
        // 31] and [Feb 1, Feb 28] do not overlap and give null.
        Date start = later(start1, start2);
        Date end = earlier(end1, end2);
        // Ranges that only touch, where the start equals the end, still count as intersecting.
        if (start != null && end != null && start.after(end)) {
            return null;
        }
        return new Date[]{start, end};
    }

    /**
     * A null bound on one side yields the other side's bound, so the result is null only when both
     * are null; earlier follows the same rule.
     */
    private static Date later(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.after(b) ? a : b;
    }

    private static Date earlier(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.before(b) ? a : b;
    }
}
