// Stand-in of the host platform (not the platform): builds the QFilter of a filter condition on an entity.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** Every row must hold (no row: every record passes); a row on a field the entity lacks is skipped when lenient, else refused. */
    public void buildFilter(boolean lenient) {
        filter = new QFilter("1", "=", 1);
        for (FilterCondition.Row row : condition.rows) {
            if (type.findProperty(row.field) != null) {
                filter.and(new QFilter(row.field, row.operator, row.value));
            } else if (!lenient) {
                throw new IllegalArgumentException("no field " + row.field + " on " + type.getName());
            }
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
