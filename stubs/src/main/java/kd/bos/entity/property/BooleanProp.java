// Stand-in of the host platform (not the platform): a check box field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BooleanProp extends FieldProp {

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        if (value == null) {
            return Boolean.FALSE;
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    @Override
    public String getDbType() {
        return "BOOLEAN";
    }
}
