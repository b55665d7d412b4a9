// Stand-in of the host platform (not the platform): reads and writes whole records (header, entries,
// multi-references) through the metadata's tables, and answers flat queries on dotted property paths.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final DynamicObjectType QUERY_ROW = new DynamicObjectType("queryrow");

    public static ORM create() {
        return new ORM();
    }

    /** A new record of the entity, or a new row of "entity.entry". */
    public DynamicObject newDynamicObject(String entity) {
        int dot = entity.indexOf('.');
        if (dot > 0) {
            return new DynamicObject(EntityMetadataCache.getDataEntityType(entity.substring(0, dot)).getEntries().get(entity.substring(dot + 1)));
        }
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * The algoKey is ignored and the rows are built in memory by query, whereas the platform sends
     * the select to the database.
     */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return toDataSet(query(entity, selectFields, filters, null));
    }

    public static DataSet toDataSet(List<Map<String, Object>> rows) {
        List<Row> result = new ArrayList<>();
        rows.forEach(r -> result.add(new MemoryDataSet.MapRow(r)));
        return new MemoryDataSet(rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).keySet()), result);
    }

    public static Object normalizePk(MainEntityType type, Object pk) {
        if (pk == null || type.isTextPk()) {
            return pk == null ? null : pk.toString();
        }
        if (pk instanceof DynamicObject) {
            return normalizePk(type, ((DynamicObject) pk).getPkValue());
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }

    public static DynamicObject loadById(MainEntityType type, Object pk) {
        pk = normalizePk(type, pk);
        if (type.isVirtual()) {
            if (!EntityMetadataCache.exists((String) pk)) {
                return null;
            }
            MainEntityType described = EntityMetadataCache.getDataEntityType((String) pk);
            DynamicObject obj = new DynamicObject(type);
            obj.set("id", pk);
            obj.set("number", pk);
            obj.set("name", described.getDisplayName() == null ? pk : described.getDisplayName().getLocaleValue());
            return obj;
        }
        List<Map<String, Object>> rows = DB.query("select * from " + type.getTable() + " where fid = ?", new Object[] {pk}, null);
        return rows.isEmpty() ? null : read(type, rows.get(0));
    }

    /** The records that pass the filters; a filter on an entry field passes when one of the entry rows passes. */
    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        String entry = entryOf(type, filters, null);
        List<DynamicObject> all = new ArrayList<>();
        if (type.isVirtual()) {
            EntityMetadataCache.allNumbers().forEach(number -> all.add(loadById(type, number)));
        } else {
            DB.query("select * from " + type.getTable() + " order by fid", null, null).forEach(row -> all.add(read(type, row)));
        }
        for (DynamicObject obj : all) {
            for (Function<String, Object> ctx : contexts(obj, entry)) {
                if (QFilter.matches(filters, ctx)) {
                    result.add(obj);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Flat rows named as the select list names them ("a.b", "x as y"); references give their pks. A select or filter
     * that names an entry field gives one row per entry row. orderBy is "field [desc], ...".
     */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> select = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                select.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<String> paths = new ArrayList<>();
        select.forEach(s -> paths.add(s[0]));
        String entry = entryOf(type, filters, paths);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : load(type, null)) {
            for (Function<String, Object> ctx : contexts(obj, entry)) {
                if (QFilter.matches(filters, ctx)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String[] s : select) {
                        row.put(s[1], plain(ctx.apply(s[0])));
                    }
                    rows.add(row);
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            rows.sort(order(orderBy, Map::get));
        }
        return rows;
    }

    /** The order "field [desc], ..." of rows or records, the getter giving a field's value (a reference orders by its pk). */
    public static <T> Comparator<T> order(String orderBy, BiFunction<T, String, Object> getter) {
        Comparator<T> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<T> c = Comparator.comparing(r -> (Comparable) plain(getter.apply(r, parts[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        return order;
    }

    /** A query row as a DynamicObject whose properties are the row's names. */
    public static DynamicObject toQueryObject(Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(QUERY_ROW);
        row.forEach(obj::put);
        return obj;
    }

    /**
     * Saves a record: a new one whole; a stored one (read or saved before) by writing the fields set since then and
     * the entry rows added, changed or removed, so that a save leaves alone what others wrote meanwhile.
     */
    public static void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
        if (type.isVirtual()) {
            return;
        }
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
            pk = DB.genLongId();
            obj.set("id", pk);
        }
        DataEntityState state = obj.getDataEntityState();
        if (state.isStored()) {
            List<String> sets = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty prop = (DynamicProperty) p;
                if (state.getChanged().contains(prop.getName()) && hasColumn(prop)) {
                    sets.add(prop.getAlias() + " = ?");
                    values.add(prop.toDb(obj.getRaw(prop.getName())));
                }
            }
            if (!sets.isEmpty()) {
                values.add(pk);
                DB.update("update " + type.getTable() + " set " + String.join(", ", sets) + " where fid = ?", values.toArray());
            }
            writeItems(type, obj, pk);
        } else {
            DB.update("delete from " + type.getTable() + " where fid = ?", pk);
            insert(type, obj, "fid", pk, null);
            type.getEntries().values().forEach(entry -> deleteRows(entry, "fid", obj.getPkValue()));
        }
        for (EntryType entry : type.getEntries().values()) {
            Set<Object> ids = new HashSet<>();
            int seq = 1;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                Object rowId = row.getPkValue();
                if (rowId == null || ((Number) rowId).longValue() == 0) {
                    row.set("id", DB.genLongId());
                }
                if (!row.getDataEntityState().isStored() || !row.getDataEntityState().getChanged().isEmpty()) {
                    row.set("seq", seq);
                    deleteRows(entry, "fentryid", row.getPkValue());
                    insert(entry, row, "fentryid", row.getPkValue(), pk);
                    row.getDataEntityState().setStored();
                }
                ids.add(row.getPkValue());
                seq++;
            }
            Set<Object> stored = state.getStoredRows(entry.getName());
            for (Object gone : stored) {
                if (!ids.contains(gone)) {
                    deleteRows(entry, "fentryid", gone);
                }
            }
            stored.clear();
            stored.addAll(ids);
        }
        state.setStored();
    }

    /** Deletes the records that pass the filters, with their entries; gives how many went. */
    public static int delete(MainEntityType type, QFilter[] filters) {
        List<DynamicObject> gone = load(type, filters);
        for (DynamicObject obj : gone) {
            Object pk = obj.getPkValue();
            type.getEntries().values().forEach(entry -> deleteRows(entry, "fid", pk));
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof MulBasedataProp) {
                    DB.update("delete from " + ((MulBasedataProp) p).getItemType().getTable() + " where fid = ?", pk);
                }
            }
            DB.update("delete from " + type.getTable() + " where fid = ?", pk);
        }
        return gone.size();
    }

    /** Deletes entry rows (with their multi-reference items) whose column (fid or fentryid) holds the key. */
    private static void deleteRows(EntryType entry, String column, Object key) {
        for (IDataEntityProperty p : entry.getProperties()) {
            if (p instanceof MulBasedataProp) {
                DB.update("delete from " + ((MulBasedataProp) p).getItemType().getTable() + " where fid in (select fentryid from "
                        + entry.getTable() + " where " + column + " = ?)", key);
            }
        }
        DB.update("delete from " + entry.getTable() + " where " + column + " = ?", key);
    }

    private static boolean hasColumn(DynamicProperty prop) {
        return !(prop instanceof EntryProp) && !(prop instanceof MulBasedataProp) && prop.getAlias() != null && !"id".equals(prop.getName());
    }

    private static void insert(DynamicObjectType type, DynamicObject obj, String keyColumn, Object key, Object ownerPk) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(keyColumn);
        values.add(key);
        if (ownerPk != null) {
            columns.add("fid");
            values.add(ownerPk);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (hasColumn(prop)) {
                columns.add(prop.getAlias());
                values.add(prop.toDb(obj.getRaw(prop.getName())));
            }
        }
        DB.update("insert into " + type.getTable() + " (" + String.join(", ", columns) + ") values ("
                + "?, ".repeat(columns.size() - 1) + "?)", values.toArray());
        writeItems(type, obj, key);
    }

    /** Writes the items of the multi-references of a record or row anew. */
    private static void writeItems(DynamicObjectType type, DynamicObject obj, Object key) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MulBasedataProp) {
                String table = ((MulBasedataProp) p).getItemType().getTable();
                DB.update("delete from " + table + " where fid = ?", key);
                for (DynamicObject item : obj.getDynamicObjectCollection(p.getName())) {
                    Object itemId = item.getPkValue();
                    if (itemId == null || ((Number) itemId).longValue() == 0) {
                        item.set("id", DB.genLongId());
                    }
                    DB.update("insert into " + table + " (fpkid, fid, fbasedataid) values (?, ?, ?)", item.getPkValue(), key,
                            ((DynamicProperty) item.getDynamicObjectType().getProperty("fbasedataid")).toDb(item.getRaw("fbasedataid")));
                }
            }
        }
    }

    private static DynamicObject read(MainEntityType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        fill(obj, type, row, "fid");
        for (EntryType entry : type.getEntries().values()) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getName());
            for (Map<String, Object> values : DB.query("select * from " + entry.getTable() + " where fid = ? order by fseq, fentryid",
                    new Object[] {obj.getPkValue()}, null)) {
                DynamicObject entryRow = new DynamicObject(entry, obj);
                fill(entryRow, entry, values, "fentryid");
                entryRow.getDataEntityState().setStored();
                rows.add(entryRow);
                obj.getDataEntityState().getStoredRows(entry.getName()).add(entryRow.getPkValue());
            }
        }
        obj.getDataEntityState().setStored();
        return obj;
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, Map<String, Object> row, String keyColumn) {
        obj.set("id", row.get(keyColumn));
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection items = obj.getDynamicObjectCollection(prop.getName());
                for (Map<String, Object> values : DB.query("select fpkid, fbasedataid from " + ((MulBasedataProp) prop).getItemType().getTable()
                        + " where fid = ? order by fpkid", new Object[] {obj.getPkValue()}, null)) {
                    DynamicObject item = new DynamicObject(items.getDynamicObjectType(), obj);
                    item.set("id", values.get("fpkid"));
                    item.set("fbasedataid", values.get("fbasedataid"));
                    items.add(item);
                }
            } else if (!(prop instanceof EntryProp) && prop.getAlias() != null && !"id".equals(prop.getName())) {
                obj.set(prop.getName(), prop.fromDb(row.get(prop.getAlias().toLowerCase(Locale.ROOT))));
            }
        }
    }

    /** The entry whose fields the select list or the filters name, if any. */
    private static String entryOf(MainEntityType type, QFilter[] filters, List<String> paths) {
        List<String> names = paths == null ? new ArrayList<>() : new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    names.addAll(f.getProperties());
                }
            }
        }
        for (String name : names) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getEntries().containsKey(name.substring(0, dot))) {
                return name.substring(0, dot);
            }
        }
        return null;
    }

    private static List<Function<String, Object>> contexts(DynamicObject obj, String entry) {
        List<Function<String, Object>> result = new ArrayList<>();
        if (entry == null) {
            result.add(path -> resolve(obj, path));
            return result;
        }
        String prefix = entry + ".";
        for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
            result.add(path -> path.startsWith(prefix) ? resolve(row, path.substring(prefix.length())) : resolve(obj, path));
        }
        return result;
    }

    private static Object resolve(DynamicObject obj, String path) {
        return obj.get(path);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value instanceof DynamicObjectCollection ? null : value;
    }
}
