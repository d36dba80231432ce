// Stand-in for the host platform's class: the design-time metadata of an entity.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items;

    public EntityMetadata(String id, String modelType, List<EntityItem<?>> items) {
        super(id, modelType);
        this.items = items;
    }

    /** All fields and entries, flat: each entry comes before its own fields and sub-entries. */
    public List<EntityItem<?>> getItems() {
        return items;
    }
}
