package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.algorithm.util.ResourceFieldUtil;

/**
 * The setoff run of a scheme (mds_setoffsetting): the forecast of the scheme's version is offset by the orders of the
 * mapped source bills, and what was offset and what was left is written to mds_fnreport.
 */
public class FNSetoffExecUtil {

    private static final String REQUEST_RECORD = "mds_requestrecord";
    private static final String PROVIDER_RECORD = "mds_providerrecord";
    private static final String FN_REPORT = "mds_fnreport";

    /**
     * The mds_fnreport fields that the field set must fill from each source bill type: they give the provider's
     * material, date and quantity.
     */
    private static final List<String> REQUIRED_TARGET_FIELDS = List.of("material", "orderdate", "orderqty");

    /**
     * A provider record, the source row it was read from (named by the mds_fnreport fields the field set maps onto)
     * and the quantity that is still not taken.
     */
    private static final class Supply {
        private final DynamicObject record;
        private final DynamicObject sourceRow;
        private final Iterable<String> targetFields;
        private BigDecimal quantityLeft;

        private Supply(DynamicObject record, DynamicObject sourceRow, Iterable<String> targetFields) {
            this.record = record;
            this.sourceRow = sourceRow;
            this.targetFields = targetFields;
            this.quantityLeft = record.getBigDecimal("qty");
        }
    }

    /**
     * Runs the setoff of each scheme, or gives the reason it cannot run; all outcomes are shown in one notification.
     *
     * @param ids  the pks of saved setoff schemes
     * @param view the form that shows the outcome
     */
    public static void exec(List<Long> ids, IFormView view) {
        StringJoiner outcomes = new StringJoiner("\n");
        boolean allRun = true;
        for (Long id : ids) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "mds_setoffsetting");
            Map<String, Map<String, String>> fieldSet = getFieldSet(scheme);
            String refusal = getRefusal(scheme, fieldSet);
            allRun &= refusal == null;
            outcomes.add(scheme.getString("number") + "：" + (refusal != null ? refusal : run(scheme, fieldSet)));
        }
        if (allRun) {
            view.showSuccessNotification(outcomes.toString());
        } else {
            view.showTipNotification(outcomes.toString());
        }
    }

    /**
     * The field set of a scheme: for each source bill type, the source field key of each mds_fnreport field.
     */
    private static Map<String, Map<String, String>> getFieldSet(DynamicObject scheme) {
        Map<String, Map<String, String>> fieldSet = new LinkedHashMap<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            String targetFieldKey = row.getString("targetfieldkey");
            String srcFieldKey = row.getString("srcfieldkey");
            if (row.get("sourcetype") != null && StringUtils.isNotBlank(targetFieldKey) && StringUtils.isNotBlank(srcFieldKey)) {
                fieldSet.computeIfAbsent(row.getString("sourcetype"), k -> new LinkedHashMap<>()).put(targetFieldKey, srcFieldKey);
            }
        }
        return fieldSet;
    }

    /**
     * Why the scheme cannot run: no version, or a required field that some source bill type (or, with no source bill
     * type, the field set) leaves unmapped; null when it can run.
     */
    private static String getRefusal(DynamicObject scheme, Map<String, Map<String, String>> fieldSet) {
        if (scheme.get("fcvrnnum") == null) {
            return ResManager.loadKDString("未设置预测版本，不能冲减。", "FNSetoffExecUtil_0", "mmc-mds-common");
        }
        StringJoiner unmapped = new StringJoiner("、");
        for (String targetField : REQUIRED_TARGET_FIELDS) {
            if (fieldSet.isEmpty() || fieldSet.values().stream().anyMatch(mapping -> !mapping.containsKey(targetField))) {
                unmapped.add(ResourceFieldUtil.buildPropFullCaption(EntityMetadataCache.getDataEntityType(FN_REPORT), targetField));
            }
        }
        return unmapped.length() == 0 ? null : String.format(ResManager.loadKDString("字段设置未将源单字段映射到%s，不能冲减。",
                "FNSetoffExecUtil_1", "mmc-mds-common"), unmapped);
    }

    /**
     * Replaces the scheme's earlier records and report rows of its version with those of a new run; gives its outcome.
     */
    private static String run(DynamicObject scheme, Map<String, Map<String, String>> fieldSet) {
        Object schemeId = scheme.getPkValue();
        Object versionId = scheme.getDynamicObject("fcvrnnum").getPkValue();
        QFilter[] ofThisRun = {new QFilter("set", "=", schemeId), new QFilter("setoffver", "=", versionId)};
        for (String entity : List.of(REQUEST_RECORD, PROVIDER_RECORD, FN_REPORT)) {
            DeleteServiceHelper.delete(entity, ofThisRun);
        }
        List<DynamicObject> requests = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("mds_data",
                "entryentity.material as materiel, entryentity.datenode as date, entryentity.qty as qty",
                new QFilter[] {new QFilter("fcvrnnum", "=", versionId)})) {
            DynamicObject request = newRecord(REQUEST_RECORD, schemeId, versionId);
            for (String field : List.of("materiel", "date", "qty")) {
                request.set(field, row.get(field));
            }
            requests.add(request);
        }
        List<Supply> supplies = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> source : fieldSet.entrySet()) {
            Map<String, String> mapping = new LinkedHashMap<>(source.getValue());
            mapping.putIfAbsent("srcbillno", "billno");
            StringJoiner selectFields = new StringJoiner(", ");
            mapping.forEach((targetField, srcField) -> selectFields.add(srcField + " as " + targetField));
            for (DynamicObject row : QueryServiceHelper.query(source.getKey(), selectFields.toString(), null)) {
                DynamicObject provider = newRecord(PROVIDER_RECORD, schemeId, versionId);
                provider.set("materiel", row.get("material"));
                provider.set("date", row.get("orderdate"));
                provider.set("qty", row.get("orderqty"));
                provider.set("srcbilltype", source.getKey());
                provider.set("srcbillno", row.get("srcbillno"));
                supplies.add(new Supply(provider, row, mapping.keySet()));
            }
        }
        List<String[]> dimensions = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("fieldsettingentry")) {
            if (row.getBoolean("enablestatus")) {
                dimensions.add(new String[] {row.getString("reqfieldkey"), row.getString("profieldkey")});
            }
        }
        Comparator<DynamicObject> byDate = Comparator.comparing(record -> record.getDate("date"), Comparator.nullsLast(Comparator.naturalOrder()));
        requests.sort(byDate);
        supplies.sort(Comparator.comparing(supply -> supply.record, byDate));

        List<DynamicObject> reportRows = new ArrayList<>();
        BigDecimal setoffTotal = BigDecimal.ZERO;
        BigDecimal restTotal = BigDecimal.ZERO;
        for (DynamicObject request : requests) {
            BigDecimal need = request.getBigDecimal("qty");
            for (Supply supply : supplies) {
                if (need.signum() <= 0) {
                    break;
                }
                if (supply.quantityLeft.signum() <= 0 || !dimensions.stream().allMatch(
                        pair -> Objects.equals(plain(request.get(pair[0])), plain(supply.record.get(pair[1]))))) {
                    continue;
                }
                BigDecimal taken = need.min(supply.quantityLeft);
                supply.quantityLeft = supply.quantityLeft.subtract(taken);
                need = need.subtract(taken);
                setoffTotal = setoffTotal.add(taken);
                DynamicObject reportRow = newRecord(FN_REPORT, schemeId, versionId);
                supply.targetFields.forEach(targetField -> reportRow.set(targetField, supply.sourceRow.get(targetField)));
                reportRows.add(fillReportRow(reportRow, request, taken, taken));
            }
            if (need.signum() > 0) {
                restTotal = restTotal.add(need);
                reportRows.add(fillReportRow(newRecord(FN_REPORT, schemeId, versionId), request, need, BigDecimal.ZERO));
            }
        }
        SaveServiceHelper.save(requests.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(supplies.stream().map(supply -> supply.record).toArray(DynamicObject[]::new));
        SaveServiceHelper.save(reportRows.toArray(new DynamicObject[0]));
        return String.format(ResManager.loadKDString("需求记录 %1$s 条，供应记录 %2$s 条，冲减数量 %3$s，未冲减数量 %4$s。",
                "FNSetoffExecUtil_2", "mmc-mds-common"), requests.size(), supplies.size(),
                setoffTotal.stripTrailingZeros().toPlainString(), restTotal.stripTrailingZeros().toPlainString());
    }

    private static DynamicObject newRecord(String entity, Object schemeId, Object versionId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        record.set("set", schemeId);
        record.set("setoffver", versionId);
        return record;
    }

    /**
     * Fills the fields that the run itself writes on a report row: those of the request, and the forecast and setoff
     * quantities.
     */
    private static DynamicObject fillReportRow(DynamicObject reportRow, DynamicObject request, BigDecimal forecastQty, BigDecimal setoffQty) {
        reportRow.set("material", request.get("materiel"));
        reportRow.set("fordate", request.get("date"));
        reportRow.set("forecastqty", forecastQty);
        reportRow.set("setoffqty", setoffQty);
        return reportRow;
    }

    /** A value as two sides compare it: a record by its pk. */
    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
