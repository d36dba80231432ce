/*
 * Serves a remote caller with the data it needs to compare against this data center, through a
 * single POST endpoint. getTargetData first switches the request language, then dispatches on
 * bizType to one of four handlers: single-record loading, metadata lookup, batch record loading,
 * or preview through a data packet plugin. Each handler reads its own keys from the request map,
 * validates them, and returns either a success result or a fail result with an error code. The biz
 * and batch paths check page permission before loading any data. The class holds no mutable state,
 * only static constants and a logger.
 */
package kd.sys.ricc.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.metadata.compare.MetaDataCompareHelper;
import kd.sys.ricc.business.metadata.compare.RuntimeMetaInfo;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;

@ApiController(value = "ricc", desc = "riccWeb")
@ApiMapping("openApi/dataCompare")
public class RiccDataCompareApi {
    private static final Log logger = LogFactory.getLog(RiccDataCompareApi.class);

    /**
     * An idtype equal to this value makes bizDataCompare filter on the id field as a long,
     * ignoring uniquekeytype.
     */
    private static final String ID_TYPE_LONG = "0";

    private static final String ID_TYPE_STRING = "1";

    @ApiPostMapping(value = "/getTargetData", desc = "获取目标数据中心的数据")
    public CustomApiResult<Object> getTargetData(@ApiRequestBody(value = "需要的参数") Map<String, Object> params) {
        logger.info("目标数据中心接口调用成功，数据处理中...");
        // 切换语言环境
        if (params.get("lang") != null) {
            // The lang value must be a String; any other type throws ClassCastException before any
            // dispatch happens.
            String locale = (String) params.get("lang");
            RequestContext.getOrCreate().setLang(Lang.from(locale));
        }

        // 获取数据中心的类型参数
        String type = (String) params.get("bizType");
        if ("biz".equals(type)) {
            return bizDataCompare(params);
        }

        if ("meta".equals(type)) {
            return metaDataCompare(params);
        }

        if ("batchdatacompare".equals(type)) {
            return batchDataCompareGetData(params);
        }

        if ("preview".equals(type)) {
            return bizDataPreView(params);
        }

        // This is reached for any bizType not matched above, including a missing one, which is
        // formatted as "null" in the message.
        String errorMsg = String.format(ResManager.loadKDString("参数类型异常，找不到类型为【%s】数据对比实现方法。", "RiccDataCompareApi_0", "sys-ricc-platform"), type);
        logger.info("kd.sys.ricc.api.RiccDataCompareApi.getTargetData:" + errorMsg);
        return CustomApiResult.fail("500", errorMsg);
    }

    /**
     * 业务数据预览
     *
     * @param params 参数
     * @return CustomApiResult<Object>
     */
    private CustomApiResult<Object> bizDataPreView(Map<String, Object> params) {
        String preViewPlugin = (String) params.get("preViewPlugin");
        // 只实例化数据包插件（ISubDataPacket 的实现类）
        if (!isSubDataPacket(preViewPlugin)) {
            String errorMsg = String.format(ResManager.loadKDString("参数异常，%s不是数据包插件。", "RiccDataCompareApi_8", "sys-ricc-platform"), preViewPlugin);
            return CustomApiResult.fail("ParamError", errorMsg);
        }
        // The assignability check above guarantees that this cast succeeds; the instance is looked
        // up by the class name given in the request.
        ISubDataPacket service = (ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(preViewPlugin);
        Map<String, Object> data = service.provideData(params);
        // Date values in the plugin's map are written with millisecond precision so both sides
        // format them the same way.
        String result = JSON.toJSONStringWithDateFormat(data, "yyyy-MM-dd HH:mm:ss.SSS");
        return CustomApiResult.success(result);
    }

    private static boolean isSubDataPacket(String className) {
        try {
            // Passing false for initialize loads the class without running its static initializers
            // just to test its type; an unknown class name yields false instead of an exception.
            return ISubDataPacket.class.isAssignableFrom(Class.forName(className, false, RiccDataCompareApi.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 基础资料和单据都使用这个方法来获取数据
     * 请求参数：bizType、idtype、uniquekeytype、uniquekeyvalue、billNumber
     * 返回序列化后的目标数据
     *
     * @param params 参数
     * @return CustomApiResult<Object>
     */
    private CustomApiResult<Object> bizDataCompare(Map<String, Object> params) {
        String idType = (String) params.get("idtype");

        // uniquekeytype is required even when idtype selects the id path; calling toString on an
        // absent key throws NullPointerException.
        String nameKey = params.get("uniquekeytype").toString();
        String nameValue = (String) params.get("uniquekeyvalue");

        // 校验参数名和参数值
        if (StringUtils.isEmpty(nameKey) || nameKey.length() > 25) {
            logger.error("参数异常，参数名" + nameKey + "为空或长度超过限制。");
            String errorMsg = ResManager.loadKDString("参数异常，参数名为空或长度超过限制。", "RiccDataCompareApi_6", "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }
        if (StringUtils.isEmpty(nameValue) || nameValue.length() > 1000) {
            logger.error("参数异常，参数值" + nameValue + "为空或者长度超过限制错误。");
            String errorMsg = ResManager.loadKDString("数异常，参数值，为空或者长度超过限制错误。", "RiccDataCompareApi_7", "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }

        // 构造过滤条件
        QFilter qFilter;
        // Example: idtype "0" with value "12345" filters id = 12345L, and a non-numeric value
        // throws NumberFormatException; any other idtype with key "number" and value "A01" filters
        // number = "A01".
        if (ID_TYPE_LONG.equals(idType)) {
            qFilter = new QFilter("id", "=", Long.valueOf(nameValue));
        } else {
            qFilter = new QFilter(nameKey, "=", nameValue);
        }

        // 加载目标数据
        String entityNumber = params.get("billNumber").toString();
        // 校验用户是否有当前实体的 查询权限，同批量对比
        if (!PermissionUtil.checkPagePermission(entityNumber, "47150e89000000ac")) {
            String errorMsg = ResManager.loadKDString("执行对比失败，目标数据中心用户没有当前配置项的查询权限，无法执行对比。", "RiccDataCompareApi_5", "sys-ricc-platform");
            return CustomApiResult.fail("NoQueryPerm", errorMsg);
        }
        // The record comes back as null when nothing matches, and the method still returns
        // success, but with null data.
        DynamicObject targetData = BusinessDataServiceHelper.loadSingle(entityNumber, qFilter.toArray());

        // 将业务数据序列化为流数据
        String result = null;
        if (targetData != null) {
            DynamicObjectType dtType = EntityMetadataCache.getDataEntityType(entityNumber);
            // The record is wrapped in a one-element array because the serializer takes an array
            // together with the entity type.
            result = DynamicObjectSerializeUtil.serialize(new Object[]{targetData}, dtType);
        } else {
            logger.info(String.format("目标数据中心中的实体类型:%1$s中找不到%2$s为%3$s的数据，请检查后重新填写",
                    entityNumber, nameKey, nameValue));
        }
        return CustomApiResult.success(result);
    }

    /**
     * 获取目标的元数据，两边比较元数据有没有不同
     * 请求参数：bizType、number（元数据编码列表）、iscompareext
     *
     * @param params 参数
     * @return CustomApiResult<Object>
     */
    private CustomApiResult<Object> metaDataCompare(Map<String, Object> params) {
        if (params.get("number") == null
                || params.get("iscompareext") == null) {
            // Missing input is treated as an empty request, not an error, so the caller gets a
            // success result with an empty list.
            return CustomApiResult.success(new ArrayList<>());
        }

        List<String> numbers = (List<String>) params.get("number");
        // Unboxing requires the value to be a Boolean; a string such as "true" throws
        // ClassCastException.
        boolean isCompareExt = (Boolean) params.get("iscompareext");


        List<RuntimeMetaInfo> runtimeMetaInfos = MetaDataCompareHelper.getRuntimeMetaInfoByNumbers(numbers, isCompareExt);
        return CustomApiResult.success(runtimeMetaInfos);

    }

    /**
     * 批量对比时获取目标数据
     * 请求参数：bizType、qFilter、entitynumber、compareDataKeys、keyFieldsSet
     *
     * @param params 参数
     * @return CustomApiResult<Object>
     */
    private CustomApiResult<Object> batchDataCompareGetData(Map<String, Object> params) {

        // 构造过滤条件
        String qFilter = (String) params.get("qFilter");
        QFilter[] tarFilter = null;
        if (!StringUtils.isBlank(qFilter)) {
            // A blank or missing qFilter leaves tarFilter null, so a batch request without a
            // filter is rejected next and cannot load every record of the entity.
            tarFilter = new QFilter[]{QFilter.fromSerializedString(qFilter)};
        }

        if (tarFilter == null) {
            logger.error("参数异常，过滤条件为空。" + qFilter);
            String errorMsg = ResManager.loadKDString("参数异常，过滤条件为空。", "RiccDataCompareApi_3", "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }

        String entityNumber = (String) params.get("entitynumber");
        JSONArray compareDataKeys = (JSONArray) params.get("compareDataKeys");
        JSONArray keyFieldsSet = (JSONArray) params.get("keyFieldsSet");

        // 获取实体的元数据
        DynamicObject runtimeMetaInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", new QFilter[]{new QFilter("number", "=", entityNumber)});
        // The entity number must exist as form metadata; this is checked before the permission
        // check, so an unknown entity reports FormNotFound.
        if (runtimeMetaInfo == null) {
            String errorMsg = String.format(ResManager.loadKDString("找不到编码为%s的元数据。", "RiccDataCompareApi_2", "sys-ricc-platform"), entityNumber);
            logger.info("kd.sys.ricc.api.RiccDataCompareApi.batchDataCompare" + errorMsg);
            return CustomApiResult.fail("FormNotFound", errorMsg);
        }

        // 校验用户是否有当前配置项的 查询权限
        boolean hasQueryPer = PermissionUtil.checkPagePermission(entityNumber, "47150e89000000ac");
        if (!hasQueryPer) {
            String errorMsg = String.format(ResManager.loadKDString("执行对比失败，目标数据中心用户没有当前配置项的查询权限，无法执行对比。", "RiccDataCompareApi_5", "sys-ricc-platform"), entityNumber);
            logger.info("kd.sys.ricc.api.RiccDataCompareApi.batchDataCompare" + errorMsg);
            return CustomApiResult.fail("NoQueryPerm", errorMsg);
        }

        String result = null;
        // 获取目标数据
        Map<Object, DynamicObject> targetDataMap = BusinessDataServiceHelper.loadFromCache(entityNumber, tarFilter);
        // When no records match, result stays null and the call still succeeds with null data.
        if (!targetDataMap.isEmpty()) {
            Collection<DynamicObject> tarValues = targetDataMap.values();
            MainEntityType dtType = EntityMetadataCache.getDataEntityType(entityNumber);

            // 获取对比实体上的必要的数据
            Map<String, List<Map<String, Object>>> fieldKeyValueMap = getNecessaryData(keyFieldsSet, tarValues, dtType, compareDataKeys);
            result = JSON.toJSONStringWithDateFormat(fieldKeyValueMap, "yyyy-MM-dd HH:mm:ss.SSS");
        }
        return CustomApiResult.success(result);
    }

    /**
     * 获取对比实体上的必要的数据
     *
     * @param targetData targetData
     * @param entityType entityType
     */
    private Map<String, List<Map<String, Object>>> getNecessaryData(JSONArray keyFieldsSet, Collection<DynamicObject> targetData, MainEntityType entityType,
                                                                    JSONArray compareDataKeys) {
        // 目标备用，对比使用
        Map<String, List<Map<String, Object>>> keyFieldsValueToMap = new HashMap<>(4);

        // Each record gets a composite key built from the key fields, and only records whose key
        // the caller listed in compareDataKeys are converted and returned.
        for (DynamicObject tarDataDyo : targetData) {
            StringBuilder tarKey = new StringBuilder();
            for (Object key : keyFieldsSet) {
                String keyStr = (String) key;
                IDataEntityProperty property = entityType.getProperties().get(keyStr);
                // 获取基础资料的key，基础资料取的是number；多语取zh_CN中的值
                if (property instanceof BasedataProp) {
                    DynamicObject keyData = tarDataDyo.getDynamicObject(keyStr);
                    tarKey.append(keyData == null ? null : keyData.get("number")).append("$$$");
                } else if (property instanceof MuliLangTextProp) {
                    tarKey.append(((Map<String, Object>) tarDataDyo.get(keyStr)).get("zh_CN")).append("$$$");
                } else {
                    tarKey.append(tarDataDyo.getString(keyStr)).append("$$$");
                }
            }
            // This strips the trailing separator, so keys number and name with values A01 and Foo
            // give "A01$$$Foo". keyFieldsSet must not be empty, because on an empty builder the
            // start index would be negative and delete would throw.
            tarKey.delete(tarKey.length() - 3, tarKey.length());

            Map<String, Object> requiresPropMap = DataCompareHelper.getCompareRequiresPropMap(entityType.getProperties());
            // The match is exact string equality against the caller's keys, so key fields must be
            // sent in the same order the caller used to build them.
            if (compareDataKeys.contains(tarKey.toString())) {
                Map<String, Object> result = DynamicObjectUtil.object2Map(tarDataDyo, requiresPropMap);
                getKeyFieldsValueToMap(tarKey.toString(), result, keyFieldsValueToMap);
            }
        }

        return keyFieldsValueToMap;

    }


    /**
     * Groups converted records by composite key, so several target records sharing one key end up
     * together in a single list rather than overwriting each other.
     */
    private void getKeyFieldsValueToMap(String key, Map<String, Object> results, Map<String, List<Map<String, Object>>> fieldKeyValueMap) {
        List<Map<String, Object>> dyoList = fieldKeyValueMap.get(key);
        if (dyoList != null) {
            dyoList.add(results);
        } else {
            List<Map<String, Object>> compareDataList = new ArrayList<>(2);
            compareDataList.add(results);
            fieldKeyValueMap.put(key, compareDataList);
        }
    }
}
