// Stand-in for the host platform's class: a multi-select reference; each row holds fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {
    private String baseEntityId;
    private boolean mustInput;
    private String mustInputCondition;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The number property of the referenced entity, as for BasedataProp. */
    public String getNumberProp() {
        return BasedataProp.numberPropOf(baseEntityId);
    }

    /** The property of the referenced entity that the field shows. */
    public String getDisplayProp() {
        return "name";
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getMustInputCondition() {
        return mustInputCondition;
    }

    @Override
    public boolean isImportable() {
        return true;
    }

    @Override
    public DynamicObjectCollection newCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
    }
}
