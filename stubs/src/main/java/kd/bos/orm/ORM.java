// Stand-in for the host platform's class: creates records of an entity, or of an entry ("entity.entry").
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        String[] parts = entityName.split("\\.");
        MainEntityType main = EntityMetadataCache.getDataEntityType(parts[0]);
        return new DynamicObject(parts.length == 1 ? main : main.getAllEntities().get(parts[parts.length - 1]));
    }
}
