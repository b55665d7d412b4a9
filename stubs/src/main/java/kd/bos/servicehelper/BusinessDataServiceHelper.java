// Stand-in of the host platform (not the platform): loads whole records (the select list is not needed: every field
// is read).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : ORM.loadById(EntityMetadataCache.getDataEntityType(entity), pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = ORM.load(EntityMetadataCache.getDataEntityType(entity), filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /**
     * This stub reads the store directly with no cache, so a record saved just before is seen at
     * once, whereas the platform serves this call from a cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return ORM.load(EntityMetadataCache.getDataEntityType(entity), filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
