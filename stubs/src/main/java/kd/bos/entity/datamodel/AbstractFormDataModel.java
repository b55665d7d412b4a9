// Stand-in of the host platform (not the platform): the data model of a bill form. A user's or a plug-in's setValue
// converts the value (a reference pk loads its record), reports it and fires propertyChanged.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.orm.ORM;

public abstract class AbstractFormDataModel implements IDataModel {

    protected final MainEntityType type;
    protected DynamicObject data;
    protected boolean dataChanged;
    protected final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, List<EntryFilterItemInfo>> entryFilters = new HashMap<>();
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Consumer<String> reporter;

    protected AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> changeListener, Consumer<String> reporter) {
        this.type = type;
        this.changeListener = changeListener;
        this.reporter = reporter;
    }

    public MainEntityType getType() {
        return type;
    }

    public void createNewData() {
        setDataEntity(new DynamicObject(type));
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        this.dataChanged = false;
        currentRows.clear();
        entryFilters.clear();
    }

    public boolean load(Object pk) {
        DynamicObject loaded = ORM.loadById(type, pk);
        if (loaded != null) {
            setDataEntity(loaded);
        }
        return loaded != null;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public Object getValue(String name) {
        // For an entry field this looks the name up on the record itself and never on the entry's
        // current row, which the platform reads when no row is given.
        return data.get(name);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject target = target(name, row);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        // For an entry field the row -1 makes target find no row, so this stub throws, where the
        // platform sets the value on the entry's current row.
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject target = target(name, row);
        if (target == null) {
            throw new IllegalArgumentException("no row " + row + " for " + name);
        }
        IDataEntityProperty prop = target.getDynamicObjectType().getProperty(name);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject) && !"".equals(value)) {
            value = ((BasedataProp) prop).resolve(target, value);
        }
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (!Objects.equals(display(old), display(now))) {
            dataChanged = true;
            reporter.accept("set " + name + (type.findEntryOf(name) == null ? "" : "[" + row + "]") + " = " + display(now));
            changeListener.accept(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row, target, old, now)}));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryEntity(entryKey).size());
    }

    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType(), data));
        currentRows.put(entryKey, row);
        dataChanged = true;
        return row;
    }

    /** Adds a row of the entry for each row of values (set as they are, no change events). */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Map<String, Object> rowValues : values.getRows()) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType(), data);
            rowValues.forEach(row::set);
            rows.add(row);
        }
        dataChanged = true;
    }

    /** The model keeps no cache apart from its data here. */
    public void updateCache() {
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < coll.size()) {
                coll.remove(sorted[i]);
            }
        }
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /** The view lists only the entry's rows that pass every item, until a filter without items lifts it. */
    @Override
    public void filterEntry(String entryKey, EntryQueryParam param) {
        entryFilters.put(entryKey, param.getFilterItems());
    }

    /** Whether the view lists the entry's row under the entry's filter. */
    public boolean isRowShown(String entryKey, int row) {
        DynamicObject target = getEntryEntity(entryKey).get(row);
        return entryFilters.getOrDefault(entryKey, List.of()).stream().allMatch(item -> item.matches(target));
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    /** The record or entry row that holds the field. */
    private DynamicObject target(String name, int row) {
        EntryType entry = type.findEntryOf(name);
        if (entry == null) {
            if (!(type.getProperty(name) instanceof EntryProp) && type.getProperty(name) == null) {
                throw new IllegalArgumentException("field " + name + " not found on " + type.getName());
            }
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** How the host shows a value: a record by its number (or pk), a date by its day. */
    public static String display(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            if (obj.containsProperty("fbasedataid")) {
                return display(obj.get("fbasedataid"));
            }
            Object number = obj.containsProperty("number") ? obj.get("number") : obj.containsProperty("billno") ? obj.get("billno") : null;
            return number == null || "".equals(number) ? String.valueOf(obj.getPkValue()) : number.toString();
        }
        if (value instanceof DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder("[");
            for (DynamicObject row : (DynamicObjectCollection) value) {
                sb.append(sb.length() > 1 ? "," : "").append(display(row));
            }
            return sb.append(']').toString();
        }
        if (value instanceof java.util.Date) {
            String text = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }
}
