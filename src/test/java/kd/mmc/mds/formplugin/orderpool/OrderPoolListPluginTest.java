/*
 * Drives the order pool list mds_orderpooldata through HostSession and checks the transcripts and
 * the rows of t_mds_orderpooldata. The constructor seeds two orgs, two materials, three sales
 * orders with four lines, a field mapping 71 from sm_salorder fields to pool fields, and data
 * sources 61 (enabled, filtered to billno like SO%) and 62 (disabled), then opens the list. Most
 * tests first insert SETTINGS, a saved fetch setting on source 61. They then fetch at once, by
 * hand through an order picker, or by a scheduled plan fired later, and go on to run list
 * operations, dialogs, export and the refusal cases. In these tests fetched rows get ids counting
 * up from 100001 in source-line order.
 */
package kd.mmc.mds.formplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.orm.query.QFilter;
import kd.mmc.mds.common.orderpool.custom.ext.IOrderPoolAddFilter;
import kd.mmc.mds.formplugin.HostSession;

/**
 * The order pool list as the host runs it: orders SO-1 (org 7; M1 12, M2 3), SO-2 (org 8; M1 4), XO-3 (org 7; M2 9);
 * data source 61 fetches those numbered SO%, 62 is disabled.
 */
class OrderPoolListPluginTest {

    /**
     * Prints every pool row as bill:material on one line after p=, ordered by source entry id.
     */
    private static final String POOL = "query select listagg(fsalbillno || ':' || fmaterialid, ' ')"
            + " within group (order by fsrcentryid) p from t_mds_orderpooldata";
    private static final String SO1_SO2 = "p=SO-1:201 SO-1:202 SO-2:201";
    /**
     * A settings row with status C that names source 61; the refusal tests show that immediate and
     * manual fetches stop without one.
     */
    private static final String SETTINGS = "sql insert into t_mds_orderpoolsetdata (fid, fstatus, fdataconfid) values (91, 'C', 61)";

    private final HostSession host = new HostSession();

    /**
     * Seeding in the constructor gives each test instance its own seeded session with the list
     * open.
     */
    OrderPoolListPluginTest() {
        host.run("sql insert into t_org_org (fid, fname) values (7, 'East'), (8, 'South')",
                "sql insert into t_bd_material (fid, fnumber) values (201, 'M1'), (202, 'M2')",
                "sql insert into t_sm_salorder (fid, fbillno, forgid) values (41, 'SO-1', 7), (42, 'SO-2', 8), (43, 'XO-3', 7)",
                "sql insert into t_sm_salorderentry (fentryid, fid, fmaterialid, fqty) values (51, 41, 201, 12), (52, 41, 202, 3), (53, 42, 201, 4), (54, 43, 202, 9)",
                "sql insert into t_mrp_billfieldtransfer (fid, fsrcbillid) values (71, 'sm_salorder')",
                "sql insert into t_mrp_billfieldtransfer_entryentity (fentryid, fid, fsrcfield, ftargetfield) values (81, 71, 'billno', 'salbillno'),"
                        + " (82, 71, 'org', 'proorg'), (83, 71, 'billentry.material', 'material'), (84, 71, 'billentry.qty', 'unscheduledproqty')",
                "sql insert into t_mrp_resource_dataconf_rgt (fid, fbillfieldtransferid, ffilter_tag, fenable) values"
                        + " (61, 71, '{\"rows\": [{\"field\": \"billno\", \"operator\": \"like\", \"value\": \"SO%\"}]}', true), (62, 71, null, false)",
                "list mds_orderpooldata");
    }

    /** An extension filter: null and one on SO-9. */
    public static class ExtensionFilter implements IOrderPoolAddFilter {
        @Override
        public List<QFilter> getOrderListFilter() {
            // One null entry beside a real filter; the manual-fetch test shows only billno != SO-9
            // reaching the picker's filter.
            return Arrays.asList(null, new QFilter("billno", "!=", "SO-9"));
        }
    }

    @Test
    void fetchSettingsAreSavedAndFetchNowOrWhenThePlanFires() {
        String query = "query select fstatus, frunningtype, fdaysofweek, fplanid from t_mds_orderpoolsetdata";
        // Closing the settings dialog with source 62 is refused because 62 is disabled, and the
        // dialog is shown again. With source 61 and runningtype 0, the fetch runs at once.
        String shown = host.run("op getsettings", "close {\"op\": 1, \"dataconf\": 62, \"runningtype\": \"0\"}", query,
                "op getsettings", "close {\"op\": 1, \"dataconf\": 61, \"runningtype\": \"0\"}", POOL);
        assertTrue(shown.contains("error: 数据源已禁用，请先在“获取设置”中启用数据源。\nclosed mds_orderpoolsets\nform shown"), shown);
        assertTrue(shown.contains("success: 获取任务分发成功。\nlist refreshed") && shown.endsWith(SO1_SO2 + "\n"), shown);
        // runningtype 1 with repeattype 1 and daysofweek [2] saves a schedule instead of fetching.
        // The pool is then emptied so that the fired plan's fetch can be seen.
        shown = host.run("op getsettings", "close {\"op\": 1, \"dataconf\": 61, \"runningtype\": \"1\", \"repeattype\": \"1\", \"daysofweek\": [2]}",
                "sql delete from t_mds_orderpooldata", query);
        assertTrue(shown.contains("{\"id\":100001} callback") && shown.contains("fstatus=C frunningtype=1 fdaysofweek=2"), shown);
        // The plan id is cut from the fplanid column of the query output, and firing it fetches
        // the same three rows again.
        assertTrue(host.run("fire " + shown.replaceAll("(?s).*fplanid=(\\S+).*", "$1"), POOL).endsWith(SO1_SO2 + "\n"));
    }

    /**
     * An empty first column reaches the method as null, so the first case runs with no filter and
     * fetches all three bills. In the second case, only SO-1 (a line of 12) and XO-3 (9) have a
     * line over 5 in org 7. All lines of a passing bill are fetched, including SO-1's line of 3.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"|3|p=SO-1:201 SO-1:202 SO-2:201 XO-3:202",
        "{\"rows\": [{\"field\": \"billentry.qty\", \"operator\": \">\", \"value\": 5}, {\"field\": \"org\", \"operator\": \"in\", \"value\": [7]}]}|2|"
                + "p=SO-1:201 SO-1:202 XO-3:202"})
    void fetchNowMakesTheRowsOfEachBillPassingTheDataSourceFilter(String filter, String bills, String rows) {
        // A null filter is written as SQL null; any other filter is quoted as a string literal.
        String shown = host.run(SETTINGS, "sql update t_mrp_resource_dataconf_rgt set ffilter_tag = " + (filter == null ? "null" : "'" + filter + "'"),
                "op getorderimediatly", POOL);
        assertTrue(shown.contains("success: 获取订单成功" + bills + "张，失败0张。\nlist refreshed") && shown.endsWith(rows + "\n"), shown);
    }

    @Test
    void fetchByHandListsTheVisibleBillsOfTheFilterAndFetchesThosePicked() {
        // The property names ExtensionFilter only around this run and is cleared right after it.
        System.setProperty("MDS_ORDER_POOL_EXT_FILTER", ExtensionFilter.class.getName());
        // User 5 holds only org 7, so its picker adds org in [7]; the first picker, opened before
        // switching users, has no org part. Back as user 1, rows 43 and 44 are picked: 43 is XO-3,
        // and no sales order has id 44.
        String shown = host.run(SETTINGS, "sql insert into t_sec_user (fid) values (5)", "sql insert into t_sec_user_permorgs (fpkid, fid, fbasedataid) values (1, 5, 7)",
                "op getordermanual", "user 5", "op getordermanual", "user 1", "close rows 43 44", POOL);
        System.clearProperty("MDS_ORDER_POOL_EXT_FILTER");
        // Both pickers list sm_salorder under source 61's like filter, with the extension filter
        // appended last.
        String list = "form shown: mds_saleorderlistf7 list of sm_salorder filter [1 = 1 and (billno like SO%)";
        assertTrue(shown.contains(list + " and (billno != SO-9)] (Modal) callback getordermanual"), shown);
        assertTrue(shown.contains(list + " and (org in [7]) and (billno != SO-9)]"), shown);
        // Only XO-3's line lands in the pool, even though the picker's list was filtered to like
        // SO%; the missing bill 44 is reported as a failure.
        assertTrue(shown.endsWith("tip: 获取订单成功1张，失败1张。\n44：来源单据不存在。\nlist refreshed\nlist refreshed\nop refresh: success []\nclosed mds_saleorderlistf7\np=XO-3:202\n"), shown);
    }

    @Test
    void operationsChangeTheRowsTheyAccepted() {
        // The columns s, i, m, t, b and c print the special plan flag, invalid status, approver
        // id, whether an approve time is set, bill status and check status, in fid order.
        String rows = "query select fisspecialplan s, finvalidstatus i, fapproveaccessmansid m, fapproveaccesstime is not null t,"
                + " fbillstatus b, fcheckstatus c from t_mds_orderpooldata order by fid";
        // Fetched rows are made invalid, checked and status C, and result rows point at 100001 and
        // 100003. Special plan, recovery and approve access then run on the selection 100001 and
        // 100002.
        String shown = host.run(SETTINGS, "op getorderimediatly", "sql update t_mds_orderpooldata set finvalidstatus = '1', fcheckstatus = '1', fbillstatus = 'C'",
                "sql insert into t_mds_orderpoolres (fid, forderpoolid) values (1, 100001), (2, 100003)", "select billlistap 100001 100002",
                "op setspecialplan", "op recovery", "op approveaccess", rows);
        assertTrue(shown.contains("指定专项计划成功。\nlist refreshed") && shown.contains("恢复成功。") && shown.contains("准入成功。"), shown);
        String untouched = "s=false i=1 m=null t=false b=C c=1\n";
        // The two selected rows become special, lose the invalid status and gain approver 1 and a
        // time, while 100003 stays as the update left it.
        assertTrue(shown.endsWith("s=true i= m=1 t=true b=C c=1\n".repeat(2) + untouched), shown);
        // Cancelling clears the flags, and unaudit sets bill status A and empties the check
        // status. The result row of 100001 is removed, while 100003's remains.
        shown = host.run("op canelspecialplan", "op unapproveaccess", "op unaudit", rows, "query select forderpoolid from t_mds_orderpoolres");
        assertTrue(shown.contains("取消专项计划成功。") && shown.contains("取消准入成功。"), shown);
        assertTrue(shown.endsWith("s=false i= m=null t=false b=A c=\n".repeat(2) + untouched + "forderpoolid=100003\n"), shown);
    }

    @Test
    void dialogsOpenWithTheIdsAndTheirAnswersAreShown() {
        // Opens the dialogs on the selection, closing each with no answer, one answer or two
        // answers. confdetail is run on two rows, then on one row before and after a configured
        // code of 77 is set.
        String shown = host.run(SETTINGS, "op getorderimediatly", "select billlistap 100001 100002", "op datainvalid", "close",
                "op setprodeliverydate", "close [\"a\"]", "op setprodeliverydate", "close [\"a\", \"b\"]", "op setunscheduleddate", "close",
                "op confdetail", "select billlistap 100002", "op confdetail", "sql update t_mds_orderpooldata set fconfiguredcode = 77",
                "op confdetail", "op exceptiondetail", "op returnrecord", "op exceptionview", "op resourcecheck");
        // The invalid-reason dialog gets the ids as a JSON array, while the unscheduled-date
        // dialog gets them as a string. One answer from setprodeliverydate is shown as an error,
        // and two are shown as a message under a failure heading. confdetail needs exactly one row
        // with a configured code, and the result and return views are filtered by orderpoolid.
        for (String line : new String[] {"mds_invalidreason (Modal) {\"ids\":[100001,100002]} callback datainvalid\nlist refreshed",
                "setprodeliverydate\nerror: a\n", "message: 修改失败\na", "mds_setunscheduledprodate (Modal) {\"ids\":\"[100001,100002]\"} callback setunscheduleddate\nlist",
                "tip: 只能选择一条数据。", "tip: 无配置信息。", "mps_schsortviewconfig (Modal) {\"configurecodeIDSet\":[77]}",
                "mds_orderpoolres filter [orderpoolid in 100002] (Modal) callback exceptionview", "mds_returnrecord filter [orderpoolid in 100002]",
                "mds_orderpoolres filter [orderpoolid in [100002]]", "success: 检查完成。\nlist refreshed\nlist refreshed\nop refresh: success [100002]\nrows selected: [100002]"}) {
            assertTrue(shown.contains(line), line + " in " + shown);
        }
    }

    @Test
    void aReturnAsksTheReasonAndRecordsItForEachSelectedRow() {
        // Rows 201 and 202 go straight into the pool. The first return, closed with no answer, is
        // cancelled; the second, closed with a reason, writes one return record per selected row.
        String shown = host.run("sql insert into t_mds_orderpooldata (fid) values (201), (202)", "select billlistap 201 202",
                "op return", "close", "op return", "close {\"reason\": \"short of material\"}",
                "query select forderpoolid, freason from t_mds_returnrecord order by forderpoolid", "select billlistap 201", "op returnrecord");
        String asked = "form shown: mds_returnreason (Modal) callback reason\nop return: cancelled\nclosed mds_returnreason\n";
        assertTrue(shown.contains(asked + "form shown: mds_returnreason"), shown);
        assertTrue(shown.contains("op return: success [201, 202]\nclosed mds_returnreason\n"
                + "forderpoolid=201 freason=short of material\nforderpoolid=202 freason=short of material\n"), shown);
        // returnrecord opens the record list filtered to the single selected row.
        assertTrue(shown.endsWith("mds_returnrecord filter [orderpoolid in 201] (Modal) callback returnrecord\n"), shown);
    }

    @Test
    void exportTakesTheListColumnsOfTheSelectedOrAllRowsAndTheTemplateItsOwnColumns() throws Exception {
        host.run(SETTINGS, "op getorderimediatly");
        // The same list is downloaded three times: all rows, only 100002, and the import template.
        Sheet all = download("op dataexport");
        Sheet selected = download("select billlistap 100002", "op dataexport");
        Sheet template = download("op dataimporttpl");
        // Row 2 of each sheet holds the field keys.
        assertEquals("[id, billstatus, salbillno, material.number, material.name, configuredcode, proorg.name, baseunit.name, tracknumber, "
                + "unscheduledproqty, unscheduledprodate, setdesignation, isspecialplan, invalidstatus, approveaccess, approveaccesstime]", cells(all, 2));
        // Row 6 of the full export holds 100003. A column width of 5120 is 20 characters in POI's
        // units of 1/256 of a character.
        assertTrue(cells(all, 6).startsWith("[100003, 暂存, SO-2, M1, , 0, South, , , 4.0") && all.getColumnWidth(15) == 5120, cells(all, 6));
        assertTrue(selected.getLastRowNum() == 4 && cells(selected, 4).startsWith("[100002, 暂存, SO-1, M2"), cells(selected, 4));
        assertEquals("[id, salbillno, material.number, configuredcode, proorg.name, baseunit.name, tracknumber, unscheduledproqty, "
                + "unscheduledprodate, setdesignation]", cells(template, 2));
        // The template's last row is 3, so it carries header rows only and no data.
        assertTrue(template.getLastRowNum() == 3 && template.getColumnWidth(9) == 5120);
    }

    @Test
    void theListShowsTheNewestRowsFirst() {
        // The regex requires 100003, 100002 and 100001 to appear in that order in the shown list.
        assertTrue(host.run(SETTINGS, "op getorderimediatly", "show").matches("(?s).*\n100003:.*\n100002:.*\n100001:.*"));
    }

    @Test
    void fetchingABillAgainUpdatesItsRowsAndAddsOnlyNewOnes() {
        String shown = host.run(SETTINGS, "op getorderimediatly", "sql update t_sm_salorderentry set fqty = 20 where fentryid = 51",
                "sql insert into t_sm_salorderentry (fentryid, fid, fmaterialid, fqty) values (55, 42, 202, 1)",
                "sql update t_mds_orderpooldata set fisspecialplan = true", "op getorderimediatly",
                "query select listagg(fid || ':' || cast(funscheduledproqty as int) || ':' || fisspecialplan, ' ') within group (order by fid) p from t_mds_orderpooldata");
        assertTrue(shown.endsWith("p=100001:20:TRUE 100002:3:TRUE 100003:4:TRUE 100004:1:FALSE\n"), shown);
    }

    /**
     * CsvSource splits each case on | into statement, commands and reason, and the commands are
     * then split on ; into separate host commands. NO_SETTINGS leaves the settings dialog open for
     * each case to finish its close with a source id.
     */
    private static final String NO_SETTINGS = "delete from t_mds_orderpoolsetdata|op getsettings;close {\"op\": 1, \"dataconf\": ";
    private static final String NO_SOURCE = "请先在“获取设置”中设置数据源。";
    /**
     * DISABLED and NO_MAPPING end in "op getorder" so that each case completes the command as
     * getorderimediatly or getordermanual.
     */
    private static final String DISABLED = "update t_mds_orderpoolsetdata set fdataconfid = 62|op getorder";
    private static final String NO_MAPPING = "update t_mrp_resource_dataconf_rgt set fbillfieldtransferid = null|op getorder";

    /**
     * Source 99 names no data source. Source 61 without runningtype fails the task for lack of
     * settings, and a past losedate fails it as expired.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"delete from t_mds_orderpoolsetdata|op getorderimediatly|" + NO_SOURCE,
        "delete from t_mds_orderpoolsetdata|op getordermanual|" + NO_SOURCE, NO_SETTINGS + "99, \"runningtype\": \"0\"}|" + NO_SOURCE,
        DISABLED + "imediatly|数据源已禁用，请先在“获取设置”中启用数据源。", DISABLED + "manual|数据源已禁用，请先在“获取设置”中启用数据源。",
        NO_MAPPING + "imediatly|数据源未设置实体字段映射，请先在[获取设置]中重新设置数据源。", NO_MAPPING + "manual|数据源未设置实体字段映射，请先在[获取设置]中重新设置数据源。",
        "update t_mds_orderpoolsetdata set fstatus = 'C'|op getordermanual;sql update t_mrp_resource_dataconf_rgt set fbillfieldtransferid = null;close rows 41|"
                + "数据源未设置实体字段映射，请先在[获取设置]中重新设置数据源。",
        NO_SETTINGS + "61}|获取任务执行失败，请先进行获取设置。", NO_SETTINGS + "61, \"runningtype\": \"0\", \"losedate\": \"2020-01-01\"}|获取任务执行失败，任务已失效。"})
    void aFetchRefusedFetchesNothingAndSaysWhy(String statement, String commands, String reason) {
        // SETTINGS is always inserted first, so each case breaks exactly one precondition; the
        // pool must still be empty at the end.
        String shown = host.run(SETTINGS, "sql " + statement) + host.run(commands.split(";")) + host.run("query select count(*) n from t_mds_orderpooldata");
        assertTrue(shown.contains("error: " + reason + "\n") && shown.endsWith("n=0\n"), shown);
    }

    private Sheet download(String... commands) throws Exception {
        // The download URL is cut from the text after "download: ", and only the workbook's first
        // sheet is used.
        String url = host.run(commands).replaceAll("(?s).*download: (\\S+).*", "$1");
        try (InputStream in = Files.newInputStream(Paths.get(URI.create(url)))) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    private static String cells(Sheet sheet, int row) {
        List<String> cells = new ArrayList<>();
        // cell.toString prints numeric cells as doubles, such as 4.0. getRow gives null for a row
        // that does not exist, so asking for one throws here.
        sheet.getRow(row).forEach(cell -> cells.add(cell.toString()));
        return cells.toString();
    }
}
