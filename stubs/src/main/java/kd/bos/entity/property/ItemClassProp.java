// Stand-in of the host platform (not the platform): a reference whose entity is the value of another field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    public String getBaseEntityId(DynamicObject owner) {
        Object type = owner.get(typePropName);
        return type instanceof DynamicObject ? String.valueOf(((DynamicObject) type).getPkValue()) : (String) type;
    }

    @Override
    public String getDbType() {
        return "BIGINT";
    }
}
