/*
 * Drives the plan data forms (mds_plandataadjust, mds_mdsplandata, mds_forecastplandata,
 * mds_dpsplandata) through a HostSession command script (open, set, f7, op, close, import, fire,
 * show, query) and checks the printed output and the stored rows. The constructor seeds one
 * fixture for each test instance. has asserts that each expected fragment occurs in a command's
 * output. Expected dates are taken relative to this week's Monday, so captions and target dates
 * follow the current date.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * The plan data forms as the host runs FCPlanDataAdjustPlugin.
 */
class FCPlanDataAdjustPluginTest {

    /**
     * Monday of the current Monday-to-Sunday week; from Tuesday to Sunday this goes back, not
     * forward.
     */
    private static final LocalDate MONDAY = LocalDate.now().with(DayOfWeek.MONDAY);
    /**
     * Stored plan data rows with their first quantity, for checking what a save wrote.
     */
    private static final String ROWS = "query select fentryid, fqty1 from t_mds_fcdatatsentry";

    private final HostSession host = new HostSession();

    /**
     * Versions 11 (weekly, plan data 7 in status C: qty1 this Monday, qty2 the next; row 71 M1, its child 72 M2), 12
     * (daily, periods 0), 13 (on Tuesdays, 2 periods); plan scopes 41 (default), 42 (M3); configurations 31 (default),
     * 32 of M3.
     */
    FCPlanDataAdjustPluginTest() {
        // The date rows of plan data 7 are inserted with qty2 first. Row 72's fpid 71 makes it a
        // child of row 71, and version 12 has an empty day of the week.
        host.run("sql insert into t_org_org (fid, fnumber) values (1, 'O1')", "sql insert into t_sec_user (fid, fnumber) values (1, 'U1')",
                "sql insert into t_bd_material (fid, fnumber) values (201, 'M1'), (202, 'M2'), (203, 'M3')",
                "sql insert into t_mds_vrds (fid, fnumber, fcytype, fperiods, fdayofweek) values (11, 'V1', '1', 3, 'Mon'), (12, 'V2', '0', 0, ''), (13, 'V3', '1', 2, 'Tue')",
                "sql insert into t_mds_fcdatats (fid, fbillno, ffcvrnnumid, fbillstatus) values (7, 'V1', 11, 'C')",
                "sql insert into t_mds_fcdatatsdate (fentryid, fid, ffieldkey, ftargetdate) values (61, 7, 'qty2', '" + day(7) + "'), (62, 7, 'qty1', '" + day(0) + "')",
                "sql insert into t_mds_fcdatatsentry (fentryid, fid, fseq, fpid, fmaterialid, fqty1, fqty2) values (71, 7, 1, 0, 201, 5, 3), (72, 7, 2, 71, 202, 1, 1)",
                "sql insert into t_mds_planscope (fid, forgid, fisdefault) values (41, 1, true), (42, 1, false)",
                "sql insert into t_mds_planscopeentry (fentryid, fid, fmaterialid) values (1, 42, 203)",
                "sql insert into t_mds_materialconfig (fid, fmaterialid, fisdefault) values (31, 203, true), (32, 203, false)");
    }

    /**
     * ISO text of the day that many days from this Monday: day(7) is next Monday, and day(-35) is
     * the Monday five weeks back.
     */
    private static String day(int fromMonday) {
        return MONDAY.plusDays(fromMonday).toString();
    }

    /**
     * Fails on the first missing fragment and prints the whole output with the failure.
     */
    private void has(String shown, String... parts) {
        for (String part : parts) {
            assertTrue(shown.contains(part), shown);
        }
    }

    @Test
    void openShowsTheDateColumnsAndLocksChildRows() {
        // With no record loaded, the modify bar and all 150 qty and 5 receive columns are expected
        // to be hidden.
        has(host.run("open mds_plandataadjust", "show"), "visible: [bar_modify=false, qty1..150=false, receive1..5=false]");
        // Record 7 has two date rows, so only qty1 and qty2 show. The summary is 5 + 3 = 8, and
        // child row 1 gets locked qty cells and a grey background.
        has(host.run("open mds_plandataadjust 7", "show"), "[0] material=M1 summary=8 qty1=5 qty2=3\n", "visible: [bar_modify=true, qty3..150=false, qty1..2=true,",
                "qty1..150[1]=false", "captions: {qty1=" + day(0) + ", qty2=" + day(7) + "}", "newmaterial, qty1, qty2]]", "setRowBackColor=[[1], #e5e5e5]");
        has(host.run("open mds_plandataadjust 7 view", "show"), "delcolumn=false, delentry=false, newcolumn=false, newentry=false");
        // The audit-flow scene also locks the child row's material and modifier.
        has(host.run("open mds_plandataadjust 7 view {\"SCENE\": \"AUDITFLOW\"}", "show"), "delentry=false, entrymodifier[1]=false, material[1]=false, newentry=false");
        // The version arrives as custom parameter fcvrnnum 12 and is shown by its number V2.
        has(host.run("open mds_dpsplandata {\"fcvrnnum\": 12}"), "set fcvrnnum = V2");
    }

    @Test
    void versionWithoutPlanDataGetsTheColumnsOfItsCycle() {
        LocalDate today = LocalDate.now();
        // Daily version 12 is expected to get five receive columns for the five days before today,
        // followed by qty1 on today.
        has(host.run("open mds_plandataadjust", "f7 fcvrnnum 12", "show dateentity"), "[0]: fieldkey=receive1 targetdate=" + today.minusDays(5),
                "[4]: fieldkey=receive5 targetdate=" + today.minusDays(1), "[5]: fieldkey=qty1 targetdate=" + today + "\n");
        // Version 12 has no plan data, so the save is expected to create a new record (not 7)
        // whose bill number is the version's number.
        has(host.run("newrow entryentity", "set material 203 0", "op save", "query select ffcvrnnumid, fbillno, fmaterialid from t_mds_fcdatats h, t_mds_fcdatatsentry e where e.fid = h.fid and h.fid <> 7"),
                "op save: success", "ffcvrnnumid=12 fbillno=V2 fmaterialid=203\n");
        // Version 13 is on Tuesdays with 2 periods, so qty1 is expected on this week's Tuesday and
        // qty2 on next week's, at index 6.
        has(host.run("f7 fcvrnnum 13", "show dateentity"), "receive1 targetdate=" + day(-35), "qty1 targetdate=" + day(1) + "\n",
                "[6]: fieldkey=qty2 targetdate=" + day(8) + "\n");
        // Version 11 already has plan data 7, whose number V1 is shown.
        has(host.run("f7 fcvrnnum 11", "show billno"), "billno = V1");
    }

    @Test
    void columnsAreAddedOnTheCycleAndDeletedWithTheirQuantities() {
        host.run("open mds_plandataadjust 7", "op addcolumn");
        // Weekly version 11 already has day(0) and day(7); the range up to day(16) adds one more
        // Monday, day(14), as qty3.
        has(host.run("close {\"op\": \"ok\", \"starttime\": \"" + day(0) + "\", \"endtime\": \"" + day(16) + "\"}", "show dateentity"),
                "[2]: fieldkey=qty3 targetdate=" + day(14) + "\n");
        // Deleting day(6) to day(7) removes qty2 along with its quantity, so M1's summary drops
        // from 8 to 5.
        has(host.run("op delcolumn", "close {\"op\": \"ok\", \"starttime\": \"" + day(6) + "\", \"endtime\": \"" + day(7) + "\"}", "show entryentity"),
                "[0]: material=M1 summary=5 qty1=5\n");
    }

    @Test
    void saveReplacesTheStoredRowsAndAFailedSaveWritesNothing() {
        // Without a version the mandatory-field tip is shown, and the save is cancelled.
        has(host.run("open mds_plandataadjust", "op save"), "tip: “版本号”为空，请给其赋值。\nop save: cancelled");
        assertTrue(host.run("open mds_plandataadjust 7", "set qty1 9 0", "op save", ROWS).endsWith("success [7]\nfentryid=71 fqty1=9\n"));
        // 1e30 does not fit the stored column; the save fails and row 71 keeps the 9 of the
        // previous save.
        has(host.run("set qty1 1e30 0", "op save", ROWS), "operation result: failed: Value too long", "op save: cancelled\nfentryid=71 fqty1=9\n");
        has(host.run("op submit", "show"), "bar_modify=true");
    }

    @Test
    void submitAndAuditStoreOnlyTheStatus() {
        // a is the forecast data status (t_mds_fcdata) and b the plan data status
        // (t_mds_fcdatats).
        String status = "query select d.fbillstatus a, p.fbillstatus b from t_mds_fcdata d, t_mds_fcdatats p";
        String rows = "query select fmaterialid from t_mds_fcdatatsentry";
        host.run("sql update t_mds_fcdatats set fbillstatus = 'A'", "sql insert into t_mds_fcdata (fid, ffcvrnnumid, fbillstatus) values (21, 11, 'A')");
        // After the submit, the new row for M3 is stored and the plan data is expected at C while
        // the forecast data stays at A.
        has(host.run("open mds_plandataadjust 7", "newrow entryentity", "set material 203 2", "op submit", "show", rows, status),
                "bar_modify=true", "fmaterialid=201\nfmaterialid=203\na=A b=C\n");
        // The audit leaves the stored rows as they were, and the modify afterwards brings both
        // statuses to A.
        has(host.run("op audit", rows, "op modify", status), "op audit: success [7]\nfmaterialid=201\nfmaterialid=203\nop modify", "a=A b=A");
    }

    @Test
    void modifyReopensTheRecordAndItsForecastData() {
        host.run("sql insert into t_mds_fcdata (fid, ffcvrnnumid, fbillstatus) values (21, 11, 'C')");
        // The forecast data starts at C; the modify is expected to refresh the form and set both
        // records to A.
        has(host.run("open mds_plandataadjust 7", "op modify", "query select d.fbillstatus a, p.fbillstatus b from t_mds_fcdata d, t_mds_fcdatats p"),
                "op refresh: success [7]", "a=A b=A");
    }

    @Test
    void snapshotIsTakenNowOrWhenItsPlanFires() {
        // Counts the snapshot rows that have both a snapshot header and a snapshot log.
        String rows = "query select count(*) n from t_mds_fcdatatsentry_kz e, t_mds_fcdatats_kz h, t_mds_fastphotolog l where e.fid = h.fid and l.fid = h.ffastphotologid";
        // Running type 0 takes the snapshot at once, copying the two rows 71 and 72; the dialog's
        // parameters are expected in the output as JSON.
        has(host.run("open mds_mdsplandata 7", "op fastphotoset", "close {\"op\": 1, \"runningtype\": \"0\", \"fcvrnnumId\": 11}", rows),
                "{\"entityNumber\":\"mds_mdsplandata\",\"fcvrnnumId\":11,\"openType\":\"edit\"}", "success: 快照任务已成功分发。", "n=2");
        // The child's snapshot row points to the snapshot row of M1, so the parent link is carried
        // over to the copied ids.
        has(host.run("query select p.fmaterialid from t_mds_fcdatatsentry_kz c, t_mds_fcdatatsentry_kz p where c.fpid = p.fentryid"), "fmaterialid=201\n");
        // Running type 1 only sets up a plan: the count stays 2 until that plan fires.
        String shown = host.run("op fastphotoset", "close {\"op\": 1, \"runningtype\": \"1\", \"fcvrnnumId\": 11, \"repeattype\": \"1\"}", rows);
        has(shown, "success: 快照任务已成功分发。", "n=2");
        // The regex takes the token between "plan " and " enabled" as the plan id; firing it adds
        // another two rows, so the count becomes 4.
        has(host.run("fire " + shown.replaceAll("(?s).*plan (\\S+) enabled.*", "$1"), rows), "n=4");
    }

    @Test
    void editsKeepSummaryScopeAndModifier() {
        // The summary is recomputed as 2 + 3 = 5, and the modifier and edit date are filled in.
        has(host.run("open mds_mdsplandata 7", "set qty1 2 0"), "set summary[0] = 5\nset entrymodifier[0] = U1\nset editdate = ");
        has(host.run("op save", "open mds_mdsplandata 7", "show entryentity"), "[0]: material=M1 summary=5 qty1=2 qty2=3 entrymodifier=U1\n");
        // Setting prodorg after the plan scope is expected to clear the scope to null.
        has(host.run("set planscope 42 0", "set prodorg 1 0"), "set prodorg[0] = O1\nset planscope[0] = null\n");
        // Changing the material is expected to clear the configuration.
        has(host.run("set configid 32 0", "set material 203 0"), "set material[0] = M3\nset configid[0] = null");
        has(host.run("op collapseall", "show"), "setCollapse=[true]");
        has(host.run("op expandall", "show"), "setCollapse=[false]");
    }

    @Test
    void importSetsDefaultsUnlessRefused() {
        String[] row = {"newrow entryentity", "set material 203 2", "set prodorg 1 2", "import"};
        // In mds_mdsplandata, import is expected to fill in default scope 41 and default
        // configuration 31 for the new row 2.
        has(host.run("open mds_mdsplandata 7") + host.run(row), "set planscope[2] = 41\n", "set configid[2] = 31\n");
        host.run("open mds_plandataadjust 7");
        // In mds_plandataadjust, only the configuration is expected after prodorg; no plan scope
        // is set.
        assertTrue(host.run(row).endsWith("set prodorg[2] = O1\nset configid[2] = 31\nimport done\n"));
        // System properties are JVM-wide, so the property is cleared in finally, keeping it from
        // later tests even when the assertion fails.
        System.setProperty("mds.permission.refused", "1");
        try {
            has(host.run("import"), "import cancelled: [在组织编码='O1'时，无该单据的操作权限，请切换到有权限的组织进行操作。]");
        } finally {
            System.clearProperty("mds.permission.refused");
        }
    }

    @Test
    void f7ListsOnlyTheRowsConfigurationsAndAllowedScopes() {
        // No prodorg is set on row 0 yet, so the scope list's filter 1 = 2 matches nothing.
        has(host.run("open mds_plandataadjust 7", "f7 planscope null 0"), "f7 list mds_planscope filter [1 = 2]: []");
        // The configurations are those of the row's material 203 (31 and 32); for organisation 1
        // and 203 the scopes are limited to 42.
        has(host.run("set material 203 0", "f7 configid 32 0", "set prodorg 1 0", "f7 planscope 42 0"), "filter [material = 203]: [31, 32]",
                "filter [id in [42]]: [42]");
    }

    @Test
    void historyColumnsShowTheLastNinePeriods() {
        // The week of day(-7) holds 4 + 1 = 5. day(-63) holds 2, nine weeks back, while day(-64)
        // is a Sunday in the tenth week back, so its 50 falls outside the nine periods.
        host.run("sql insert into t_mds_fcdata (fid, ffcvrnnumid) values (21, 11)", "sql insert into t_mds_fcdatadtlent (fentryid, fid, fmaterialid, fdatenode, fqty) values "
                + "(1, 21, 201, '" + day(-6) + "', 4), (2, 21, 201, '" + day(-7) + "', 1), (3, 21, 201, '" + day(-63) + "', 2), (4, 21, 201, '" + day(-64) + "', 50)");
        // hisqty1 is last week (day(-7)) and hisqty9 the oldest week (day(-63)).
        has(host.run("open mds_forecastplandata 7", "show"), "[0] material=M1 summary=8 qty1=5 qty2=3 hisqty1=5 hisqty9=2\n  [1] pid=71 material=M2 summary=2 qty1=1 qty2=1\n",
                "hisqty9=" + day(-63) + ", hisqty8=" + day(-56), "hisqty1=" + day(-7) + "}");
    }
}
