package kd.mmc.mds.common.algorithm.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Field captions taken from an entity's metadata.
 */
public class ResourceFieldUtil {

    /**
     * The captions along a field key, joined with "." : "material.number" gives the caption of material, then that
     * of number on the material's entity. A part that is not found keeps the key's own text.
     */
    public static String buildPropFullCaption(MainEntityType entityType, String fieldKey) {
        List<String> captions = new ArrayList<>();
        MainEntityType type = entityType;
        IDataEntityProperty owner = null;
        for (String part : fieldKey.split("\\.")) {
            IDataEntityProperty prop;
            if (owner instanceof EntryProp) {
                prop = ((EntryProp) owner).getItemType().getProperty(part);
            } else {
                prop = type == null ? null : type.findProperty(part);
            }
            captions.add(prop == null ? part : prop.getDisplayName().getLocaleValue());
            if (prop instanceof BasedataProp && ((BasedataProp) prop).getBaseEntityId() != null) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
            }
            owner = prop;
        }
        return String.join(".", captions);
    }
}
