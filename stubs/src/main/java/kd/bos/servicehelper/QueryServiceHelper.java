// Stand-in of the host platform (not the platform): flat queries, rows named as the select list names them.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(null, null);
        for (Map<String, Object> row : ORM.query(entity, selectFields, filters, null)) {
            result.add(ORM.toQueryObject(row));
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = ORM.query(entity, selectFields, filters, null);
        return rows.isEmpty() ? null : ORM.toQueryObject(rows.get(0));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.toDataSet(ORM.query(entity, selectFields, filters, orderBy));
    }
}
