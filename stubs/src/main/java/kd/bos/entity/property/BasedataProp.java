// Stand-in of the host platform (not the platform): a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends FieldProp {

    protected String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The entity that the reference points to for this owner. */
    public String getBaseEntityId(DynamicObject owner) {
        return baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObject.Ref) {
            return value;
        }
        if ("".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0)) {
            return null;
        }
        return new DynamicObject.Ref(value);
    }

    /** Loads the referenced record; a reference to a record that is gone reads as null. */
    public DynamicObject resolve(DynamicObject owner, Object pk) {
        String entity = getBaseEntityId(owner);
        return entity == null || entity.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    @Override
    public String getDbType() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        return type.isTextPk() ? "VARCHAR" : "BIGINT";
    }

    @Override
    public Object toDb(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof DynamicObject.Ref ? ((DynamicObject.Ref) value).getPk() : value;
    }
}
