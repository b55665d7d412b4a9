/*
 * Drives the setoff scheme form mds_setoffsetting through a HostSession command script and checks
 * the text the session prints back. Each test opens the form and then issues newrow, set, select,
 * focus, click, close and op commands, asserting on the returned transcript. Later run calls see
 * the state left by earlier ones in the same test. The tests cover the fixed material dimension in
 * row 0 of fieldsettingentry, deleting by selection or by focus, the field pickers for dimension,
 * target and source fields, and reopening a saved scheme by its pk.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.mds.common.entity.SetoffFieldSetConst;
import kd.mmc.mds.formplugin.HostSession;

/**
 * The setoff scheme form as the host runs it: its dimension entry (SetOffDimEditPlugin) and its field set
 * (SetoffFieldSetEditPlugin).
 */
class SetoffSchemeFormTest {

    /**
     * One session per test instance; JUnit 5 creates a new instance for each test method by
     * default, so no form or table state crosses tests.
     */
    private final HostSession host = new HostSession();

    @Test
    void newSchemeGetsTheFixedMaterialDimensionThatCannotBeDeleted() {
        // A new scheme already has row 0 of fieldsettingentry filled, with the material caption on
        // both the demand and the supply side.
        String shown = host.run("open mds_setoffsetting", "show fieldsettingentry");
        assertTrue(shown.contains("set reqfieldname[0] = 需求物料"), shown);
        assertTrue(shown.contains("set profieldname[0] = 供应物料"), shown);
        // Row 1 is marked fixed with "set fixeddim true 1", so selecting rows 0, 1 and 2 takes in
        // two fixed rows. The whole delete is cancelled, which is why row 2 still exists
        // afterwards.
        shown = host.run("newrow fieldsettingentry", "set fixeddim true 1", "newrow fieldsettingentry",
                "select fieldsettingentry 0 1 2", "op deleteentry", "show fieldsettingentry");
        assertTrue(shown.contains("tip: 分录第1行为固定维度，不允许删除。"), shown);
        assertTrue(shown.contains("tip: 分录第2行为固定维度，不允许删除。"), shown);
        assertTrue(shown.contains("op deleteentry: cancelled"), shown);
        assertTrue(shown.contains("fieldsettingentry[2]"), shown);
        // With only the unfixed row 2 selected, the delete goes through.
        shown = host.run("select fieldsettingentry 2", "op deleteentry", "show fieldsettingentry");
        assertFalse(shown.contains("fieldsettingentry[2]"), shown);
    }

    @Test
    void deleteTakesTheFocusedRowOfASavedScheme() {
        // Saving first makes this a saved scheme, where delete acts on the focused row rather than
        // on a selection.
        host.run("open mds_setoffsetting", "newrow fieldsettingentry", "op save");
        // The delete on focused row 0 is refused because it is fixed; the delete on focused row 1
        // then succeeds, leaving only row 0.
        String shown = host.run("focus fieldsettingentry 0", "op deleteentry", "focus fieldsettingentry 1", "op deleteentry",
                "show fieldsettingentry");
        assertTrue(shown.contains("tip: 分录第1行为固定维度，不允许删除。\nop deleteentry: cancelled"), shown);
        assertTrue(shown.contains("op deleteentry: success"), shown);
        assertTrue(shown.contains("fieldsettingentry[0]: fieldname=物料编码"), shown);
        assertFalse(shown.contains("fieldsettingentry[1]"), shown);
    }

    @Test
    void pickingADimensionFieldWritesKeyAndFullCaption() {
        host.run("open mds_setoffsetting", "newrow fieldsettingentry");
        // Clicking reqfieldkey opens the modal picker mds_billfieldselect, whose parameters carry
        // the field tree as treenodes.
        String shown = host.run("click reqfieldkey");
        assertTrue(shown.contains("form shown: mds_billfieldselect (Modal) {\"treenodes\""), shown);
        assertTrue(shown.contains("materiel.number"), shown);
        // Closing with a quoted key returns that pick, while the bare close of the profieldkey
        // picker returns nothing, so row 1 gets no profieldkey. The stored name joins the
        // dimension caption and the field caption with a dot.
        shown = host.run("close \"materiel.number\"", "click profieldkey", "close", "show fieldsettingentry");
        assertTrue(shown.contains("set reqfieldkey[1] = materiel.number"), shown);
        assertTrue(shown.contains("set reqfieldname[1] = 需求物料.编码"), shown);
        assertFalse(shown.contains("set profieldkey[1]"), shown);
    }

    @Test
    void targetTreeLeavesOutTheFixedFieldsAndShowsEachId() {
        // In the target-field picker each tree node shows as caption(id).
        String shown = host.run("open mds_setoffsetting", "newrow entryentity", "click targetfieldkey");
        assertTrue(shown.contains("订单数量(orderqty)"), shown);
        assertTrue(shown.contains("物料(material)"), shown);
        // The tree JSON appears inside a printed string with escaped quotes, so the check searches
        // for the backslash-escaped form of "id":"<field>.
        for (String fixed : SetoffFieldSetConst.FIXED_FIELDS) {
            assertFalse(shown.contains("\\\"id\\\":\\\"" + fixed), fixed + " in " + shown);
        }
        shown = host.run("close \"orderqty\"");
        assertTrue(shown.contains("set targetfieldname[0] = 订单数量"), shown);
    }

    @Test
    void sourceTreeNeedsASourceTypeAndFollowsIt() {
        host.run("open mds_setoffsetting", "newrow entryentity");
        // Without a source type the picker does not open at all; the tip is the entire output.
        String shown = host.run("click srcfieldkey");
        assertEquals("tip: 请先选择“源单类型”。\n", shown);
        // Once sm_salorder is set, the tree comes from that bill, with entry fields keyed as
        // billentry.<field>.
        shown = host.run("set sourcetype sm_salorder", "click srcfieldkey", "close \"billentry.qty\"");
        assertTrue(shown.contains("单据编号(billno)"), shown);
        for (String field : new String[] {"material", "qty", "deliverydate"}) {
            assertTrue(shown.contains("\\\"id\\\":\\\"billentry." + field + "\\\""), field + " in " + shown);
        }
        assertTrue(shown.contains("set srcfieldname[0] = 物料明细.数量"), shown);
        // Clearing targetfieldkey with an empty string resets targetfieldname even though it was
        // just set to x, and clearing sourcetype resets both source columns.
        shown = host.run("set targetfieldkey orderqty", "set targetfieldname x", "set targetfieldkey \"\"",
                "set sourcetype null", "show entryentity");
        assertTrue(shown.contains("set targetfieldname[0] = null"), shown);
        assertTrue(shown.contains("set srcfieldkey[0] = null"), shown);
        assertTrue(shown.contains("set srcfieldname[0] = null"), shown);
    }

    @Test
    void savedSchemeOpensAgainByPk() {
        // Version fid 11 is inserted so that fcvrnnum 11 shows as V1 when the scheme is reopened.
        host.run("sql insert into t_mds_vrds (fid, fnumber, fname) values (11, 'V1', '版本一')",
                "open mds_setoffsetting", "set number S1", "set fcvrnnum 11", "newrow entryentity",
                "set sourcetype sm_salorder", "set srcfieldkey billentry.material");
        String saved = host.run("op save");
        // The pk is cut from the "success [<pk>]" part of the save output; (?s) lets .* run across
        // the transcript's newlines.
        String pk = saved.replaceAll("(?s).*success \\[(\\d+)].*", "$1");
        String shown = host.run("open mds_setoffsetting " + pk, "show");
        assertTrue(shown.contains("number=S1 name= fcvrnnum=V1"), shown);
        assertTrue(shown.contains("sourcetype=sm_salorder"), shown);
        assertTrue(shown.contains("srcfieldkey=billentry.material"), shown);
        // The fixed row 0 dimension is still materiel after the reload.
        assertTrue(shown.contains("reqfieldkey=materiel"), shown);
    }
}
