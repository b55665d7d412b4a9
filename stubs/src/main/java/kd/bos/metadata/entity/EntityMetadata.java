// Stand-in of the host platform (not the platform): the metadata of an entity: its items in metadata order, the
// header's fields and entries, then each entry's fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class EntityMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(MainEntityType type) {
        type.getProperties().forEach(p -> items.add(new EntityItem<>(p.getName())));
        for (EntryType entry : type.getEntries().values()) {
            for (IDataEntityProperty property : entry.getProperties()) {
                items.add(new EntityItem<>(property.getName()));
            }
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
