// Stand-in of the host platform (not the platform): one condition of an entry filter: a field (a dotted path on the
// row), its values and the compare type ("17" = in).
package kd.bos.entity.property.entryfilter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class EntryFilterItemInfo {

    private final String fieldKey;
    private final List<String> values;
    private final String compareType;

    public EntryFilterItemInfo(String fieldKey, List<String> values, String compareType) {
        this.fieldKey = fieldKey;
        this.values = values;
        this.compareType = compareType;
    }

    public boolean matches(DynamicObject row) {
        if (!"17".equals(compareType)) {
            throw new IllegalArgumentException("unknown compare type " + compareType);
        }
        return QFilter.compare(row.get(fieldKey), "in", values);
    }
}
