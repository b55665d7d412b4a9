package kd.mmc.mds.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Date arithmetic of the calculations and of the plan data columns. Dates given back are at midnight; lists are
 * mutable. Cycle types: "0" days, "1" weeks, "3" months. A version's day of the week ("Mon" … "Sun", empty meaning
 * Monday) places a weekly date in its week and a monthly date on that weekday's first occurrence in its month.
 */
public class DateUtil {

    private static final List<String> DAYS_OF_WEEK = List.of("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");

    /**
     * Whether the first date is later than the second.
     */
    public static boolean comp(Date first, Date second) {
        return first.after(second);
    }

    /**
     * The date as text with its time: yyyy-MM-dd HH:mm:ss.
     */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static Date dateAddDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The first day of the date's week at midnight, the week starting on firstDayOfWeek (a Calendar day: 2 = Monday).
     */
    public static Date getTheWeekStart(Date date, int firstDayOfWeek) {
        Calendar calendar = midnight(date);
        calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
        return calendar.getTime();
    }

    public static Date findMondayCurrentWeek(Date date) {
        return getTheWeekStart(date, Calendar.MONDAY);
    }

    public static boolean currentIsMonday(Date date) {
        return midnight(date).get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }

    /**
     * Every day from the start's day to the end's day, both included.
     */
    public static List<Date> getBetweenDates(Date start, Date end) {
        List<Date> dates = new ArrayList<>();
        for (Date day = midnight(start).getTime(); !day.after(end); day = dateAddDays(day, 1)) {
            dates.add(day);
        }
        return dates;
    }

    /**
     * The weeks from the start's week to the end's week, each a map whose "startDate" is its Monday.
     */
    public static List<Map<String, Object>> getBetweenWeeks(Date start, Date end) {
        List<Map<String, Object>> weeks = new ArrayList<>();
        for (Date monday = findMondayCurrentWeek(start); !monday.after(end); monday = dateAddDays(monday, 7)) {
            Map<String, Object> week = new HashMap<>();
            week.put("startDate", monday);
            weeks.add(week);
        }
        return weeks;
    }

    /**
     * The candidate dates of a version's columns: every day from the start of the current cycle (today, this week's
     * Monday or the first of this month) through the given number of cycles.
     */
    public static List<Date> getWorkDates(String cycleType, int periods) {
        Calendar start = midnight(new Date());
        int cycle = Calendar.DAY_OF_MONTH;
        if ("1".equals(cycleType)) {
            start.setTime(findMondayCurrentWeek(start.getTime()));
            cycle = Calendar.WEEK_OF_YEAR;
        } else if ("3".equals(cycleType)) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            cycle = Calendar.MONTH;
        }
        Calendar end = (Calendar) start.clone();
        end.add(cycle, periods);
        return getBetweenDates(start.getTime(), dateAddDays(end.getTime(), -1));
    }

    /**
     * The daily columns: the first periods work dates from today on.
     */
    public static List<Date> findCustomStart(Date today, List<Date> workDates, int periods) {
        return first(workDates, date -> !date.before(today), periods);
    }

    /**
     * The weekly columns: the first periods Mondays of the work dates from the given Monday on.
     */
    public static List<Date> findMonday(Date monday, List<Date> workDates, int periods) {
        return first(workDates, date -> !date.before(monday) && currentIsMonday(date), periods);
    }

    /**
     * The version's day of the week of each date's week, each once.
     */
    public static List<Date> getMondaysOffset(List<Date> dates, String dayOfWeek) {
        return dates.stream().map(date -> dateAddDays(findMondayCurrentWeek(date), dayIndex(dayOfWeek))).distinct()
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The first of the version's day of the week in each date's month, each once.
     */
    public static List<Date> getMonthOffset(List<Date> dates, String dayOfWeek) {
        return dates.stream().map(date -> {
            Calendar first = midnight(date);
            first.set(Calendar.DAY_OF_MONTH, 1);
            return dateAddDays(first.getTime(), (dayIndex(dayOfWeek) - (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 7) % 7);
        }).distinct().collect(Collectors.toCollection(ArrayList::new));
    }

    private static Calendar midnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** Monday 0 … Sunday 6; an unknown or empty day is Monday. */
    private static int dayIndex(String dayOfWeek) {
        return Math.max(0, DAYS_OF_WEEK.indexOf(dayOfWeek));
    }

    private static List<Date> first(List<Date> dates, Predicate<Date> taken, int count) {
        return dates.stream().filter(taken).limit(count).collect(Collectors.toCollection(ArrayList::new));
    }
}
