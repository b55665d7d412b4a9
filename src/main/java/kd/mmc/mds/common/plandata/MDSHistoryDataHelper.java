package kd.mmc.mds.common.plandata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.DateUtil;

/**
 * The history of plan data rows: a version's forecast quantities (mds_data) of the nine periods of its cycle before
 * the current one.
 */
public class MDSHistoryDataHelper {

    private static final int PERIODS = 9;

    /** The calendar field that steps each cycle type. */
    private static final Map<String, Integer> CYCLES = new HashMap<>(Map.of("0", Calendar.DAY_OF_MONTH, "1", Calendar.WEEK_OF_YEAR, "3", Calendar.MONTH));

    /**
     * The key of a row for its history: the values of the key fields (a reference by its primary key) joined by "|".
     */
    public static String buildHistoryKey(List<String> keyFields, DynamicObject entryRow) {
        List<String> values = new ArrayList<>();
        for (String field : keyFields) {
            Object value = entryRow.get(field);
            values.add(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        }
        return String.join("|", values);
    }

    /**
     * The version's forecast quantities summed per row key (as buildHistoryKey gives it) and period, one value per date
     * of getHistoryDateByCytype, oldest first; quantities outside those periods are left out.
     */
    public static Map<String, List<BigDecimal>> getHistoryDataByVersionId(Object versionPk, String cytype, String dayOfWeek) {
        Map<String, List<BigDecimal>> history = new HashMap<>();
        DynamicObject version = BusinessDataServiceHelper.loadSingle(versionPk, "mds_vrds");
        if (version == null) {
            return history;
        }
        List<String> keyFields = PlanDataFieldsSetter.getHisDataKey(version.getString("vertype"));
        List<Date> periods = getHistoryDateByCytype(cytype, new Date(), dayOfWeek);
        for (DynamicObject data : BusinessDataServiceHelper.load("mds_data", CalculateDataSetHandler.DETAIL_ENTRY,
                new QFilter[] {new QFilter("fcvrnnum", "=", versionPk)})) {
            for (DynamicObject detail : data.getDynamicObjectCollection(CalculateDataSetHandler.DETAIL_ENTRY)) {
                int period = periods.indexOf(periodOf(cytype, detail.getDate(CalculateDataSetHandler.DATE_NODE), dayOfWeek));
                if (period >= 0) {
                    List<BigDecimal> values = history.computeIfAbsent(buildHistoryKey(keyFields, detail),
                            key -> new ArrayList<>(Collections.nCopies(PERIODS, BigDecimal.ZERO)));
                    values.set(period, values.get(period).add(detail.getBigDecimal(CalculateDataSetHandler.QTY)));
                }
            }
        }
        return history;
    }

    /**
     * The dates of the nine periods of the cycle before today's, oldest first: days, the version's day of the week of
     * each week, or its first occurrence in each month; none for another cycle.
     */
    public static List<Date> getHistoryDateByCytype(String cytype, Date today, String dayOfWeek) {
        Integer cycle = CYCLES.get(cytype);
        List<Date> dates = new ArrayList<>();
        for (int back = PERIODS; cycle != null && back > 0; back--) {
            Calendar day = Calendar.getInstance();
            day.setTime(today);
            day.add(cycle, -back);
            dates.add(periodOf(cytype, day.getTime(), dayOfWeek));
        }
        return dates;
    }

    /** The date that stands for the period of the cycle holding the day. */
    private static Date periodOf(String cytype, Date day, String dayOfWeek) {
        List<Date> days = DateUtil.getBetweenDates(day, day);
        if ("1".equals(cytype)) {
            return DateUtil.getMondaysOffset(days, dayOfWeek).get(0);
        }
        return "3".equals(cytype) ? DateUtil.getMonthOffset(days, dayOfWeek).get(0) : days.get(0);
    }
}
