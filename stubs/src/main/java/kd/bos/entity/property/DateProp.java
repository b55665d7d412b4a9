// Stand-in of the host platform (not the platform): a date or date-time field.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        return toDate(value);
    }

    /** Dates as the shell and the settings dialogs give them: a Date, epoch milliseconds or yyyy-MM-dd[ HH:mm:ss]. */
    public static Date toDate(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String getDbType() {
        return "TIMESTAMP";
    }

    @Override
    public Object toDb(Object value) {
        return value == null ? null : new java.sql.Timestamp(((Date) value).getTime());
    }
}
