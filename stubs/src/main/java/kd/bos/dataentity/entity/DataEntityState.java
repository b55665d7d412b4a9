// Stand-in of the host platform (not the platform): the change flags of a data entity, and what of it is stored: a
// stored record is saved by writing the fields set since it was read and the entry rows added, changed or removed.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataEntityState {

    private final Set<Integer> bizChanged = new HashSet<>();
    private final Set<String> changed = new HashSet<>();
    private final Map<String, Set<Object>> storedRows = new HashMap<>();
    private boolean stored;

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public boolean isStored() {
        return stored;
    }

    /** The entity is as the database holds it now: nothing changed. */
    public void setStored() {
        stored = true;
        changed.clear();
    }

    public Set<String> getChanged() {
        return changed;
    }

    /** The ids of an entry's rows as the database holds them. */
    public Set<Object> getStoredRows(String entry) {
        return storedRows.computeIfAbsent(entry, k -> new HashSet<>());
    }
}
