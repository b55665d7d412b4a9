// Stand-in of the host platform (not the platform): saves whole records; new ones take their ids from the sequence.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            ORM.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject... objs) {
        save(objs);
    }

    /** Saves the records in one transaction; a failed save writes nothing and gives a failed result with its reason. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        List<Object> pks = new ArrayList<>();
        try {
            DB.inTransaction(() -> save(objs));
        } catch (RuntimeException e) {
            return OperationResult.failure(String.valueOf(e.getMessage()).split("\n")[0]);
        }
        for (DynamicObject obj : objs) {
            pks.add(obj.getPkValue());
        }
        return OperationResult.success(pks);
    }
}
