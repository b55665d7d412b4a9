// Stand-in of the host platform (not the platform): a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DecimalProp extends FieldProp {

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        return toDecimal(value);
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Float || value instanceof Double) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        return new BigDecimal(value.toString().trim());
    }

    @Override
    public String getDbType() {
        return "DECIMAL(38,10)";
    }
}
