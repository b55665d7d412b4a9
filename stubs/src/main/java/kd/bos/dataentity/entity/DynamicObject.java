// Stand-in of the host platform (not the platform): a record (or entry row) of an entity type. Getters take dotted
// paths through references ("material.id"); references are loaded when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;

public class DynamicObject {

    /** The primary key of a referenced record that has not been read yet. */
    public static final class Ref {
        private final Object pk;

        public Ref(Object pk) {
            this.pk = pk;
        }

        public Object getPk() {
            return pk;
        }
    }

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this(type, null);
    }

    public DynamicObject(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), ((DynamicProperty) p).getDefaultValue(this));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (value instanceof Ref) {
                value = ((BasedataProp) type.getProperty(name)).resolve(this, ((Ref) value).getPk());
                values.put(name, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.containsKey(name.substring(0, dot))) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("property " + name + " not found on " + type.getName());
    }

    /** The stored value as it is, a reference not read: the pk of an unread reference, for writing it back. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty prop = (DynamicProperty) type.getProperty(name);
        if (prop == null) {
            if (values.containsKey(name)) {
                values.put(name, value);
                return;
            }
            throw new IllegalArgumentException("property " + name + " not found on " + type.getName());
        }
        Object old = values.get(name);
        if (old instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) old;
            if (value != coll) {
                coll.clear();
                if (value != null) {
                    for (Object row : (Collection<?>) value) {
                        coll.add((DynamicObject) row);
                    }
                }
            }
            return;
        }
        values.put(name, prop.convert(value));
        state.getChanged().add(name);
    }

    /** Puts a value under a name that the type does not hold (the columns of a query row). */
    public void put(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return BooleanProp.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return DecimalProp.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return DateProp.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
