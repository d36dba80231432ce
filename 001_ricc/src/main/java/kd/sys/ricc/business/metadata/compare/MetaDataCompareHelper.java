/*
 * Builds a RuntimeMetaInfo for each form number that resolves to a form metadata id, keeping input
 * order. Each one holds the id, number, model type, optional inherit path and the property names
 * of the form's entity.
 */
package kd.sys.ricc.business.metadata.compare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

/**
 * 元数据对比工具类
 */
public class MetaDataCompareHelper {

    private MetaDataCompareHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 按表单编码取运行时元数据信息，找不到的编码略过
     *
     * @param isCompareExt 是否带出继承的元数据
     */
    public static List<RuntimeMetaInfo> getRuntimeMetaInfoByNumbers(List<String> numbers, boolean isCompareExt) {
        // The capacity is sized for the case where every number resolves; unresolved numbers leave
        // the list shorter.
        List<RuntimeMetaInfo> infos = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
            if (id == null) {
                continue;
            }
            // The cast assumes that a Form category id always reads back as FormMetadata.
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            RuntimeMetaInfo info = new RuntimeMetaInfo();
            info.setId(id);
            info.setNumber(number);
            info.setModelType(formMetadata.getModelType());
            if (isCompareExt) {
                info.setInheritPath(formMetadata.getInheritPath());
            }
            List<String> fields = new ArrayList<>();
            // Field names come from the cached data entity type of the form's entity id, not from
            // the form metadata itself.
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(formMetadata.getEntityId()).getProperties()) {
                fields.add(property.getName());
            }
            info.setFields(fields);
            infos.add(info);
        }
        return infos;
    }
}
