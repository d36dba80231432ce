/*
 * Builds reference report rows for header-level multi-select base data fields. For each registered
 * bill or base data entity type, it picks the header properties that are multi-select base data on
 * the requested entity. It then loads the records whose selection contains any of the requested
 * ids and emits one row for each selected value found in objectMap. The referenced side is
 * labelled with the base type's number and name properties, and the referencing side with the keys
 * chosen per entity type.
 */
package kd.sys.ricc.business.dataref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 多选基础资料字段（表头）的引用，getAllRefKeys 不含这类字段
 */
public class MulBasedataRefQueryBusiness implements IDataRefQueryBusiness {

    @Override
    public Collection<Object[]> obtainDataRef(String baseDataType, String[] baseDataIds, Map<Object, DynamicObject> objectMap) {
        Collection<Object[]> rows = new ArrayList<>();
        // The cast requires baseDataType to name a base data entity, because its number and name
        // properties label the referenced columns of each row.
        BasedataEntityType baseType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseDataType);
        for (MainEntityType entityType : BaseDataCheckRefrenceBusiness.getEntityTypes()) {
            // Base data shows its number and name, a bill its number for both, anything else its id.
            String numberKey = entityType instanceof BasedataEntityType ? ((BasedataEntityType) entityType).getNumberProperty()
                : entityType instanceof BillEntityType ? ((BillEntityType) entityType).getBillNo() : "id";
            String nameKey = entityType instanceof BasedataEntityType ? ((BasedataEntityType) entityType).getNameProperty() : numberKey;
            // Only the main entity's own properties are scanned, so multi-select fields inside
            // entries are not covered here.
            for (IDataEntityProperty property : entityType.getProperties()) {
                if (!(property instanceof MulBasedataProp) || !baseDataType.equals(((MulBasedataProp) property).getBaseEntityId())) {
                    continue;
                }
                // The filter reaches into the multi-select's inner collection and matches records
                // where at least one selected row's fbasedataid is among baseDataIds.
                QFilter filter = new QFilter(property.getName() + ".fbasedataid", "in", baseDataIds);
                for (DynamicObject obj : BusinessDataServiceHelper.load(entityType.getName(), "id", filter.toArray())) {
                    for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                        // A matched record can also select values that were not requested; those
                        // are missing from objectMap and are skipped. For example, a record
                        // selecting A and B, with only A requested, yields one row.
                        DynamicObject referenced = objectMap.get(row.get("fbasedataid_id"));
                        if (referenced != null) {
                            rows.add(new Object[] {referenced.getPkValue(), referenced.getString(baseType.getNumberProperty()),
                                referenced.getString(baseType.getNameProperty()), entityType.getName(), obj.getPkValue(),
                                obj.getString(numberKey), obj.getString(nameKey)});
                        }
                    }
                }
            }
        }
        return rows;
    }
}
