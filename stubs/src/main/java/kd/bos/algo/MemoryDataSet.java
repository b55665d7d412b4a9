// Stand-in of the host platform (not the platform): the DataSet and Row implementation over rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;

public class MemoryDataSet implements DataSet {

    public static final class MapRow implements Row {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public MapRow(Map<String, Object> values) {
            values.forEach((k, v) -> this.values.put(k.toLowerCase(Locale.ROOT), v));
        }

        public Map<String, Object> values() {
            return values;
        }

        @Override
        public Object get(String field) {
            String key = field.toLowerCase(Locale.ROOT);
            if (!values.containsKey(key)) {
                throw new IllegalArgumentException("no field " + field + " in " + values.keySet());
            }
            return values.get(key);
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        @Override
        public Integer getInteger(String field) {
            Long v = getLong(field);
            return v == null ? null : v.intValue();
        }

        @Override
        public Double getDouble(String field) {
            Object v = get(field);
            return v == null ? null : DecimalProp.toDecimal(v).doubleValue();
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : BooleanProp.toBoolean(v);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : DecimalProp.toDecimal(v);
        }

        @Override
        public Date getDate(String field) {
            return DateProp.toDate(get(field));
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }

    private final List<String> columns;
    private final List<Row> rows;
    private Iterator<Row> cursor;

    public MemoryDataSet(List<String> columns, List<Row> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * Each call iterates over a fresh copy of the rows, so this stub can be read more than once,
     * unlike the platform's DataSet, which can be read only once.
     */
    @Override
    public Iterator<Row> iterator() {
        return new ArrayList<>(rows).iterator();
    }

    @Override
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.next();
    }

    @Override
    public void close() {
        cursor = null;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * This stub reads only three words split on whitespace: a field, an operator and a value,
     * where the value is taken from params when that map has it as a key and is otherwise the
     * literal text. The platform's filter parses whole expressions instead.
     */
    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        String[] parts = expr.trim().split("\\s+", 3);
        Object value = params != null && params.containsKey(parts[2]) ? params.get(parts[2]) : parts[2];
        List<Row> kept = new ArrayList<>();
        for (Row row : rows) {
            if (QFilter.compare(row.get(parts[0]), parts[1], value)) {
                kept.add(row);
            }
        }
        return new MemoryDataSet(columns, kept);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return () -> {
            Set<Map<String, Object>> groups = new LinkedHashSet<>();
            for (Row row : rows) {
                Map<String, Object> key = new LinkedHashMap<>();
                for (String f : fields) {
                    key.put(f, row.get(f));
                }
                groups.add(key);
            }
            List<Row> result = new ArrayList<>();
            groups.forEach(g -> result.add(new MapRow(g)));
            return new MemoryDataSet(List.of(fields), result);
        };
    }
}
