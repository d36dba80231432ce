/*
 * Answers a data-compare query from another environment by returning the records of one entity
 * that match a serialized filter, reduced to the fields that comparison needs. It checks its
 * inputs in a fixed order: parameters, entity metadata, query permission, then filter parsing.
 * Each failure returns a coded CustomApiResult.fail. On success it loads the matching records from
 * cache, converts each to a map and returns them as a single JSON string.
 */
package kd.sys.ricc.api.service;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.api.IRiccObtainDataService;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 本环境查询指定数据中心目标数据
 */
public class CompareGetDataApiServiceImpl implements IRiccObtainDataService {

    /**
     * 获取过滤过的数据
     */
    @Override
    public CustomApiResult<Object> obtainData(Map<String, Object> params) {
        // The language is set first so that every ResManager.loadKDString message below comes back
        // in the caller's language.
        RequestContext.getOrCreate().setLang(Lang.from((String)params.get("lang")));
        String filter = (String) params.get("filter");
        String itemEntityNumber = (String) params.get("itemEntityNumber");

        // Both parameters must be non-blank; the same ParamError code and message are reused when
        // the filter later fails to parse.
        if (StringUtils.isBlank(filter) || StringUtils.isBlank(itemEntityNumber)) {
            String errorMsg = ResManager.loadKDString("数据对比查询目标环境失败，参数错误，请检查。", "CompareGetDataApiServiceImpl_0", "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }

        // The entity must exist in bos_formmeta by number, and this is checked before permissions
        // so an unknown entity reports FormNotFound rather than NoQueryPerm.
        DynamicObject runtimeMetaInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", new QFilter[]{new QFilter("number", "=", itemEntityNumber)});
        if (runtimeMetaInfo == null) {
            String errorMsg = String.format(ResManager.loadKDString("数据对比查询目标环境失败，找不到编码为%s的元数据。", "CompareGetDataApiServiceImpl_1", "sys-ricc-platform"), itemEntityNumber);
            return CustomApiResult.fail("FormNotFound", errorMsg);
        }

        // The page permission is checked for the current user of this environment against the
        // given entity, using the permission item value exactly as passed.
        boolean hasQueryPer = PermissionUtil.checkPagePermission(itemEntityNumber, "47150e89000000ac");
        if (!hasQueryPer) {
            String errorMsg = String.format(ResManager.loadKDString("数据对比查询目标环境失败，目标数据中心用户没有%s的查询权限，无法执行对比。", "CompareGetDataApiServiceImpl_2", "sys-ricc-platform"), itemEntityNumber);
            return CustomApiResult.fail("NoQueryPerm", errorMsg);
        }

        QFilter qFilter = null;
        try {
            // The filter arrives as a serialized QFilter string, and any exception while
            // deserializing it is reported as ParamError instead of propagating.
            qFilter = QFilter.fromSerializedString(filter);
        } catch (Exception e) {
            String errorMsg = ResManager.loadKDString("数据对比查询目标环境失败，参数错误，请检查。", "CompareGetDataApiServiceImpl_0", "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }
        // Loaded records come back keyed by primary key, and only the values are used below.
        Map<Object, DynamicObject> targetDataMap = BusinessDataServiceHelper.loadFromCache(itemEntityNumber, qFilter.toArray());

        //获取对比所需字段并使用map存储
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(itemEntityNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();
        // The entity's properties are reduced to the set that comparison requires, so each record
        // map carries only those fields.
        Map<String, Object> compareRequiresPropMap = DataCompareHelper.getCompareRequiresPropMap(properties);
        //将动态对象map转成map
        List<Map<String, Object>> data = targetDataMap.values().stream().map(dyo -> DynamicObjectUtil.object2Map(dyo,compareRequiresPropMap))
                .collect(Collectors.toList());
        // Dates are written with millisecond precision, for example 2024-01-02 03:04:05.678. The
        // payload is JSON text, and it is "[]" when no record matches.
        String result = JSON.toJSONStringWithDateFormat(data, "yyyy-MM-dd HH:mm:ss.SSS");
        return CustomApiResult.success(result);
    }
}
