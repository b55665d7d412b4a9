package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups of the plan data forms: the product change of materials (mds_productchange), the plan scopes of an
 * organisation (mds_planscope) and the default configuration of materials (mds_materialconfig).
 */
public class FCPlanDataHelper {

    /**
     * The product change of the material: prerelease date, old materials, predelist date and new materials; all
     * empty for a material without a product change record.
     */
    public static Object[] getMaterialChangeInfo(long materialId) {
        return getMaterialChangeInfo(List.of(materialId)).getOrDefault(materialId, new Object[4]);
    }

    /**
     * The product change of each material that has a record, keyed by material id, in one query: prerelease date,
     * old materials (bd_material records), predelist date and new materials.
     */
    public static Map<Long, Object[]> getMaterialChangeInfo(List<Long> materialIds) {
        Map<Long, Object[]> changes = new HashMap<>();
        for (DynamicObject change : BusinessDataServiceHelper.load("mds_productchange",
                "material, prereleasedate, oldmaterial, predelistdate, newmaterial", new QFilter[] {new QFilter("material", "in", materialIds)})) {
            changes.put(change.getLong("material.id"), new Object[] {change.getDate("prereleasedate"), materials(change, "oldmaterial"),
                    change.getDate("predelistdate"), materials(change, "newmaterial")});
        }
        return changes;
    }

    /**
     * The organisation's plan scope flagged default, or null.
     */
    public static Long getDefaultPlanScopeId(long prodOrgId) {
        DynamicObject scope = QueryServiceHelper.queryOne("mds_planscope", "id",
                new QFilter[] {new QFilter("org", "=", prodOrgId), new QFilter("isdefault", "=", Boolean.TRUE)});
        return scope == null ? null : scope.getLong("id");
    }

    /**
     * The ids of the organisation's plan scopes that cover the material.
     */
    public static List<Long> getPlanScopeIds(long prodOrgId, long materialId) {
        List<Long> scopeIds = new ArrayList<>();
        for (DynamicObject scope : QueryServiceHelper.query("mds_planscope", "id",
                new QFilter[] {new QFilter("org", "=", prodOrgId), new QFilter("entryentity.material", "=", materialId)})) {
            if (!scopeIds.contains(scope.getLong("id"))) {
                scopeIds.add(scope.getLong("id"));
            }
        }
        return scopeIds;
    }

    /**
     * Gives each entry row with a material and no configuration the material's default configuration.
     */
    public static void setMaterialDefaultConfig(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        List<Long> materialIds = new ArrayList<>();
        rows.forEach(row -> materialIds.add(row.getLong("material.id")));
        Map<Long, Long> defaultConfigs = new HashMap<>();
        for (DynamicObject config : QueryServiceHelper.query("mds_materialconfig", "id, material",
                new QFilter[] {new QFilter("material", "in", materialIds), new QFilter("isdefault", "=", Boolean.TRUE)})) {
            defaultConfigs.put(config.getLong("material"), config.getLong("id"));
        }
        for (int row = 0; row < rows.size(); row++) {
            Long configId = defaultConfigs.get(rows.get(row).getLong("material.id"));
            if (configId != null && rows.get(row).getDynamicObject("configid") == null) {
                model.setValue("configid", configId, row);
            }
        }
    }

    private static List<DynamicObject> materials(DynamicObject change, String field) {
        List<DynamicObject> materials = new ArrayList<>();
        change.getDynamicObjectCollection(field).forEach(item -> materials.add(item.getDynamicObject("fbasedataid")));
        return materials;
    }
}
