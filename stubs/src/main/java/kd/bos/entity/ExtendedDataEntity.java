// Stand-in for the host platform's class: a record being checked by an operation's validators.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** The bill number, or the number of base data. */
    public Object getBillNo() {
        return dataEntity.containsProperty("billno") ? dataEntity.get("billno")
            : dataEntity.containsProperty("number") ? dataEntity.get("number") : null;
    }
}
