// Stand-in of the host platform (not the platform): the base of every property, with its value rules and column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {

    protected String name;
    protected LocaleString displayName;
    protected String alias;
    protected int ordinal;
    protected DynamicObjectType parent;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The column of the property in its type's table, null when it has none. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value a new data entity holds. */
    public Object getDefaultValue(DynamicObject owner) {
        return null;
    }

    /** The value stored when the given one is set. */
    public Object convert(Object value) {
        return value;
    }

    /** The SQL type of the column, null when the property has no column of its own. */
    public String getDbType() {
        return null;
    }

    public Object toDb(Object value) {
        return value;
    }

    public Object fromDb(Object value) {
        return convert(value);
    }
}
