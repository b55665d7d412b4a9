package kd.mmc.mds.common.orderpool.task;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Makes order pool rows (mds_orderpooldata) of source bills by a data source's field mapping.
 */
public class OrderPoolDataOp {

    private static final String ORDER_POOL = "mds_orderpooldata";

    /**
     * Makes the order pool rows of the source bills: the data source (mrp_resource_dataconf_rgt) names the field mapping
     * (mrp_billfieldtransfer) of its source entity, whose rows map a source field to an order pool field. Each row of
     * the bill (each row of the entry that the source fields name, else the bill itself) gives one order pool row,
     * linked to its source row, so that a bill fetched again updates its rows. Each bill lands in successIds, or in
     * errors with its reason.
     */
    public void start(Long dataConfId, List<Long> sourceBillIds, Set<Long> successIds, Map<Long, String> errors) {
        DynamicObject dataConf = BusinessDataServiceHelper.loadSingle(dataConfId, "mrp_resource_dataconf_rgt");
        DynamicObject transfer = dataConf == null ? null : dataConf.getDynamicObject("billfieldtransfer");
        if (transfer == null || transfer.getDynamicObject("srcbill") == null) {
            throw new KDBizException(ResManager.loadKDString("数据源未设置实体字段映射，请先在[获取设置]中重新设置数据源。",
                    "OrderPoolDataOp_0", "mmc-mds-common", new Object[0]));
        }
        String sourceEntity = transfer.getString("srcbill.id");
        Set<String> sourceEntries = MetadataServiceHelper.getDataEntityType(sourceEntity).getEntries().keySet();
        Map<String, String> sourceFieldByTarget = new LinkedHashMap<>();
        String sourceEntry = null;
        for (DynamicObject mapping : transfer.getDynamicObjectCollection("entryentity")) {
            String sourceField = mapping.getString("srcfield");
            sourceFieldByTarget.put(mapping.getString("targetfield"), sourceField);
            String head = sourceField.split("\\.")[0];
            if (sourceEntries.contains(head)) {
                sourceEntry = head;
            }
        }
        for (Long billId : sourceBillIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, sourceEntity);
            if (bill == null) {
                errors.put(billId, ResManager.loadKDString("来源单据不存在。", "OrderPoolDataOp_1", "mmc-mds-common", new Object[0]));
                continue;
            }
            try {
                SaveServiceHelper.save(toOrderPoolRows(bill, sourceEntity, sourceEntry, sourceFieldByTarget));
                successIds.add(billId);
            } catch (RuntimeException e) {
                errors.put(billId, e.getMessage());
            }
        }
    }

    /**
     * The order pool rows of a bill: the rows fetched before (found by their link), or new ones, with the mapped values.
     */
    private DynamicObject[] toOrderPoolRows(DynamicObject bill, String sourceEntity, String sourceEntry,
                                            Map<String, String> sourceFieldByTarget) {
        Map<Long, DynamicObject> fetchedBySourceRow = new HashMap<>();
        for (DynamicObject fetched : BusinessDataServiceHelper.load(ORDER_POOL, "id,srcentryid", new QFilter[]{
                new QFilter("srcbillentity", "=", sourceEntity), new QFilter("srcbillid", "=", bill.getPkValue())})) {
            fetchedBySourceRow.put(fetched.getLong("srcentryid"), fetched);
        }
        List<DynamicObject> sourceRows = sourceEntry == null ? List.of(bill) : bill.getDynamicObjectCollection(sourceEntry);
        DynamicObject[] orderPoolRows = new DynamicObject[sourceRows.size()];
        for (int i = 0; i < orderPoolRows.length; i++) {
            DynamicObject sourceRow = sourceRows.get(i);
            long sourceRowId = sourceEntry == null ? 0L : sourceRow.getLong("id");
            DynamicObject orderPoolRow = fetchedBySourceRow.get(sourceRowId);
            if (orderPoolRow == null) {
                orderPoolRow = BusinessDataServiceHelper.newDynamicObject(ORDER_POOL);
                orderPoolRow.set("srcbillentity", sourceEntity);
                orderPoolRow.set("srcbillid", bill.getPkValue());
                orderPoolRow.set("srcentryid", sourceRowId);
            }
            for (Map.Entry<String, String> field : sourceFieldByTarget.entrySet()) {
                String sourceField = field.getValue();
                boolean onEntry = sourceEntry != null && sourceField.startsWith(sourceEntry + ".");
                orderPoolRow.set(field.getKey(), onEntry ? sourceRow.get(sourceField.substring(sourceEntry.length() + 1)) : bill.get(sourceField));
            }
            orderPoolRows[i] = orderPoolRow;
        }
        return orderPoolRows;
    }
}
