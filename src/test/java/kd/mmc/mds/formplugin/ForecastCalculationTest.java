/*
 * Exercises forecast calculation through a HostSession seeded with versions, plan 31 and schemes
 * 41 and 42. The list tests select rows, open the settings form and close it with JSON, where op 0
 * saves the settings and op 1 submits a run. They then read tips and the scheme's status columns
 * through SQL. The task tests set the forecastlocalmodel system property to drive each path of the
 * task and compare the target rows, the plan data, the logs and the sync result. After each test
 * the property is cleared so that the next test does not inherit a path.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.mmc.mds.common.util.ForecastCalUtil;

/**
 * Forecast calculation as the host runs it: the scheme list (ForecastCalListPlugin) and the task
 * (ForecastCalRunningTask) on both paths.
 */
class ForecastCalculationTest {

    /**
     * Runs plan 31 for scheme 41 as a repeating run; most assertions then read the scheme's
     * statuses through SCHEME.
     */
    private static final String TASK = "task ForecastCalRunningTask {\"calplanid\": 31, \"schemeid\": 41, \"repeat\": true}";
    /**
     * Dates are given as days from today, so the expected rows do not depend on the day the test
     * runs.
     */
    private static final String TARGET_ROWS = "query select fmaterialid m, datediff('DAY', current_date, fdatenode) d, fqty q from t_mds_fcdatadtlent where fid = 22 order by m, d";
    private static final String SCHEME = "query select fstatus, fcalstatus, fplanid from t_mds_forecastcal where fid = 41";

    /**
     * Materials 201, 202; source version 11 (data 21), target version 12 (data 22); rule 51 (half of version 11).
     */
    static final String[] VERSIONS = {"sql insert into t_bd_measureunits (fid, fnumber) values (1, 'PCS')",
        "sql insert into t_bd_material (fid, fnumber, fbaseunitid, fstatus, fenable) values (201, 'M1', 1, 'C', '1'), (202, 'M2', 1, 'C', '1')",
        "sql insert into t_mds_vrds (fid, fnumber, fname, fenable, fstatus) values (11, 'SRC', 'S', '1', 'C'), (12, 'TGT', 'T', '1', 'C')",
        "sql insert into t_mds_fcdata (fid, ffcvrnnumid, fenablestatus) values (21, 11, 'A'), (22, 12, 'A')",
        "sql insert into t_mds_fcdatadtlent (fentryid, fid, fmaterialid, fdatenode, fqty) values "
                + "(1, 21, 201, current_date + 1, 10), (2, 21, 201, current_date + 5, 20), (3, 21, 202, current_date + 1, 7), "
                + "(4, 21, 202, current_date + 40, 99), (5, 22, 201, current_date + 1, 1), (6, 22, 202, current_date + 9, 5)",
        "sql insert into t_mds_corl (fid, fname, fenable, fstatus) values (51, 'R', '1', 'C')",
        "sql insert into t_mds_corlentry (fentryid, fid, fsrcvrnnumid, fpropt) values (7, 51, 11, 50)"};

    private final HostSession host = new HostSession();

    /**
     * The VERSIONS; plan 31 (version 11 to 12, 30 days, change way "1"); schemes 41, 42 of plan 31.
     */
    ForecastCalculationTest() {
        // Source data 21 holds 201 at days 1 and 5 (10, 20) and 202 at days 1 and 40 (7, 99).
        // Target data 22 holds 201 at day 1 (1) and 202 at day 9 (5).
        host.run(VERSIONS);
        // The last command opens the scheme list, so every test starts on it with nothing
        // selected.
        host.run("sql insert into t_mds_forecastcalplan (fid, fbillno, fbillstatus, fcalstatus, fpredversionid, fsourcetype, fforecastid, fchangeway, foutlookperiod) "
                        + "values (31, 'FP1', 'C', '1', 12, 'mds_vrds', 11, '1', 30)",
                "sql insert into t_mds_forecastcal (fid, fnumber, fcalplanid) values (41, 'FC1', 31), (42, 'FC2', 31)",
                "list mds_forecastcal");
    }

    @AfterEach
    void pathBack() {
        System.clearProperty("forecastlocalmodel");
    }

    @Test
    void settingsOpenOnOneUnlockedRowAndAreSavedOnClose() {
        // Selecting two rows is refused. One row opens the settings form, and a further op while
        // that form is open shows no second one, so exactly one form is counted.
        String shown = host.run("select billlistap 41 42", "op calculatesetting", "select billlistap 41", "op calculatesetting", "op calculatesetting");
        assertTrue(shown.contains("error: 每一次只能选择一行数据进行设置。"), shown);
        assertEquals(1, shown.split("form shown: mds_forecastcalset").length - 1, shown);
        // Closing with op 0 saves the settings on row 41, with weekdays 1 and 3 and month day 9.
        host.run("close {\"op\": 0, \"runningtype\": \"1\", \"repeattype\": \"1\", \"repeat\": true, \"daysofweek\": [1, 3], \"daysofmon\": [9]}");
        shown = host.run("op calculatesetting", "close", "op calculatesetting");
        // The reopened form shows the saved settings: the weekdays come back joined as "1,3", and
        // daysofmon comes back empty although [9] was sent.
        assertTrue(shown.contains("{\"daysofmon\":\"\",\"daysofweek\":\"1,3\",\"mode\":\"1\",\"repeat\":true,\"repeattype\":\"1\",\"runningtype\":\"1\"}"), shown);
        // A plain close, with no JSON, leaves the row free, so both of the later opens succeed.
        assertEquals(2, shown.split("form shown").length - 1, shown);
    }

    @Test
    void runNowFinishesAtOnceAndAScheduledRunWaitsForItsPlan() {
        // Running type "0" runs at once: the tip counts one request, and the scheme ends with
        // fstatus C and fcalstatus C.
        String shown = host.run("select billlistap 41", "op calculatesetting", "close {\"op\": 1, \"runningtype\": \"0\", \"repeat\": false}", SCHEME);
        assertTrue(shown.contains("success: 1条计算请求已提交。"), shown);
        assertTrue(shown.contains("fstatus=C fcalstatus=C"), shown);
        host.run("op calculatesetting", "close {\"op\": 1, \"runningtype\": \"1\", \"repeat\": true}");
        // The regex keeps the value after the last fplanid= in the output, which is the plan the
        // scheduled run created.
        String plan = host.run(SCHEME).replaceAll("(?s).*fplanid=(\\S+).*", "$1");
        assertTrue(host.run(SCHEME).contains("fstatus=B fcalstatus=A"));
        // Firing that plan performs the waiting run and moves fcalstatus from A to C.
        assertTrue(host.run("fire " + plan, SCHEME).contains("fstatus=B fcalstatus=C"));
        host.run("op calculatesetting", "close {\"op\": 1, \"runningtype\": \"1\", \"repeat\": true}");
        // A second schedule replaces the plan, so the first plan's id no longer exists.
        assertTrue(host.run("fire " + plan).contains("does not exist"));
        plan = host.run(SCHEME).replaceAll("(?s).*fplanid=(\\S+).*", "$1");
        // After suspend the plan is disabled: firing it reports this, and the scheme shows
        // fcalstatus D.
        assertTrue(host.run("op suspend", "fire " + plan, SCHEME).contains("plan " + plan + " is not enabled\nfstatus=B fcalstatus=D"));
    }

    @Test
    void runErrorsOfAllRowsAreShownTogether() {
        host.run("select billlistap 41", "op calculatesetting", "select billlistap 41 42");
        // Both rows are selected when the form closes with op 1, and neither has saved settings,
        // so both fail and the failures are reported in one message (0 succeeded, 2 failed).
        String shown = host.run("close {\"op\": 1}");
        assertTrue(shown.contains("error: 计算请求执行成功0条，失败2条："), shown);
        assertTrue(shown.contains("FC1：计算请求任务执行失败，请先进行运算设置。") && shown.contains("FC2：计算请求任务执行失败，请先进行运算设置。"), shown);
        host.run("select billlistap 41", "op calculatesetting", "select billlistap 41 42");
        // A past losedate fails each selected row as expired.
        shown = host.run("close {\"op\": 1, \"runningtype\": \"0\", \"losedate\": \"2020-01-01\"}");
        assertTrue(shown.contains("FC1：计算请求任务执行失败，任务已失效。") && shown.contains("FC2：计算请求任务执行失败，任务已失效。"), shown);
    }

    @Test
    void suspendStopsPlannedRowsAndTellsWhyOthersWereNot() {
        // Only row 41 is in the planned state (fstatus B, fcalstatus A).
        host.run("sql update t_mds_forecastcal set fstatus = 'B', fcalstatus = 'A' where fid = 41");
        String shown = host.run("select billlistap 41 42", "op suspend", "show", "op suspend");
        // Row 41 stops and FC2 is refused as not planned; the single tip counts 1 success and 1
        // failure.
        assertTrue(shown.contains("tip: 终止成功1条，失败1条：\nFC2：非计划状态不能进行终止操作。"), shown);
        assertTrue(shown.contains("41: number=FC1 calplan=FP1 status=B calstatus=D"), shown);
        // A second suspend refuses row 41 because its calculation status is already terminated.
        assertTrue(shown.contains("FC1：计算状态为终止时不能进行终止操作。"), shown);
        assertTrue(host.run("op calculatlistsing").contains("list refreshed"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void taskWritesTheTargetAndItsPlanDataAndLogsEachStep(String localModel) {
        // Both values of the property must produce identical results.
        System.setProperty("forecastlocalmodel", localModel);
        String shown = host.run(TASK, TARGET_ROWS, SCHEME, "query select count(*) n from t_mds_forecastcal_log where fentrysuccess",
                "query select ffieldkey k, datediff('DAY', current_date, ftargetdate) d from t_mds_fcdatatsdate order by d",
                "query select fmaterialid, fbaseunitid, fsummary, fqty1, fqty2, fqty3 from t_mds_fcdatatsentry order by fmaterialid",
                "query select fresult from t_mds_syncplanlog");
        // Change way "1" replaces only target rows of the same material and date. So 201 day 1
        // becomes 10, 201 day 5 and 202 day 1 are added, 202 day 9 keeps 5, and 202 day 40 falls
        // outside the 30-day outlook.
        assertTrue(shown.contains("m=201 d=1 q=10\nm=201 d=5 q=20\nm=202 d=1 q=7\nm=202 d=9 q=5\n"), shown);
        // n=4 counts the successful log entries.
        assertTrue(shown.contains("fstatus=B fcalstatus=C") && shown.contains("n=4"), shown);
        // One plan data column for each date node, in date order: days 1, 5 and 9 become qty1 to
        // qty3.
        assertTrue(shown.contains("k=qty1 d=1\nk=qty2 d=5\nk=qty3 d=9\n"), shown);
        // fsummary is the sum of a row's columns: 201 has 10 + 20 = 30, and 202 has 7 + 5 = 12.
        assertTrue(shown.contains("fmaterialid=201 fbaseunitid=1 fsummary=30 fqty1=10 fqty2=20 fqty3=0\n"
                + "fmaterialid=202 fbaseunitid=1 fsummary=12 fqty1=7 fqty2=0 fqty3=5\n"), shown);
        assertTrue(shown.contains("fresult=已同步：物料2个，日期3个。"), shown);
    }

    @Test
    void aLockedRowIsNeitherRunNorStoppedUntilReleased() {
        host.run("sql update t_mds_forecastcal set fstatus = 'B', frunningtype = '0' where fid = 41", "select billlistap 41");
        // Both locks are held on row 41 before the run and the suspend are tried.
        ForecastCalUtil.createLock("mds_forecastcal", "calculating", "41");
        ForecastCalUtil.createLock("mds_forecastcal", "tblstop", "41");
        String shown = host.run("op calculatesetting", "close {\"op\": 1, \"runningtype\": \"0\"}", "op suspend");
        // The run and the suspend each report the row as being edited, so the message appears
        // twice.
        assertEquals(2, shown.split("FC1：当前单据正在被其他用户编辑，请稍后再试。").length - 1, shown);
        ForecastCalUtil.releaseLock("mds_forecastcal", "calculating", "41");
        ForecastCalUtil.releaseLock("mds_forecastcal", "tblstop", "41");
        shown = host.run("op calculatesetting", "close {\"op\": 1, \"runningtype\": \"0\"}", SCHEME);
        // Once both locks are released, the same run completes.
        assertTrue(shown.contains("fcalstatus=C"), shown);
    }

    /**
     * Each case is a set of SQL statements separated by ";" that breaks one check, paired with the
     * reason the run must report.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "update t_mds_forecastcalplan set fcalstatus = '0'|预测计算方案：FP1已禁用。",
        "update t_mds_forecastcalplan set fbillstatus = 'A'|预测计算方案：FP1尚未提交。",
        "update t_mds_forecastcalplan set fpredversionid = null|目标版本为空，请确认。",
        "update t_mds_vrds set fenable = '0' where fid = 12|版本：T已被禁用。",
        "update t_mds_vrds set fstatus = 'A' where fid = 12|版本：T还未提交。",
        "update t_mds_vrds set flosedate = current_date - 1 where fid = 12|版本：T已失效。",
        "update t_mds_forecastcalplan set fforecastid = null|预测为空，请确认。",
        "update t_mds_fcdata set finvaldate = current_date - 1 where fid = 21|来源预测计划处理：SRC已失效。",
        "update t_mds_fcdata set fenablestatus = 'B' where fid = 21|来源预测计划处理：SRC已禁用。",
        "update t_mds_fcdata set fbillstatus = 'A' where fid = 21;update t_mds_forecastcalplan set fbillstatuscheckbox = true|来源预测计划处理：SRC为待确认状态，请检查。",
        "update t_bd_material set fenable = '0' where fid = 202|物料：[M2]已不存在。",
        "update t_mds_forecastcalplan set fsourcetype = 'mds_corl', fforecastid = 51;update t_mds_corl set fenable = '0'|预测整合规则定义：R已禁用。",
        "update t_mds_forecastcalplan set fsourcetype = 'mds_corl', fforecastid = 51;update t_mds_corl set fstatus = 'A'|预测整合规则定义：R尚未提交。",
        "update t_mds_forecastcalplan set fsourcetype = 'mds_corl', fforecastid = 51;delete from t_mds_corlentry|预测整合规则定义：R分录数据为空，请检查。",
        "update t_mds_forecastcalplan set fsourcetype = 'mds_corl', fforecastid = 51;update t_mds_vrds set fstatus = 'A' where fid = 11|版本：S还未提交。"})
    void eachFailedCheckStopsTheRunWithItsReason(String statements, String reason) {
        // Each statement runs as its own sql command, because a case may need two updates.
        for (String statement : statements.split(";")) {
            host.run("sql " + statement);
        }
        String shown = host.run(TASK, SCHEME, TARGET_ROWS, "query select frunninglog from t_mds_forecastcalplan",
                "query select fentryerrormsg from t_mds_forecastcal_log where not fentrysuccess");
        assertTrue(shown.contains("fstatus=B fcalstatus=E"), shown);
        assertTrue(shown.contains("frunninglog=" + reason + "\nfentryerrormsg=" + reason), shown);
        // q=10 appears only once source data has been copied, so its absence shows the target was
        // left as it was.
        assertFalse(shown.contains("q=10"), shown);
    }

    @Test
    void aDeliveryQueryThatFailsFailsTheValidation() {
        System.setProperty("forecastlocalmodel", "false");
        // Delivery query set 81 becomes the plan's source, and the run is made on the path chosen
        // by "false".
        String shown = host.run("sql insert into t_mds_deliveryqueryset (fid, fnumber, fmaterialfield) values (81, 'DQ1', 'billentry.material')",
                "sql update t_mds_forecastcalplan set fsourcetype = 'mds_deliveryqueryset', fforecastid = 81", TASK, SCHEME,
                "query select fentrydetailmsg, fentrysuccess from t_mds_forecastcal_log");
        // The scheme fails with fcalstatus E, and its log entry ends with a detail message and
        // fentrysuccess false.
        assertTrue(shown.contains("fstatus=B fcalstatus=E ") && shown.endsWith("\nfentrydetailmsg=验证数据的正确性。 fentrysuccess=false\n"), shown);
    }

    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void changeWayZeroReplacesAllTargetRowsAnotherOnlyThoseOfTheSameMaterialAndDate(String localModel) {
        System.setProperty("forecastlocalmodel", localModel);
        // The first run uses change way "1", so 202 day 9 (5) remains in the target.
        assertTrue(host.run(TASK, TARGET_ROWS).contains("m=201 d=1 q=10\nm=201 d=5 q=20\nm=202 d=1 q=7\nm=202 d=9 q=5\n"));
        String shown = host.run("sql update t_mds_forecastcalplan set fchangeway = '0'", TASK, TARGET_ROWS);
        // Change way "0" clears the target before writing, so 202 day 9 disappears.
        assertTrue(shown.endsWith("m=201 d=1 q=10\nm=201 d=5 q=20\nm=202 d=1 q=7\n"), shown);
    }

    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void aRuleTakesEachVersionAtItsShareAndWarnsOfAVersionWithoutData(String localModel) {
        System.setProperty("forecastlocalmodel", localModel);
        // Version 13 holds 201 day 1 at 100 and version 14 has no data; the rule adds them at 12.5
        // and 10 percent.
        String shown = host.run("sql insert into t_mds_vrds (fid, fnumber, fname, fenable, fstatus) values (13, 'SRC2', 'S2', '1', 'C'), (14, 'FV3', 'S3', '1', 'C')",
                "sql insert into t_mds_fcdata (fid, ffcvrnnumid, fenablestatus) values (23, 13, 'A')",
                "sql insert into t_mds_fcdatadtlent (fentryid, fid, fmaterialid, fdatenode, fqty) values (8, 23, 201, current_date + 1, 100)",
                "sql insert into t_mds_corlentry (fentryid, fid, fsrcvrnnumid, fpropt) values (9, 51, 13, 12.5), (10, 51, 14, 10)",
                "sql update t_mds_forecastcalplan set fsourcetype = 'mds_corl', fforecastid = 51, fchangeway = '0'", TASK, TARGET_ROWS,
                "query select frunninglog from t_mds_forecastcalplan");
        // 201 day 1 = 10 × 50% + 100 × 12.5% = 17.5, 201 day 5 = 20 × 50% = 10, and 202 day 1 = 7
        // × 50% = 3.5. Version 14 adds nothing, and the plan log warns about it by its name S3.
        assertTrue(shown.endsWith("m=201 d=1 q=17.5\nm=201 d=5 q=10\nm=202 d=1 q=3.5\nfrunninglog=[S3]：版本数据为空。\n"), shown);
    }

    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void aWeeklyTargetGetsOnePlanDataColumnAWeekWithItsQuantitiesSummed(String localModel) {
        System.setProperty("forecastlocalmodel", localModel);
        // The next Monday, between 1 and 7 days ahead: for a Wednesday (day 3), 8 − 3 = 5 days
        // later.
        String monday = "current_date + (8 - iso_day_of_week(current_date))";
        // fcytype "1" is set on target version 12, and the source then holds 10 on that Monday, 20
        // two days later and 5 a week later.
        String shown = host.run("sql update t_mds_vrds set fcytype = '1' where fid = 12", "sql delete from t_mds_fcdatadtlent",
                "sql insert into t_mds_fcdatadtlent (fentryid, fid, fmaterialid, fdatenode, fqty) values (1, 21, 201, " + monday + ", 10), "
                        + "(2, 21, 201, " + monday + " + 2, 20), (3, 21, 201, " + monday + " + 7, 5)", TASK,
                "query select ffieldkey k, iso_day_of_week(ftargetdate) w from t_mds_fcdatatsdate order by ftargetdate",
                "query select fsummary, fqty1, fqty2, fqty3 from t_mds_fcdatatsentry");
        // Each plan data column is dated on a Monday. The first week sums 10 + 20 = 30, the second
        // holds 5, and the summary is 35.
        assertTrue(shown.endsWith("k=qty1 w=1\nk=qty2 w=1\nfsummary=35 fqty1=30 fqty2=5 fqty3=0\n"), shown);
    }

    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void onlyDateNodesWithinTheOutlookPeriodCount(String localModel) {
        System.setProperty("forecastlocalmodel", localModel);
        // An outlook of 3 days keeps only the day 1 nodes, and change way "0" drops every other
        // target row.
        String shown = host.run("sql update t_mds_forecastcalplan set foutlookperiod = 3, fchangeway = '0'", TASK, TARGET_ROWS);
        assertTrue(shown.endsWith("m=201 d=1 q=10\nm=202 d=1 q=7\n"), shown);
    }

    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void moreThan150DateNodesFailTheRun(String localModel) {
        System.setProperty("forecastlocalmodel", localModel);
        // The source already has date nodes on days 1, 5 and 40, and 148 more are added on days
        // 101 to 248, giving 151 date nodes.
        String shown = host.run("sql update t_mds_forecastcalplan set foutlookperiod = 400, fchangeway = '0'",
                "sql insert into t_mds_fcdatadtlent (fentryid, fid, fmaterialid, fdatenode, fqty) select 100 + x, 21, 201, dateadd('DAY', 100 + x, current_date), 1 from system_range(1, 148)",
                TASK, SCHEME, "query select frunninglog from t_mds_forecastcalplan");
        assertTrue(shown.contains("fstatus=B fcalstatus=E") && shown.contains("frunninglog=分录时间节点超过150列。"), shown);
        // Removing the day 248 node leaves exactly 150 nodes, which the run accepts.
        shown = host.run("sql delete from t_mds_fcdatadtlent where fentryid = 248", TASK, SCHEME);
        assertTrue(shown.contains("fstatus=B fcalstatus=C"), shown);
    }
}
