/*
 * Checks that setting a material on a plan data row fills the fields of the product change whose
 * material it is, and clears the row's configuration and plan scope. It also checks that a batch
 * property change refreshes each row it touched, that opening either form fills every row, and
 * that the entry filter keeps the selected materials and their old materials. Each test gets its
 * own in-memory database from HostSession, seeded in the constructor before any command runs.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The product change fields and the entry filter of the plan data forms, as the host runs FCPlanDataProductChangePlugin.
 */
class FCPlanDataProductChangePluginTest {

    /**
     * Product change 1 belongs to M1 (201), with old materials M2 and M3 and new material M4. Plan
     * data 7 holds rows M1, M5 and M3, so only its first row belongs to a product change; M3 is an
     * old material but owns none.
     */
    static final String[] SEED = {"sql insert into t_bd_material (fid, fnumber) values (201, 'M1'), (202, 'M2'), (203, 'M3'), (204, 'M4'), (205, 'M5')",
            "sql insert into t_mds_productchange (fid, fmaterialid, fprereleasedate, fpredelistdate) values (1, 201, '2026-03-01', '2026-06-30')",
            "sql insert into t_mds_productchange_oldmaterial (fpkid, fid, fbasedataid) values (11, 1, 202), (12, 1, 203)",
            "sql insert into t_mds_productchange_newmaterial (fpkid, fid, fbasedataid) values (13, 1, 204)",
            "sql insert into t_mds_fcdatats (fid, fbillstatus) values (7, 'A')",
            "sql insert into t_mds_fcdatatsentry (fentryid, fid, fseq, fmaterialid) values (71, 7, 1, 201), (72, 7, 2, 205), (73, 7, 3, 203)"};
    /**
     * The text a row of M1 shows, built from product change 1's dates and material lists.
     */
    private static final String CHANGE = "prereleasedate=2026-03-01 oldmaterial=[M2,M3] predelistdate=2026-06-30 newmaterial=[M4]";

    private final HostSession host = new HostSession();

    FCPlanDataProductChangePluginTest() {
        host.run(SEED);
        // Configuration 31 and plan scope 41 exist so the tests can put them on a row and then see
        // the material change reset them.
        host.run("sql insert into t_mds_materialconfig (fid, fmaterialid) values (31, 205)", "sql insert into t_mds_planscope (fid, forgid) values (41, 1)");
    }

    @Test
    void materialChangeFillsTheRowAndClearsConfigurationAndScope() {
        String shown = host.run("open mds_plandataadjust", "newrow entryentity", "set material 205 0", "set configid 31 0", "set planscope 41 0",
                "set material 201 0", "show entryentity");
        // Setting material 201 resets configid and then planscope to null, in that order, and the
        // row gains the fields of product change 1.
        assertTrue(shown.contains("set configid[0] = null\nset planscope[0] = null\nentryentity[0]: material=M1 " + CHANGE + "\n"), shown);
        // M5 has no product change, so switching to it removes the fields that were filled for M1
        // and leaves only the material.
        assertTrue(host.run("set material 205 0", "show entryentity").endsWith("entryentity[0]: material=M5\n"));
        shown = host.run("set material 201 0", "set configid 31 0", "set material null 0", "show entryentity");
        // Clearing the material still resets the configuration and leaves the row with no fields
        // at all.
        assertTrue(shown.contains("set configid[0] = null") && shown.endsWith("entryentity[0]:\n"), shown);
    }

    @Test
    void aBatchFillRefreshesEveryRowItChanged() {
        host.run("open mds_plandataadjust 7");
        DynamicObjectCollection rows = host.shell().getCurrent().getModel().getEntryEntity("entryentity");
        DynamicObject m1 = BusinessDataServiceHelper.loadSingle(201L, "bd_material");
        // Rows 1 and 2 (M5 and M3) both change to M1 in one event, as a batch fill does.
        ChangeData[] changes = {new ChangeData(1, rows.get(1), rows.get(1).get("material"), m1), new ChangeData(2, rows.get(2), rows.get(2).get("material"), m1)};
        // The new values are written to the rows before the event fires, so the plugin reads M1
        // when it handles the event.
        changes[0].getDataEntity().set("material", m1);
        changes[1].getDataEntity().set("material", m1);
        PropertyChangedArgs fill = new PropertyChangedArgs(rows.getDynamicObjectType().getProperty("material"), changes);
        // One propertyChanged call carries both changes, and the assertion requires that both
        // rows, and not only the first, gain the product change fields.
        host.shell().getCurrent().fire(p -> p.propertyChanged(fill));
        String shown = host.run("show entryentity");
        assertTrue(shown.contains("entryentity[1]: material=M1 " + CHANGE + "\nentryentity[2]: material=M1 " + CHANGE + "\n"), shown);
    }

    @ParameterizedTest
    @ValueSource(strings = {"mds_forecastplandata", "mds_plandataadjust"})
    void openingFillsEveryRow(String form) {
        String shown = host.run("open " + form + " 7", "show entryentity");
        // Both form keys fill rows on open; only row 0 (M1) gets the fields, and M3 stays plain
        // because it is only an old material of change 1.
        assertTrue(shown.startsWith("opened " + form + " 7\n") && shown.contains("[0]: material=M1 " + CHANGE + "\nentryentity[1]: material=M5\nentryentity[2]: material=M3\n"), shown);
    }

    @Test
    void filterShowsTheSelectedMaterialsAndTheirOldOnesUntilLifted() {
        host.run("open mds_forecastplandata 7");
        // With no row selected the filter refuses and shows a tip.
        assertTrue(host.run("op addfilter").contains("tip: 请至少勾选一条记录。"));
        // Row 1 is M5, which has no product change and so no old materials to show.
        assertTrue(host.run("select entryentity 1", "op addfilter").contains("tip: 当前物料编码对应的老品无预测。"));
        String shown = host.run("select entryentity 0", "op addfilter", "show");
        // Selecting M1 keeps M1 and M3, which is one of its old materials, and hides M5, giving 3
        // rows with 2 shown; M2 is not in the entry.
        assertTrue(shown.contains("entryentity: 3 rows, 2 shown\n  [0] material=M1 " + CHANGE + "\n  [2] material=M3\n"), shown);
        // After the filter is lifted, the entry no longer reports a shown count.
        assertFalse(host.run("op removefilter", "show").contains("shown"));
    }
}
