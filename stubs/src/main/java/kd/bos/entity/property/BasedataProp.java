// Stand-in for the host platform's class: a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** A stored id becomes the referenced record, or null when there is none. */
    public Object resolve(Object raw) {
        return raw == null || raw instanceof DynamicObject ? raw : Store.loadSingle(raw, baseEntityId);
    }
}
