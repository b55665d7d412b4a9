// Stand-in of the host platform (not the platform): a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return "";
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    @Override
    public Object fromDb(Object value) {
        return value == null ? "" : convert(value);
    }
}
