/*
 * Finds every field that references a given base data entity by walking the metadata of all forms
 * registered in bos_formmeta as bill or base data models. getEntityTypes turns the registered form
 * numbers into main entity types. getAllRefKeys scans every entity of each type, including header,
 * entries and sub-entries, for single-select base data properties that point at the entity, and
 * produces one reference key per matching field.
 */
package kd.sys.ricc.business.dataref;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料的引用：已注册的单据和基础资料表单（bos_formmeta）中引用它的字段
 */
public class BaseDataCheckRefrenceBusiness {

    private BaseDataCheckRefrenceBusiness() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 所有引用该基础资料的基础资料字段（表头、分录、子分录），每个字段一个引用：引用实体和字段列名
     */
    public static List<BaseDataRefenceKey> getAllRefKeys(BasedataEntityType baseType) {
        List<BaseDataRefenceKey> keys = new ArrayList<>();
        // Each registered form is scanned in full, so the cost grows with the number of registered
        // forms and their properties.
        for (MainEntityType entityType : getEntityTypes()) {
            for (EntityType type : entityType.getAllEntities().values()) {
                for (IDataEntityProperty property : type.getProperties()) {
                    if (property instanceof BasedataProp
                        && baseType.getName().equals(((BasedataProp) property).getBaseEntityId())) {
                        // The key holds the referencing main entity's name even when the field
                        // sits in an entry, plus the property alias used as the column name.
                        keys.add(new BaseDataRefenceKey(baseType.getName(), entityType.getName(), property.getAlias()));
                    }
                }
            }
        }
        return keys;
    }

    /**
     * 已注册的单据和基础资料表单的实体
     */
    static List<MainEntityType> getEntityTypes() {
        // The LinkedHashSet drops duplicate form numbers but keeps query order, so each entity
        // type is resolved once and the results come out in query order.
        Set<String> numbers = new LinkedHashSet<>();
        QFilter models = new QFilter("modeltype", "in", new String[] {"BillFormModel", "BaseFormModel"});
        for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "number", models.toArray())) {
            numbers.add(form.getString("number"));
        }
        List<MainEntityType> types = new ArrayList<>();
        for (String number : numbers) {
            types.add(EntityMetadataCache.getDataEntityType(number));
        }
        return types;
    }
}
