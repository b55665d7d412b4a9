// Stand-in of the host platform (not the platform): a field holding one value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty {

    @Override
    public String getDbType() {
        return "VARCHAR";
    }
}
