package kd.mmc.mds.common.deliveryquery;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Runs a delivery query scheme (mds_deliveryqueryset): it names a source entity and the fields of it that hold the
 * material, the date and the quantity.
 */
public class DeliveryQueryManger {

    private final DynamicObject querySet;

    private DeliveryQueryManger(DynamicObject querySet) {
        this.querySet = querySet;
    }

    public static DeliveryQueryManger create(Object deliveryQuerySetPk) {
        return new DeliveryQueryManger(BusinessDataServiceHelper.loadSingle(deliveryQuerySetPk, "mds_deliveryqueryset"));
    }

    /**
     * The rows of the source entity (one a source row, an entry field giving one a row of that entry) with the
     * columns materiel (the material id), date and qty.
     */
    public DataSet queryDeliverySet() {
        String selectFields = String.format("%s as materiel, %s as date, %s as qty", querySet.getString("materialfield"),
                querySet.getString("datefield"), querySet.getString("qtyfield"));
        return QueryServiceHelper.queryDataSet("deliveryquery", querySet.getString("sourcetype"), selectFields, null, null);
    }
}
