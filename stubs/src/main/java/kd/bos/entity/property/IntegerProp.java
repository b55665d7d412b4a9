// Stand-in of the host platform (not the platform): an integer field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class IntegerProp extends FieldProp {

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString().trim()).intValue();
    }

    @Override
    public String getDbType() {
        return "INT";
    }
}
