/*
 * Exercises the plan calculation task BaseCalcRunningTask on the forecast test's versions, with
 * demand plan bill 61 run by execution record 71. The planlocalmodel system property selects the
 * path for each test and is cleared after each one. The tests read the target version's rows,
 * including their allocation organization, and the execution record's fstatus and fenable. They
 * also read the logs and the sync result, and they check the failure reasons, quota splitting,
 * setoff sources, the date node limit and the change ways.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.mmc.mds.common.util.CalcuColumns;

/**
 * Plan calculation as the scheduler runs it: the task BaseCalcRunningTask on both paths.
 */
class PlanCalculationTest {

    /**
     * The repeat flag is the only "false" in this command, which lets a test switch it to true
     * with a plain replace.
     */
    private static final String TASK = "task BaseCalcRunningTask {\"billno\": 61, \"tasktype\": 0, \"schemeid\": 71, \"repeat\": false}";
    /**
     * o is the allocation organization, which is null on rows that no quota split.
     */
    private static final String TARGET_ROWS = "query select fmaterialid m, datediff('DAY', current_date, fdatenode) d, fqty q, fallocateorgid o "
            + "from t_mds_fcdatadtlent where fid = 22 order by m, d, o";
    private static final String EXEC = "query select fstatus, fenable from t_mds_planexec";

    private final HostSession host = new HostSession();

    /**
     * The forecast test's VERSIONS; demand plan bill 61 (version 11 to 12, 30 days, change way "1", demand type 91) run
     * by execution record 71.
     */
    PlanCalculationTest() {
        host.run(ForecastCalculationTest.VERSIONS);
        // The bill sources version 11 through fsourcenameid; execution record 71 starts with
        // fenable and fstatus both B.
        host.run("sql insert into t_mds_dmdtype (fid, fnumber) values (91, 'DT')",
                "sql insert into t_mds_rplancal (fid, fpredversionid, fsourcetype, fsourcenameid, fchangeway, foutlookperiod, fdtypeid) "
                        + "values (61, 12, 'mds_vrds', 11, '1', 30, 91)",
                "sql insert into t_mds_planexec (fid, frplancalid, fenable, fstatus) values (71, 61, 'B', 'B')");
    }

    @AfterEach
    void pathBack() {
        System.clearProperty("planlocalmodel");
    }

    @ParameterizedTest
    @CsvSource({"true, 0", "false, 1"})
    void taskWritesTheTargetCopiesTheDemandTypeSyncsAndLogsEachStep(String localModel, int taskType) {
        System.setProperty("planlocalmodel", localModel);
        // The bill's modify lock is held before the run; the createLock call that succeeds
        // afterwards shows the run left the lock released.
        CalcuColumns.createLock("mds_rplancal", "modify", "61");
        String shown = host.run(TASK.replace("\"tasktype\": 0", "\"tasktype\": " + taskType).replace("false", "true"), TARGET_ROWS, EXEC,
                "query select count(*) n from t_mds_planexec_log where fentrysuccess", "query select fdtypeid from t_mds_vrds where fid = 12",
                "query select fresult from t_mds_syncplanlog");
        assertTrue(shown.contains("m=201 d=1 q=10 o=null\nm=201 d=5 q=20 o=null\nm=202 d=1 q=7 o=null\nm=202 d=9 q=5 o=null\n"), shown);
        // fenable C marks the execution as done, with five successful log entries, and demand type
        // 91 is copied onto target version 12.
        assertTrue(shown.contains("fstatus=B fenable=C\nn=5\nfdtypeid=91\nfresult=已同步：物料2个，日期3个。"), shown);
        assertTrue(CalcuColumns.createLock("mds_rplancal", "modify", "61"));
        CalcuColumns.releaseLock("mds_rplancal", "modify", "61");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "update t_mds_rplancal set fpredversionid = null|目标版本为空，请确认。",
        "update t_mds_vrds set flosedate = current_date - 1 where fid = 12|版本“T”已失效。",
        "update t_mds_vrds set fenable = '0' where fid = 11|版本“S”已被禁用。",
        "update t_mds_fcdata set finvaldate = current_date - 1 where fid = 21|需求计划处理“S”已失效。",
        "update t_mds_fcdata set fenablestatus = 'B' where fid = 21|需求计划处理“S”已禁用。",
        "update t_mds_fcdata set fbillstatus = 'A' where fid = 21;update t_mds_rplancal set fbillstatuscheckbox = true|需求计划处理“S”来源版本为待确认，请检查。",
        "update t_bd_material set fstatus = 'A' where fid = 202|物料M2已不存在。",
        "update t_mds_rplancal set fsourcetype = 'mds_corl', fsourcenameid = 51;update t_mds_corl set fenable = '0'|关联关系单据未启用，请检查。",
        "update t_mds_rplancal set fsourcetype = 'mds_corl', fsourcenameid = 51;update t_mds_corl set fstatus = 'A'|关联关系单据未审核，请检查。",
        "update t_mds_rplancal set fsourcetype = 'mds_corl', fsourcenameid = 51;update t_mds_vrds set fenable = '0' where fid = 11|版本“S”已被禁用。",
        "update t_mds_rplancal set fsourcetype = 'mds_setoffsetting', fsourcenameid = 81;insert into t_mds_setoffsetting (fid) values (81);"
                + "insert into t_bd_material (fid, fnumber, fstatus, fenable) values (203, 'M3', 'C', '0');"
                + "insert into t_mds_fnreport (fid, fsetid, fmaterialid, fforecastqty, fsetoffqty) values (1, 81, 203, 1, 0)|物料M3已不存在。"})
    void eachFailedCheckStopsTheRunWithItsReason(String statements, String reason) {
        // Each statement separated by ";" runs as its own sql command.
        for (String statement : statements.split(";")) {
            host.run("sql " + statement);
        }
        String shown = host.run(TASK, EXEC, TARGET_ROWS, "query select frunninglog_tag from t_mds_rplancal",
                "query select fentryerrormsg from t_mds_planexec_log where not fentrysuccess");
        // On failure the execution shows fenable E, and the target keeps its seeded rows, 201 day
        // 1 (1) and 202 day 9 (5).
        assertTrue(shown.contains("fstatus=B fenable=E\nm=201 d=1 q=1 o=null\nm=202 d=9 q=5 o=null\n"), shown);
        assertTrue(shown.contains("frunninglog_tag=" + reason + "\nfentryerrormsg=" + reason), shown);
    }

    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void aDemandPlanSplitsEachRowByTheQuotasInForceOnItsDateNodeTheMaterialsBeforeItsProducts(String localModel) {
        System.setProperty("planlocalmodel", localModel);
        // Every material belongs to product summary 501. Quota 81 splits 201 60/40 to orgs 301 and
        // 302 until today + 3; product quota 82 gives everything to 302 for 30 days; and quota 83
        // stays in status A.
        String shown = host.run("sql insert into t_bd_productsummary (fid) values (501)", "sql insert into t_org_org (fid) values (301), (302), (303)",
                "sql update t_bd_material set fofferingcodeid = 501",
                "sql update t_mds_rplancal set fisquota = true",
                "sql insert into t_mds_quotadata (fid, fquotatype, fmaterialid, fstatus, fenable, feffectdate, flosedate) values "
                        + "(81, 'bd_material', 201, 'C', '1', current_date, current_date + 3), (82, 'bd_productsummary', 501, 'C', '1', current_date, "
                        + "current_date + 30), (83, 'bd_material', 201, 'A', '1', current_date, current_date + 30)",
                "sql insert into t_mds_quotadataentry (fentryid, fid, fallocateorgid, fquotamod) values (1, 81, 301, 60), (2, 81, 302, 40), "
                        + "(3, 82, 302, 100), (4, 83, 303, 100)", TASK, TARGET_ROWS);
        // 201 day 1 falls within quota 81, which is applied ahead of the product quota, giving 6
        // and 4. 201 day 5 falls after quota 81's lose date, so it goes to 302 under the product
        // quota, as does 202 day 1. 202 day 9 comes from the target and keeps a null org. Quota 83
        // never shows up.
        assertTrue(shown.endsWith("m=201 d=1 q=6 o=301\nm=201 d=1 q=4 o=302\nm=201 d=5 q=20 o=302\nm=202 d=1 q=7 o=302\nm=202 d=9 q=5 o=null\n"), shown);
    }

    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void aSetoffSchemeGivesItsUnoffsetForecastRowsOfTheSetoffVersion(String localModel) {
        System.setProperty("planlocalmodel", localModel);
        // Only rows of setoff scheme 81 count. Row 1 (8 with nothing offset) is taken, row 2 (3 of
        // 5 offset) and row 3 (0 forecast) give nothing, row 4 of version 13 is taken, and row 5
        // belongs to scheme 82.
        String shown = host.run("sql insert into t_mds_setoffsetting (fid) values (81)",
                "sql insert into t_mds_fnreport (fid, fsetid, fsetoffverid, fmaterialid, ffordate, fforecastqty, fsetoffqty) values "
                        + "(1, 81, 11, 201, current_date + 2, 8, 0), (2, 81, 11, 201, current_date + 2, 5, 3), (3, 81, 11, 202, current_date + 3, 0, 0), "
                        + "(4, 81, 13, 202, current_date + 4, 6, 0), (5, 82, 11, 202, current_date + 4, 9, 0)",
                "sql update t_mds_rplancal set fsourcetype = 'mds_setoffsetting', fsourcenameid = 81", TASK, TARGET_ROWS);
        // Change way "1" keeps the target's day 1 and day 9 rows beside the two rows taken from
        // the scheme.
        assertTrue(shown.endsWith("m=201 d=1 q=1 o=null\nm=201 d=2 q=8 o=null\nm=202 d=4 q=6 o=null\nm=202 d=9 q=5 o=null\n"), shown);
        // Setting the setoff version to 11 drops row 4 of version 13, and change way "0" clears
        // the rest of the target.
        shown = host.run("sql update t_mds_rplancal set fsetoffveridid = 11, fchangeway = '0'", TASK, TARGET_ROWS);
        assertTrue(shown.endsWith("m=201 d=2 q=8 o=null\n"), shown);
    }

    @Test
    void aPauseMeanwhileStopsTheBatchRunBeforeItWrites() {
        System.setProperty("planlocalmodel", "false");
        // The execution record is set to D before the run, so the run ends with fenable E and the
        // target unchanged.
        String shown = host.run("sql update t_mds_planexec set fenable = 'D'", TASK, EXEC, TARGET_ROWS);
        assertTrue(shown.endsWith("fstatus=B fenable=E\nm=201 d=1 q=1 o=null\nm=202 d=9 q=5 o=null\n"), shown);
    }

    @Test
    void moreThan150DateNodesFailTheBatchRunWithItsStackTrace() {
        System.setProperty("planlocalmodel", "false");
        // The same 151 date nodes as in the forecast test: days 1, 5 and 40 plus days 101 to 248.
        String shown = host.run("sql update t_mds_rplancal set foutlookperiod = 400, fchangeway = '0'",
                "sql insert into t_mds_fcdatadtlent (fentryid, fid, fmaterialid, fdatenode, fqty) select 100 + x, 21, 201, dateadd('DAY', 100 + x, current_date), 1 from system_range(1, 148)",
                TASK, EXEC, "query select frunninglog_tag from t_mds_rplancal",
                "query select count(*) n from t_mds_planexec_log where fentrydetailmsg like '%BaseCalcRunningTask.calculating%'");
        // One log entry's detail message contains the frame of BaseCalcRunningTask.calculating.
        assertTrue(shown.contains("fstatus=B fenable=E\nfrunninglog_tag=分录时间节点超过150列。\nn=1"), shown);
        // With the day 248 node removed, 150 nodes remain and the run completes, with fstatus and
        // fenable both C.
        shown = host.run("sql delete from t_mds_fcdatadtlent where fentryid = 248", TASK, EXEC);
        assertTrue(shown.contains("fstatus=C fenable=C"), shown);
    }

    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void changeWayZeroReplacesAllTargetRowsAnotherOnlyThoseOfTheSameMaterialAndDate(String localModel) {
        System.setProperty("planlocalmodel", localModel);
        // The first run uses change way "1", so 202 day 9 (5) survives.
        assertTrue(host.run(TASK, TARGET_ROWS).endsWith("m=201 d=1 q=10 o=null\nm=201 d=5 q=20 o=null\nm=202 d=1 q=7 o=null\nm=202 d=9 q=5 o=null\n"));
        String shown = host.run("sql update t_mds_rplancal set fchangeway = '0'", TASK, TARGET_ROWS);
        // Change way "0" replaces the whole target, so 202 day 9 is gone.
        assertTrue(shown.endsWith("m=201 d=1 q=10 o=null\nm=201 d=5 q=20 o=null\nm=202 d=1 q=7 o=null\n"), shown);
    }
}
