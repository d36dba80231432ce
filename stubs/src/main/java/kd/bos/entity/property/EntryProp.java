// Stand-in for the host platform's class: an entry (the rows of an EntryType).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    /** The type of the entry's rows. */
    public DynamicObjectType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }
}
