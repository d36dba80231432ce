// Stand-in for the host platform's class: a reference whose entity is named by another field of the same
// record (the type field).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    /** A stored id becomes the record of the entity the owner's type field names, or null. */
    public Object resolve(Object raw, DynamicObject owner) {
        String entity = owner.getString(typePropName);
        return raw == null || raw instanceof DynamicObject || entity == null ? raw : Store.loadSingle(raw, entity);
    }
}
