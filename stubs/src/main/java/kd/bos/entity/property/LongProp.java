// Stand-in of the host platform (not the platform): a long integer field (ids, epoch milliseconds).
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof DynamicObject) {
            return convert(((DynamicObject) value).getPkValue());
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    @Override
    public String getDbType() {
        return "BIGINT";
    }
}
