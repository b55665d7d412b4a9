// Stand-in of the host platform (not the platform): an item of an entity's metadata (a field or an entry).
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
