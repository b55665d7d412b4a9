/*
 * Checks two look-ups of FCPlanDataHelper against rows seeded through a HostSession with sql
 * commands: the product changes of materials and the plan scopes of an organisation. Each test
 * inserts its own records and then asserts the returned keys, lists and ids.
 */
package kd.mmc.mds.common.plandata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mds.formplugin.HostSession;

/**
 * The look-ups of the plan data forms: product changes and plan scopes.
 */
class FCPlanDataHelperTest {

    private final HostSession host = new HostSession();

    @Test
    void productChangeGivesEveryOldMaterialAndNothingForAMaterialWithoutARecord() {
        // Material 201 has change record 1, whose old materials are 202 and 203; neither 202 nor
        // 203 has a record of its own.
        host.run("sql insert into t_bd_material (fid, fnumber) values (201, 'M1'), (202, 'M2'), (203, 'M3')",
                "sql insert into t_mds_productchange (fid, fmaterialid) values (1, 201)",
                "sql insert into t_mds_productchange_oldmaterial (fpkid, fid, fbasedataid) values (11, 1, 202), (12, 1, 203)");
        // 202 is asked for but has no change record, so the map is expected to hold the key 201
        // only.
        Map<Long, Object[]> changes = FCPlanDataHelper.getMaterialChangeInfo(List.of(201L, 202L));
        assertEquals(List.of(201L), List.copyOf(changes.keySet()));
        // Element 1 of the array is expected to be the old materials, in the order of their
        // inserted rows: M2, then M3.
        assertEquals(List.of("M2", "M3"), ((List<DynamicObject>) changes.get(201L)[1]).stream().map(m -> m.getString("number")).toList());
        // For a material without a record, the single-id overload is expected to return an array
        // of four nulls, not null.
        assertArrayEquals(new Object[4], FCPlanDataHelper.getMaterialChangeInfo(202L));
    }

    @Test
    void planScopesAreThoseOfTheOrganisation() {
        host.run("sql insert into t_org_org (fid, fnumber) values (1, 'O1'), (2, 'O2')", "sql insert into t_bd_material (fid) values (201), (202)",
                "sql insert into t_mds_planscope (fid, forgid, fisdefault) values (41, 2, true), (42, 1, false), (43, 1, false)",
                "sql insert into t_mds_planscopeentry (fentryid, fid, fmaterialid) values (1, 41, 201), (2, 42, 201), (3, 42, 202), (4, 43, 202)");
        // Organisation 1 has only scopes with fisdefault false, so it has no default scope.
        assertNull(FCPlanDataHelper.getDefaultPlanScopeId(1L));
        assertEquals(41L, FCPlanDataHelper.getDefaultPlanScopeId(2L));
        // Scope 43 is organisation 1's but holds only 202, and scope 41 holds 201 but is
        // organisation 2's, so only 42 remains.
        assertEquals(List.of(42L), FCPlanDataHelper.getPlanScopeIds(1L, 201L));
    }
}
