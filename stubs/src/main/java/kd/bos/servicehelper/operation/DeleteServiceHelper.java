// Stand-in of the host platform (not the platform): deletes the records that pass the filters.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return ORM.delete(EntityMetadataCache.getDataEntityType(entity), filters);
    }
}
