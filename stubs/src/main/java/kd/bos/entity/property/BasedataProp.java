// Stand-in for the host platform's class: a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The number property of the referenced entity (a bill's number field; "number" for other entities). */
    public String getNumberProp() {
        return numberPropOf(baseEntityId);
    }

    public static String numberPropOf(String entityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        if (type instanceof BillEntityType) {
            return ((BillEntityType) type).getBillNo();
        }
        return type instanceof BasedataEntityType ? ((BasedataEntityType) type).getNumberProperty() : "number";
    }

    /** A stored id becomes the referenced record, or null when there is none. */
    public Object resolve(Object raw) {
        return raw == null || raw instanceof DynamicObject ? raw : Store.loadSingle(raw, baseEntityId);
    }
}
