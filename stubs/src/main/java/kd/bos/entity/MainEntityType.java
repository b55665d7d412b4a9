// Stand-in of the host platform (not the platform): the type of an entity's records, its form and its list, read
// from metadata/<number>.json.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private boolean textPk;
    private boolean virtual;
    private String mainOrg;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final List<String> listColumns = new ArrayList<>();
    private final List<String> doNothingOperations = new ArrayList<>();
    private final Map<String, String> statusOnlyOperations = new LinkedHashMap<>();
    private final Map<String, EntryType> entries = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Finds a field by its key: a header field, an entry field, or a dotted path through an entry or a reference. */
    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty prop = getProperty(key);
        if (prop != null) {
            return prop;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = findProperty(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof EntryProp) {
                return ((EntryProp) head).getItemType().getProperty(rest);
            }
            if (head instanceof BasedataProp && ((BasedataProp) head).getBaseEntityId() != null) {
                return EntityMetadataCache.getDataEntityType(((BasedataProp) head).getBaseEntityId()).findProperty(rest);
            }
            return null;
        }
        for (EntryType entry : entries.values()) {
            prop = entry.getProperty(key);
            if (prop != null && !"id".equals(key) && !"seq".equals(key)) {
                return prop;
            }
        }
        return null;
    }

    /** The entry that holds the field, null for a header field. */
    public EntryType findEntryOf(String key) {
        if (getProperty(key) != null) {
            return null;
        }
        for (EntryType entry : entries.values()) {
            if (entry.getProperty(key) != null) {
                return entry;
            }
        }
        return null;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public boolean isTextPk() {
        return textPk;
    }

    public void setTextPk(boolean textPk) {
        this.textPk = textPk;
    }

    /** A virtual entity has no table: its records are the loaded metadata (the entity objects). */
    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public List<String> getListColumns() {
        return listColumns;
    }

    /** The operations of the form that do nothing of the platform's part. */
    public List<String> getDoNothingOperations() {
        return doNothingOperations;
    }

    /** The operations of the form that store only the bill status, the one given. */
    public Map<String, String> getStatusOnlyOperations() {
        return statusOnlyOperations;
    }

    public Map<String, EntryType> getEntries() {
        return entries;
    }
}
