package kd.mmc.mds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;

/**
 * Turns a version's forecast data (mds_data) into its plan data (mds_plandata) and back, and lays out the plan data
 * forms' columns.
 */
public class PlanDataToFcDataTranUtil {

    /**
     * Rebuilds the plan data of the version from its mds_data: each distinct date node (of a weekly version, cytype 1:
     * the version's day of the week in the node's week, so one a week), in order, becomes a dateentity
     * row whose fieldkey is the next qty field of the plan data's entryentity (qty1, qty2, …, in metadata order); each
     * material becomes an entryentity row with its base unit, its quantity of each date under that date's field, and
     * their summary. The outcome is recorded on the sync log record (mds_syncplanlog); more date nodes than qty
     * fields fail.
     */
    public static void tranFcDataToPlanDataByTask(String versionNumber, Object syncLogPk) {
        DynamicObject syncLog = BusinessDataServiceHelper.loadSingle(syncLogPk, "mds_syncplanlog");
        QFilter[] byVersion = {new QFilter("fcvrnnum.number", "=", versionNumber)};
        try {
            DynamicObject data = BusinessDataServiceHelper.loadSingle("mds_data", byVersion);
            DynamicObject plan = BusinessDataServiceHelper.loadSingle("mds_plandata", byVersion);
            if (plan == null) {
                plan = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
                plan.set("fcvrnnum", data.get("fcvrnnum"));
                plan.set("billno", versionNumber);
                plan.set("billstatus", "A");
            }
            DynamicObjectCollection materialRows = plan.getDynamicObjectCollection("entryentity");
            List<String> qtyFields = new ArrayList<>();
            for (IDataEntityProperty property : materialRows.getDynamicObjectType().getProperties()) {
                if (property.getName().contains("qty")) {
                    qtyFields.add(property.getName());
                }
            }
            DynamicObject version = data.getDynamicObject("fcvrnnum");
            TreeSet<Date> dateNodes = new TreeSet<>();
            Map<Long, Map<Date, BigDecimal>> quantities = new LinkedHashMap<>();
            for (DynamicObject detail : data.getDynamicObjectCollection(CalculateDataSetHandler.DETAIL_ENTRY)) {
                long materialId = detail.getLong(CalculateDataSetHandler.MATERIAL);
                Date dateNode = detail.getDate(CalculateDataSetHandler.DATE_NODE);
                if ("1".equals(version.getString("cytype"))) {
                    dateNode = DateUtil.getMondaysOffset(List.of(dateNode), version.getString("dayofweek")).get(0);
                }
                dateNodes.add(dateNode);
                quantities.computeIfAbsent(materialId, k -> new HashMap<>())
                        .merge(dateNode, detail.getBigDecimal(CalculateDataSetHandler.QTY), BigDecimal::add);
            }
            if (dateNodes.size() > qtyFields.size()) {
                throw new KDBizException(String.format(ResManager.loadKDString("分录时间节点超过%s列。", "PlanDataToFcDataTranUtil_0",
                        "mmc-mds-common", new Object[0]), qtyFields.size()));
            }
            List<Date> columns = new ArrayList<>(dateNodes);
            DynamicObjectCollection dateRows = plan.getDynamicObjectCollection("dateentity");
            dateRows.clear();
            for (int i = 0; i < columns.size(); i++) {
                DynamicObject dateRow = dateRows.addNew();
                dateRow.set("fieldkey", qtyFields.get(i));
                dateRow.set("targetdate", columns.get(i));
            }
            materialRows.clear();
            quantities.forEach((materialId, quantityByDate) -> {
                DynamicObject row = materialRows.addNew();
                row.set("material", materialId);
                row.set("baseunit", row.get("material.baseunit"));
                BigDecimal summary = BigDecimal.ZERO;
                for (Map.Entry<Date, BigDecimal> quantity : quantityByDate.entrySet()) {
                    row.set(qtyFields.get(columns.indexOf(quantity.getKey())), quantity.getValue());
                    summary = summary.add(quantity.getValue());
                }
                row.set("summary", summary);
            });
            SaveServiceHelper.save(new DynamicObject[] {plan});
            syncLog.set("result", String.format(ResManager.loadKDString("已同步：物料%1$s个，日期%2$s个。", "PlanDataToFcDataTranUtil_1",
                    "mmc-mds-common", new Object[0]), quantities.size(), columns.size()));
        } catch (RuntimeException e) {
            syncLog.set("result", e.getMessage());
            throw e;
        } finally {
            SaveServiceHelper.update(syncLog);
        }
    }

    /**
     * Writes the status of the version's plan data to its forecast data; nothing when the version has no plan data.
     */
    public static void tranPlanDataToFcDataStatus(String versionNumber) {
        QFilter[] byVersion = {new QFilter("fcvrnnum.number", "=", versionNumber)};
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("mds_plandata", byVersion);
        if (plan == null) {
            return;
        }
        DynamicObject[] data = BusinessDataServiceHelper.load("mds_data", "billstatus", byVersion);
        for (DynamicObject forecast : data) {
            forecast.set("billstatus", plan.getString("billstatus"));
        }
        SaveServiceHelper.update(data);
    }

    /**
     * The fixed leading columns of the form's entryentity grid: its fields but the date columns (qtyN, receiveN), in
     * metadata order, captioned with their names.
     */
    public static List<GridConfigurationRow> getFixColumn(String formId) {
        List<GridConfigurationRow> columns = new ArrayList<>();
        for (IDataEntityProperty field : BusinessDataServiceHelper.newDynamicObject(formId).getDynamicObjectCollection("entryentity")
                .getDynamicObjectType().getProperties()) {
            if (!field.getName().matches("id|seq|pid|(qty|receive)\\d+")) {
                GridConfigurationRow column = new GridConfigurationRow();
                column.setFieldKey(field.getName());
                column.setFieldName(field.getDisplayName());
                columns.add(column);
            }
        }
        return columns;
    }
}
