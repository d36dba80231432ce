package kd.sys.ricc.business.dataref;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 特殊类型的数据引用查询
 */
public interface IDataRefQueryBusiness {

    /**
     * 查询引用了这些基础资料的数据
     *
     * @param baseDataType 基础资料实体编码
     * @param baseDataIds 被引用数据的 id
     * @param objectMap 被引用数据，按主键
     * @return 报表行：被引用 id、编码、名称，引用实体，引用数据 id、编码、名称
     */
    Collection<Object[]> obtainDataRef(String baseDataType, String[] baseDataIds, Map<Object, DynamicObject> objectMap);
}
