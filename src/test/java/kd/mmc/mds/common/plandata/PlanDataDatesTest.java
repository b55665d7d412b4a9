/*
 * Exercises DateUtil's date ranges, week and month offsets and work-date cycles, and
 * MDSHistoryDataHelper's history periods, expecting every returned date at local midnight.
 * Expected dates are built with the helpers below, so lists compare with assertEquals. The last
 * test uses a HostSession and new rows of two forms to check that history keys, built from
 * PlanDataFieldsSetter's key fields, depend on the material alone.
 */
package kd.mmc.mds.common.plandata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.formplugin.HostSession;

/**
 * The date rules of the plan data columns (ranges, offsets to the version's day, cycles, history periods) and the
 * history keys.
 */
class PlanDataDatesTest {

    /**
     * Start of the day in the system default zone; for example, 2026-03-30 becomes that day at
     * 00:00 local time.
     */
    private static Date day(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Parses ISO texts (yyyy-MM-dd) into midnight dates, keeping the order given.
     */
    private static List<Date> days(String... days) {
        List<Date> dates = new ArrayList<>();
        for (String text : days) {
            dates.add(day(LocalDate.parse(text)));
        }
        return dates;
    }

    /**
     * First and last element only, so long period lists compare by their bounds; an empty list
     * would throw on get(0).
     */
    private static List<Date> ends(List<Date> dates) {
        return List.of(dates.get(0), dates.get(dates.size() - 1));
    }

    @Test
    void rangesHoldWholeDaysAndOffsetsPutThemOnTheVersionsDay() {
        // The start is 2026-03-30 plus 54,000,000 ms (15:00), yet the range is expected from that
        // day's midnight, with both ends included: 30 and 31 March and 1 April.
        List<Date> range = DateUtil.getBetweenDates(new Date(days("2026-03-30").get(0).getTime() + 54_000_000L), days("2026-04-01").get(0));
        assertEquals(days("2026-03-30", "2026-03-31", "2026-04-01"), range);
        // From Tuesday 31 March to Monday 6 April, each week is expected to start on its Monday:
        // 30 March and 6 April.
        assertEquals(days("2026-03-30", "2026-04-06"), DateUtil.getBetweenWeeks(range.get(1), days("2026-04-06").get(0)).stream().map(w -> w.get("startDate")).toList());
        // All three days (Mon 30 March to Wed 1 April) lie in one week and map to its Tuesday, so
        // only one date is expected.
        assertEquals(days("2026-03-31"), DateUtil.getMondaysOffset(range, "Tue"));
        // With an empty day text, March's dates are expected to map to 2 March and 1 April to 6
        // April, the first Monday of each month.
        assertEquals(days("2026-03-02", "2026-04-06"), DateUtil.getMonthOffset(range, ""));
    }

    @Test
    void cyclesGiveTheColumnsFromTheCurrentOne() {
        LocalDate today = LocalDate.now();
        Date monday = day(today.with(DayOfWeek.MONDAY));
        List<Date> weeks = DateUtil.getWorkDates("1", 2);
        // Two weeks are given and the limit is 5, yet two Mondays are expected, so the count
        // cannot exceed the dates given.
        assertEquals(List.of(monday, day(today.with(DayOfWeek.MONDAY).plusWeeks(1))), DateUtil.findMonday(monday, weeks, 5));
        // Three day-cycle dates are given but only two are expected back, today and tomorrow, so
        // here the last argument caps the count.
        assertEquals(List.of(day(today), day(today.plusDays(1))), DateUtil.findCustomStart(day(today), DateUtil.getWorkDates("0", 3), 2));
        // Cycle "3" with 2 periods is expected to run from the first of this month to the last day
        // of next month.
        assertEquals(List.of(day(today.withDayOfMonth(1)), day(today.withDayOfMonth(1).plusMonths(2).minusDays(1))), ends(DateUtil.getWorkDates("3", 2)));
    }

    @Test
    void historyPeriodsAreTheNineBeforeTodaysOldestFirst() {
        // 2 April 2026 is a Thursday.
        Date today = days("2026-04-02").get(0);
        // Nine weeks, oldest first: 26 January plus 8 weeks is 23 March, the Monday before this
        // week's Monday, 30 March.
        assertEquals(days("2026-01-26", "2026-03-23"), ends(MDSHistoryDataHelper.getHistoryDateByCytype("1", today, "Mon")));
        // Nine months, July 2025 to March 2026, each on its first Monday; the current month April
        // is left out.
        assertEquals(days("2025-07-07", "2026-03-02"), ends(MDSHistoryDataHelper.getHistoryDateByCytype("3", today, "Mon")));
        // The nine days before today, with today itself left out.
        assertEquals(days("2026-03-24", "2026-04-01"), ends(MDSHistoryDataHelper.getHistoryDateByCytype("0", today, null)));
        assertEquals(9, MDSHistoryDataHelper.getHistoryDateByCytype("0", today, null).size());
        // Cycle "2" is expected to have no history periods at all.
        assertEquals(List.of(), MDSHistoryDataHelper.getHistoryDateByCytype("2", today, "Mon"));
    }

    @Test
    void rowsOfTheSameMaterialShareTheirHistoryKey() {
        new HostSession().run("sql insert into t_bd_material (fid) values (201), (202)");
        DynamicObject planRow = BusinessDataServiceHelper.newDynamicObject("mds_forecastplandata").getDynamicObjectCollection("entryentity").addNew();
        DynamicObject forecastRow = BusinessDataServiceHelper.newDynamicObject("mds_data").getDynamicObjectCollection("entryentity").addNew();
        List<String> keyFields = PlanDataFieldsSetter.getHisDataKey("any");
        planRow.set("material", 201L);
        forecastRow.set("material", 201L);
        // The same material gives equal keys even though the rows belong to different forms.
        assertEquals(MDSHistoryDataHelper.buildHistoryKey(keyFields, planRow), MDSHistoryDataHelper.buildHistoryKey(keyFields, forecastRow));
        forecastRow.set("material", 202L);
        // Only the material changed, and the keys are expected to differ.
        assertNotEquals(MDSHistoryDataHelper.buildHistoryKey(keyFields, planRow), MDSHistoryDataHelper.buildHistoryKey(keyFields, forecastRow));
    }
}
