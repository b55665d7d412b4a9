/*
 * Runs the setoff of schemes against a seeded forecast and sales-order data set, then checks the
 * summary message and the rows written to t_mds_fnreport. seed inserts version 11, a forecast with
 * three detail rows (material 1: 8 on 2024-02-01 and 10 on 2024-03-01; material 2: 5 on
 * 2024-02-01) and three order lines (material 1: 12 due 2024-02-15 on SO-1 and 4 due 2024-01-10 on
 * SO-2; material 2: 3 on SO-1). scheme builds and saves a scheme through the form, and
 * mappedScheme maps material, order date and order quantity. Most tests then send "op setoff" to
 * the open form; the last one calls FNSetoffExecUtil.exec directly on several pks.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.FormView;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;
import kd.mmc.mds.formplugin.HostSession;

/**
 * The setoff run of a scheme as the host runs it (SetofftoolPlugin, FNSetoffExecUtil): forecast of version V1 on
 * materials 1 and 2, sales orders SO-1 and SO-2.
 */
class SetofftoolPluginTest {

    /**
     * The ordering by material, forecast date, setoff quantity and order date fixes the row order,
     * so the text block below can be matched exactly.
     */
    private static final String REPORT = "query select fmaterialid, ffordate, fforecastqty, fsetoffqty, forderdate, fsrcbillno"
            + " from t_mds_fnreport order by fmaterialid, ffordate, fsetoffqty, forderdate";

    private final HostSession host = new HostSession();

    @BeforeEach
    void seed() {
        host.run("sql insert into t_mds_vrds (fid, fnumber) values (11, 'V1')",
                "sql insert into t_bd_material (fid, fnumber) values (1, 'M1'), (2, 'M2')",
                "sql insert into t_mds_fcdata (fid, ffcvrnnumid) values (21, 11)",
                "sql insert into t_mds_fcdatadtlent (fentryid, fid, fmaterialid, fdatenode, fqty) values"
                        + " (31, 21, 1, '2024-03-01', 10), (32, 21, 1, '2024-02-01', 8), (33, 21, 2, '2024-02-01', 5)",
                "sql insert into t_sm_salorder (fid, fbillno) values (41, 'SO-1'), (42, 'SO-2')",
                "sql insert into t_sm_salorderentry (fentryid, fid, fmaterialid, fqty, fdeliverydate) values"
                        + " (51, 41, 1, 12, '2024-02-15'), (52, 41, 2, 3, '2024-02-01'), (53, 42, 1, 4, '2024-01-10')");
    }

    /** Opens a new scheme on the version (or none) mapping sm_salorder's fields onto the targets; gives its pk. */
    private String scheme(String version, String... targetAndSourceFields) {
        // version goes into both the number (S + version) and fcvrnnum, so "null" gives a scheme
        // numbered Snull that has no version.
        host.run("open mds_setoffsetting", "set number S" + version, "set fcvrnnum " + version);
        // Arguments come in pairs of target field then source field, and each pair adds one
        // entryentity row on sm_salorder; an odd count would index past the end.
        for (int i = 0; i < targetAndSourceFields.length; i += 2) {
            host.run("newrow entryentity", "set sourcetype sm_salorder", "set targetfieldkey " + targetAndSourceFields[i],
                    "set srcfieldkey " + targetAndSourceFields[i + 1]);
        }
        // The saved scheme's pk is taken from the "success [..]" text of the save.
        return host.run("op save").replaceAll("(?s).*success \\[(\\d+)].*", "$1");
    }

    private String mappedScheme() {
        // Maps the three targets the run needs: material, orderdate and orderqty.
        return scheme("11", "material", "billentry.material", "orderdate", "billentry.deliverydate", "orderqty", "billentry.qty");
    }

    @Test
    void setoffRunsOnlyASavedScheme() {
        mappedScheme();
        // Changing the name leaves the form unsaved, so setoff is refused with the save tip and
        // the report stays empty.
        String shown = host.run("set name x", "op setoff", "query select count(*) from t_mds_fnreport");
        assertTrue(shown.contains("tip: 请先保存，再开始冲减。\ncount(*)=0"), shown);
        shown = host.run("op save", "op setoff");
        // Forecasts total 8 + 10 + 5 = 23. For material 1, SO-2's 4 (January) and then SO-1's 12
        // (February) consume the forecasts in date order: 4 and 4 of February's 8, then 8 of
        // March's 10. Material 2's order of 3 takes 3 of 5. That gives 4 + 4 + 8 + 3 = 19 set off
        // and 2 + 2 = 4 left.
        assertTrue(shown.contains("success: S11：需求记录 3 条，供应记录 3 条，冲减数量 19，未冲减数量 4。"), shown);
    }

    @Test
    void entryEditsAskForASaveFirst() {
        mappedScheme();
        // Each entry operation leaves the scheme unsaved; the save after each one resets the form
        // for the next edit.
        for (String edit : List.of("newentry", "insertentry", "deleteentry")) {
            assertTrue(host.run("op " + edit, "op setoff").contains("tip: 请先保存，再开始冲减。"), edit);
            host.run("op save");
        }
    }

    @Test
    void forecastsTakeOrdersInDateOrderAndKeepTheRest() {
        mappedScheme();
        String shown = host.run("op setoff", REPORT);
        // A forecast row is split once per order it met, and any remainder appears as its own row
        // with setoff 0, no order date and an empty bill number.
        assertTrue(shown.contains("""
                fmaterialid=1 ffordate=2024-02-01 fforecastqty=4 fsetoffqty=4 forderdate=2024-01-10 fsrcbillno=SO-2
                fmaterialid=1 ffordate=2024-02-01 fforecastqty=4 fsetoffqty=4 forderdate=2024-02-15 fsrcbillno=SO-1
                fmaterialid=1 ffordate=2024-03-01 fforecastqty=2 fsetoffqty=0 forderdate=null fsrcbillno=
                fmaterialid=1 ffordate=2024-03-01 fforecastqty=8 fsetoffqty=8 forderdate=2024-02-15 fsrcbillno=SO-1
                fmaterialid=2 ffordate=2024-02-01 fforecastqty=2 fsetoffqty=0 forderdate=null fsrcbillno=
                fmaterialid=2 ffordate=2024-02-01 fforecastqty=3 fsetoffqty=3 forderdate=2024-02-01 fsrcbillno=SO-1
                """), shown);
    }

    @Test
    void anEnabledDimensionKeepsAnOrderFromAForecast() {
        mappedScheme();
        // Adds dimension row 1 mapping date to date and enables it, so an order can only meet a
        // forecast on the same date. Only material 2's order on 2024-02-01 qualifies: 3 set off,
        // 23 - 3 = 20 left, and one report row above zero.
        host.run("newrow fieldsettingentry", "set reqfieldkey date 1", "set profieldkey date 1", "set enablestatus true 1",
                "op save");
        String shown = host.run("op setoff", "query select count(*) from t_mds_fnreport where fsetoffqty > 0");
        assertTrue(shown.contains("冲减数量 3，未冲减数量 20。\n"), shown);
        assertTrue(shown.contains("count(*)=1"), shown);
    }

    @Test
    void aNewRunReplacesTheEarlierRowsOfItsSchemeAndVersion() {
        mappedScheme();
        // After a first run, SO-1's lines are removed, leaving only SO-2's line of 4.
        host.run("op setoff", "sql delete from t_sm_salorderentry where fid = 41");
        // The second run replaces the first one's rows. SO-2's 4 takes half of material 1's
        // February 8, leaving 23 - 4 = 19. The report has 4 rows: the two halves of February,
        // March's 10 and material 2's 5. There is one supply record and three demand records.
        String shown = host.run("op setoff", REPORT, "query select count(*) from t_mds_providerrecord",
                "query select count(*) from t_mds_requestrecord");
        assertTrue(shown.contains("冲减数量 4，未冲减数量 19。"), shown);
        assertEquals(4, shown.split("fmaterialid=").length - 1, shown);
        assertTrue(shown.contains("count(*)=1\ncount(*)=3"), shown);
    }

    @Test
    void schemesThatCannotRunShowTheirReasonsWithTheOutcomesOfTheOthers() {
        // Three schemes are saved in turn on the same session: one without a version, one lacking
        // the date and quantity mappings, and one fully mapped.
        long noVersion = Long.parseLong(scheme("null", "material", "billentry.material"));
        long noDateOrQty = Long.parseLong(scheme("11", "material", "billentry.material"));
        long mapped = Long.parseLong(mappedScheme());
        // The pks are passed with the session's current view. The collected output is a single tip
        // that holds each refusal with its reason, followed by the runnable scheme's summary, in
        // the order the pks were given.
        FNSetoffExecUtil.exec(List.of(noVersion, noDateOrQty, mapped), host.shell().getCurrent());
        assertEquals(List.of("tip: Snull：未设置预测版本，不能冲减。\nS11：字段设置未将源单字段映射到订单日期、订单数量，不能冲减。\n"
                + "S11：需求记录 3 条，供应记录 3 条，冲减数量 19，未冲减数量 4。"), FormView.drainOutput());
    }
}
