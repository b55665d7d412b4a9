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
        return toBoolean(value);
    }

    /** A check box value as the shell, the database and the settings give it: a Boolean, a number (not 0), "true" or "1". */
    public static Boolean toBoolean(Object value) {
        if (value == null) {
            return Boolean.FALSE;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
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
