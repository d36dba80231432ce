// Stand-in for the host platform's class: an entry (or sub-entry) of an entity's design-time metadata.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntryType;

public class EntryEntity extends EntityItem<EntryType> {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private String tableName;

    /** The entry's own fields and its sub-entries. */
    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The table the rows are saved in; blank when they are not saved. */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
