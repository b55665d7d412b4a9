// Stand-in of the host platform (not the platform): reads the runtime metadata of an entity (its id is its number
// here).
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(EntityMetadataCache.getDataEntityType(id));
    }
}
