/*
 * Compares two lists of record maps for one entity, the current data set against a target data
 * set, and builds a per-record report of field differences. generalCompareDataImpl checks its
 * parameters and groups both lists by a composite key built from the chosen key fields.
 * executeCompare then pairs each current record with the target record under the same key. For
 * each pair, mapValCompare, fieldCompare and handleEntryEntity walk nested maps and entry lists
 * together, with compareStrategy deciding which fields count as ignored. Every leaf adds a detail
 * row, and the record's overall result is folded into one shared row map. Separate helpers build
 * the query filter for the rows a plan selects, check whether a plan's latest report is still
 * running, and build an empty field template from entity metadata.
 */
package kd.sys.ricc.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.enums.CompareDataResultEnum;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.enums.DataSelectWayEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.setter.D;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 对比工具类,存放对比过程中需要使用的辅助方法
 *
 */
public class DataCompareHelper {
    /**
     * Logger for this helper.
     */
    private static final Log logger = LogFactory.getLog(DataCompareHelper.class);

    /**
     * Instantiation always throws, so the class is used only through its static methods.
     */
    private DataCompareHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Turns a plan's selection into a QFilter. In filter mode, dataStore holds a serialized
     * CRCondition, which FilterBuilder compiles against the entity metadata. In the other mode,
     * dataStore holds a JSON object whose keys are the selected primary keys. Either way, a
     * QFilter is always returned and never null.
     */
    public static QFilter getEntryRowFilters(String entityNumber, String selectWay, String dataStore) {
        QFilter filter;
        if (DataSelectWayEnum.FILTER_SELECT_WAY.getVal().equals(selectWay)) {
            //如果选中全部数据则返回筛选条件
            if (StringUtils.isEmpty(dataStore)) {
                // With no stored condition in filter mode, a fixed filter on the constant field
                // "1" is returned instead of building one from a condition.
                filter = new QFilter("1", "is not null", -1);
            } else {
                CRCondition crCondition = SerializationUtils.fromJsonString(dataStore, CRCondition.class);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), crCondition.getFilterCondition());
                fb.buildFilter();
                filter = fb.getQFilter();
            }
        } else {
            //为指定数据方式,构建filter
            if (StringUtils.isEmpty(dataStore)) {
                // With no stored selection in manual mode, the result is an id filter over an
                // empty array rather than null.
                filter = new QFilter("id", "in", new Object[0]);
            } else {
                List<Object> ids = getManualSelectedPks(dataStore, entityNumber);
                filter = new QFilter("id", "in", ids);
            }
        }
        return filter;
    }

    /**
     * @Description: 判断对比计划最近一次对比报告是否不在对比中
     * @Param: [dataComparePlanId]
     * @return: boolean true代表不存在对比中的计划
     */
    public static boolean existCompareTask(Object dataComparePlanId) {

        // Loads only the newest report of the plan, ordered by createtime descending with a limit
        // of 1. The method returns false only when that report's comparestatus equals BEGINNING;
        // with no report at all it returns true.
        QFilter numberFilter = new QFilter("datacompareplan.id", "=", dataComparePlanId);
        DynamicObject[] rptDyo = BusinessDataServiceHelper.load("ricc_datacompare_rpt", "comparestatus", numberFilter.toArray(), "createtime desc", 1);

        // 判断当前计划最近一次对比是否处于开始状态
        if (rptDyo != null && rptDyo.length > 0) {
            String compareStatus = rptDyo[0].getString("comparestatus");
            return !compareStatus.equals(CompareStatusEnum.BEGINNING.getVal());
        }
        return true;
    }

    /**
     * @Description: 解析手动选择的单据id，以数组形式返回
     * @Param: json数据
     * @return: 数组形式的id
     */
    private static List<Object> getManualSelectedPks(String dataStore, String entityNumber) {
        //如果存储的数据为空,则返回一个空的id集合
        if (StringUtils.isEmpty(dataStore)) {
            // An empty stored string yields an empty id list, so the caller's "in" filter gets no
            // ids.
            return new ArrayList<>();
        }
        //通过fastjson的方法进行初次解析,使json数据转化为对象
        JSONObject selectDatas = JSON.parseObject(dataStore);
        //如果数据为空,返回一个空的id集合
        if (selectDatas.isEmpty()) {
            return new ArrayList<>();
        }
        // The type of the entity's primary key decides how the JSON keys become ids. A long key
        // means each key is parsed with Long.parseLong, so a non-numeric key throws
        // NumberFormatException. A varchar key keeps the keys as strings. Any other key type
        // raises RiccBizException naming the entity.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        if (primaryKey instanceof LongProp) {
            return selectDatas.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        } else if (primaryKey instanceof VarcharProp) {
            return new ArrayList<>(selectDatas.keySet());
        } else {
            String msgTpl = ResManager.loadKDString("配置项%s的主键数据类型不符合苍穹的规范，请修改主键的数据类型为long或者varchar",
                    "DataCompareHelper_0", "sys-ricc-platform");
            throw new RiccBizException(String.format(msgTpl, entityNumber));
        }

    }

    /**
     * @Description: 获取数据体返回所需结构
     * @Param: [properties]
     * @return: java.util.Map
     */
    public static Map<String, Object> getCompareRequiresPropMap(DataEntityPropertyCollection properties) {
        // Builds a template of the fields a comparison needs, keyed by property name, with empty
        // strings as values. A basedata field becomes a nested map of its number property, "name"
        // and "id". A multi-select basedata field gets its number property and "name" but no "id".
        // An entry becomes the recursive template of its item properties. Locale and attachment
        // properties are left out entirely.
        Map<String, Object> propertyMap = new HashMap<>(4);
        for (IDataEntityProperty property : properties) {
            String propertyKey = property.getName();
            if (property instanceof FlexProp) {
                propertyMap.put(propertyKey, StringUtils.EMPTY);
            } else if (property instanceof DynamicLocaleProperty
                    || property instanceof AttachmentProp) {
                // 处理过程中忽略多语字段
                // 处理过程中忽略附件id列表字段
            } else if (property instanceof BasedataProp) {
                //迭代当前数据实体类型的BasedataProp（基础资料属性）类型的属性
                Map<String, Object> baseDataMap = new HashMap<>(4);
                //获取基础资料属性中的非id字段
                String numberProp = ((BasedataProp) property).getNumberProp();
                baseDataMap.put(numberProp, StringUtils.EMPTY);
                baseDataMap.put("name", StringUtils.EMPTY);
                baseDataMap.put("id", StringUtils.EMPTY);
                propertyMap.put(propertyKey, baseDataMap);
            } else if (property instanceof MulBasedataProp) {
                //MulBasedataPropl在苍穹中表示多选基础资料属性
                Map<String, Object> mulBaseDataMap = new HashMap<>(4);
                //分别获取其中的number和name字段
                String numberProp = ((MulBasedataProp) property).getNumberProp();
                mulBaseDataMap.put(numberProp, StringUtils.EMPTY);
                mulBaseDataMap.put("name", StringUtils.EMPTY);
                propertyMap.put(propertyKey, mulBaseDataMap);
            } else if (property instanceof EntryProp) {
                //如果是单据体实体
                DataEntityPropertyCollection entryProperties = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                Map<String, Object> entryMap = getCompareRequiresPropMap(entryProperties);
                propertyMap.put(propertyKey, entryMap);
            } else {
                propertyMap.put(propertyKey, StringUtils.EMPTY);
            }
        }
        return propertyMap;
    }

    /**
     * @Description: 将现有数据集合与目标数据集合进行对比
     */
    public static Map<String, Object> generalCompareDataImpl(Map<String, Object> params) {
        // Parameter keys read here are entityNumber, keyFields, sourceData, tarData and isIgnore.
        // sourceData must be non-empty, while tarData only has to be non-null. When a check fails,
        // the method returns CommonUtil.fail with a localized message instead of throwing.
        String entityNumber = (String) params.get("entityNumber");
        // keyFields is trimmed, its first comma is removed, and the rest is split on commas into a
        // set. For example, ",number,name" becomes {number, name}.
        String keyFields = (String) params.get("keyFields");
        List<Map<String, Object>> sourceDataList = (List<Map<String, Object>>) params.get("sourceData");
        List<Map<String, Object>> tarDataList = (List<Map<String, Object>>) params.get("tarData");
        Map<String, Boolean> ignoreInfoMap = (Map<String, Boolean>) params.get("isIgnore");

        // 参数校验
        boolean checkParam = StringUtils.isBlank(entityNumber) || StringUtils.isBlank(keyFields)
                || sourceDataList == null || sourceDataList.isEmpty() || tarDataList == null
                || ignoreInfoMap == null;
        if (checkParam) {
            return CommonUtil.fail(ResManager.loadKDString("调用对比接口参数异常，请检查。",
                    "DataCompareHelper_1", "sys-ricc-platform"));
        }

        //建立keyFieldsSet
        Set<String> keyFieldsSet = Arrays.stream(keyFields.trim().replaceFirst(",", "").split(",")).collect(Collectors.toSet());

        //转换当前环境数据Map<key, List>
        Map<String, List<Map<String, Object>>> currentCompareDataMap = getKeyFieldsValueToMap(sourceDataList, keyFieldsSet, entityNumber);

        //转换目标环境数据Map<key, List>
        Map<String, List<Map<String, Object>>> tarCompareDataMap = getKeyFieldsValueToMap(tarDataList, keyFieldsSet, entityNumber);

        //执行对比计算
        return executeCompare(currentCompareDataMap, entityNumber, tarCompareDataMap, ignoreInfoMap);
    }

    /**
     * @Description: 将比较数据按关键字段的值分类
     */
    private static Map<String, List<Map<String, Object>>> getKeyFieldsValueToMap(List<Map<String,
            Object>> compareData, Set<String> keyFieldsSet, String entityNumber) {
        // Groups records by their composite key value. Records that share a key land in one list,
        // which lets executeCompare detect ambiguous matches on the target side.
        Map<String, List<Map<String, Object>>> fieldKeyValueMap = new HashMap<>(4);
        // 分类
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (Map<String, Object> compareDataObject : compareData) {
            StringBuilder tarKey = new StringBuilder();
            // The same keyFieldsSet instance is used for both sides, so the field order, and
            // therefore the key string, is the same for current and target records.
            for (String key : keyFieldsSet) {
                IDataEntityProperty property = entityType.getProperties().get(key);
                // For a basedata key field, the flat "<field>_id" value is used rather than the
                // nested map. A missing value is appended as the text "null".
                if (property instanceof BasedataProp) {
                    tarKey.append(compareDataObject.get(key + "_id")).append("$$$");
                } else {
                    tarKey.append(compareDataObject.get(key)).append("$$$");
                }
            }
            // Drops the trailing "$$$" separator. For example, number A01 and org_id 100 give
            // "A01$$$100", in set iteration order. The set always has at least one element, so the
            // separator is always there to remove.
            tarKey.delete(tarKey.length() - 3, tarKey.length());
            // The first record for a key creates its list, and later records with the same key are
            // appended to it.
            List<Map<String, Object>> dyoList = fieldKeyValueMap.get(tarKey.toString());
            if (dyoList != null) {
                dyoList.add(compareDataObject);
            } else {
                List<Map<String, Object>> compareDataList = new ArrayList<>(2);
                compareDataList.add(compareDataObject);
                fieldKeyValueMap.put(tarKey.toString(), compareDataList);
            }
        }
        return fieldKeyValueMap;
    }

    /**
     * @Description: 当前环境数据与目标环境数据一一对比
     * @Param: [curDataMap 以key分类的当前环境数据,
     * tarDataMap 以key分类的目标环境数据,
     * ignoreInfoMap 忽略选项集合]
     */
    private static Map<String, Object> executeCompare(Map<String, List<Map<String, Object>>> curDataMap,
                                                      String entityNumber,
                                                      Map<String,
                                                              List<Map<String, Object>>> tarDataMap,
                                                      Map<String, Boolean> ignoreInfoMap) {
        // The result always has success set to true. dataComPareResult holds one row map per
        // current record. Target records whose key has no current counterpart are never reported,
        // because only curDataMap is iterated.
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", true);
        List<Map<String, Object>> dataComPareRowResultList = new ArrayList<>(curDataMap.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();
        Set<String> bdProps = new HashSet<>(4);
        // Collects the base entity ids of every basedata field, including those inside entries.
        // compareStrategy uses this set to tell when the walk is inside a basedata sub-entity.
        getBaseDataPropName(bdProps, entityType.getProperties());
        //获取key,number,name对应的展示字段名称
        HashMap<String, String> keyFieldsMap = getIdKeyMapping(entityType);
        for (Map.Entry<String, List<Map<String, Object>>> oneKeyDataEntry : curDataMap.entrySet()) {
            String keyString = oneKeyDataEntry.getKey();
            List<Map<String, Object>> curDataList = oneKeyDataEntry.getValue();
            // Looks up the target group by the same composite key. null means no target record
            // shares this key.
            List<Map<String, Object>> tarDataList = tarDataMap.get(keyString);
            for (Map<String, Object> oneCurData : curDataList) {
                Map<String, Object> dataComPareRowResult = new HashMap<>(2);
                // The id and number are read through the field names resolved by getIdKeyMapping,
                // because each entity type names its primary key and number field differently.
                Object oneCurDataId = oneCurData.get(keyFieldsMap.get("id"));
                String oneCurDataNumber = (String) oneCurData.get(keyFieldsMap.get("number"));
                String oneCurDataName = getDataName(entityType, keyFieldsMap, oneCurData, oneCurDataNumber);
                dataComPareRowResult.put("curDataMap", getResultRowIdMapping(oneCurDataId, oneCurDataNumber, oneCurDataName));
                if (tarDataList != null && !tarDataList.isEmpty()) {
                    // More than one target match is reported as DIFFERENCE with an explanation,
                    // and no field comparison is made. No tarDataMap or dataDetailList is added in
                    // this case.
                    if (tarDataList.size() > 1) {
                        dataComPareRowResult.put("compareResult", CompareDataResultEnum.DIFFERENCE.getVal());
                        dataComPareRowResult.put("diffExplain", ResManager.loadKDString("根据当前数据中心的数据，在目标数据中心匹配到多条数据，请确认数据的唯一性，或到目标环境查看具体数据情况。",
                                "DataCompareHelper_3", "sys-ricc-platform"));
                    } else {
                        //当前环境与目标环境
                        Map<String, Object> oneTarData = tarDataList.get(0);
                        // With exactly one target match, the target is compared field by field.
                        // compareResult for the row is left to be set by fieldCompare and the
                        // handlers it calls.
                        Object tarDataId = oneTarData.get(keyFieldsMap.get("id"));
                        String tarDataNumber = (String) oneTarData.getOrDefault(keyFieldsMap.get("number"), "");
                        String tarDataName = getDataName(entityType, keyFieldsMap, oneTarData, tarDataNumber);
                        dataComPareRowResult.put("tarDataMap", getResultRowIdMapping(tarDataId, tarDataNumber, tarDataName));
                        List<Map<String, Object>> dataDetailList = new ArrayList<>(10);
                        // The walk starts with empty name and key prefixes, so top-level fields
                        // appear without a parent path.
                        mapValCompare("", "", entityType, oneCurData, oneTarData, ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList, properties);
                        dataComPareRowResult.put("dataDetailList", dataDetailList);
                    }
                } else {
                    // No target group for this key means the record exists only in the current
                    // data. It is marked DIFFERENCE with an explanation and has no detail list.
                    dataComPareRowResult.put("compareResult", CompareDataResultEnum.DIFFERENCE.getVal());
                    dataComPareRowResult.put("diffExplain", ResManager.loadKDString("根据当前数据中心的数据，在目标数据中心没有匹配到对应的数据，请确认数据的准确性，或到目标环境查看具体情况。",
                            "DataCompareHelper_2", "sys-ricc-platform"));
                }
                dataComPareRowResultList.add(dataComPareRowResult);
            }
        }
        result.put("dataComPareResult", dataComPareRowResultList);
        return result;
    }

    /**
     * @Description: 收集基础资料字段(含单据体中)对应的基础资料实体标识
     */
    private static void getBaseDataPropName(Set<String> bdProps, DataEntityPropertyCollection properties) {
        // Recurses only into entries. The base entity ids of fields inside a basedata entity
        // itself are not collected.
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof BasedataProp) {
                bdProps.add(((BasedataProp) prop).getBaseEntityId());
            } else if (prop instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties();
                getBaseDataPropName(bdProps, entryProperties);
            }
        }
    }

    /**
     * @Description: 区分基础资料类型（BasedataEntityType）和单据类型（BillEntityType），基础资料取编码和名称属性，单据以单据编号同时作为number和name。
     */
    public static HashMap<String, String> getIdKeyMapping(MainEntityType entityType) {
        //获取id,number字段映射关系
        String id = entityType.getPrimaryKey().getName();
        // number and name stay null for entity types that are neither basedata nor bill, so
        // lookups through them then read the map entry stored under a null key.
        String number = null;
        String name = null;
        // A basedata entity supplies its own number and name properties.
        if (entityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) entityType;
            number = basedataEntityType.getNumberProperty();
            name = basedataEntityType.getNameProperty();
        } else if (entityType instanceof BillEntityType) {
            // A bill has no separate name field, so its bill number serves as both number and
            // name.
            BillEntityType billEntityType = (BillEntityType) entityType;
            number = billEntityType.getBillNo();
            name = number;
        }
        // Holds the field names, not values, under the fixed keys id, number and name.
        HashMap<String, String> keyFieldsMap = new HashMap<>(4);
        keyFieldsMap.put("id", id);
        keyFieldsMap.put("number", number);
        keyFieldsMap.put("name", name);
        return keyFieldsMap;
    }

    /**
     * @Description: 返回基础资料用name,其他用number
     */
    private static String getDataName(MainEntityType entityType, HashMap<String, String> keyFieldsMap, Map<String, Object> oneCurData, String oneCurDataNumber) {
        // A basedata name is expected to be a map of locale to text, and only the "zh_CN" entry is
        // read. When that entry is missing the name is a single space; when the value is not a map
        // it stays "". Any other entity type uses the number.
        String oneCurDataName = "";
        if (entityType instanceof BasedataEntityType) {
            Object nameMap = oneCurData.get(keyFieldsMap.get("name"));
            if (nameMap instanceof Map) {
                Object name = ((Map) nameMap).get("zh_CN");
                oneCurDataName = name == null ? " " : name.toString();
            }
        } else {
            oneCurDataName = oneCurDataNumber;
        }
        return oneCurDataName;
    }

    /**
     * Packs the id, number and name that identify a record in a result row.
     */
    private static Map<String, Object> getResultRowIdMapping(Object id, String number, String name) {
        Map<String, Object> idMapping = new HashMap<>(2);
        idMapping.put("id", id);
        idMapping.put("number", number);
        idMapping.put("name", name);
        return idMapping;
    }

    /**
     * @Description: 比较map中的所有字段
     */
    private static void mapValCompare(String preEntityName, String preEntityKey, IDataEntityType entityType,
                                      Map<String, Object> currentCompareMap, Map<String, Object> tarCompareMap,
                                      Map<String, Boolean> ignoreInfoMap, Set<String> bdProps, Map<String,
            Object> dataComPareRowResult, List<Map<String, Object>> dataDetailList, DataEntityPropertyCollection properties) {
        //排序，最上面先展示id等，后面是单据体的内容
        String[] fields = collectKeys(currentCompareMap, tarCompareMap);
        // Walks the union of both maps' visible keys, so a field present on only one side is still
        // compared against null on the other.
        for (String fieldKey : fields) {
            Object curFieldVal = currentCompareMap.get(fieldKey);
            Object tarFieldVal = tarCompareMap.get(fieldKey);
            //获取数据体展示名称
            String curEntityName = getEntityDisplayName(entityType, fieldKey);
            String curEntityKey = fieldKey;
            //拼接字段
            if (!StringUtils.isEmpty(preEntityName)) {
                // Builds both a dotted display path from display names and a dotted key path from
                // raw keys. For example, the org field with key number gives the key path
                // "org.number". compareStrategy matches on the key path.
                curEntityName = preEntityName + "." + curEntityName;
                curEntityKey = preEntityKey + "." + curEntityKey;
            }
            //进行比较
            fieldCompare(curEntityName, curEntityKey, fieldKey, entityType, curFieldVal, tarFieldVal, ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList, properties);
        }
    }

    /**
     * 合并两边的字段名，去掉$开头及_id结尾的字段后按优先级排序
     */
    private static String[] collectKeys(Map<String, Object> currentCompareMap, Map<String, Object> tarCompareMap) {
        // Merges the keys of both sides before filtering and sorting them.
        HashSet<String> keys = new HashSet<>(currentCompareMap.keySet());
        keys.addAll(tarCompareMap.keySet());


        // Keys starting with "$" and keys ending with "_id" are excluded. The flat "_id" copies of
        // basedata fields are therefore compared only through their nested maps. The distinct step
        // has no effect on input that comes from a set.
        return keys.stream()

                // $开头的字段丢弃(隐藏)
                .filter(key -> !key.startsWith("$"))

                // 基础资料字段(xxx_id)隐藏
                .filter(key -> {
                    // A key ending in "_id" is dropped regardless of what precedes it.
                    boolean endsWithId = key.endsWith("_id");
                    return !endsWithId;
                })

                // 去重
                .distinct()

                // 按PRIORITIES中的优先级排序, 未配置的字段排在已配置的主字段和entryentity之后
                .sorted(new java.util.Comparator<String>() {

                    @Override
                    public int compare(String s1, String s2) {
                        // Orders keys by their PRIORITIES rank. For example, {remark, coordinate,
                        // id, entryentity, name} sorts to id (0), name (4), entryentity (10),
                        // remark (12), then coordinate. Keys with equal rank have no defined
                        // relative order.
                        int p1 = getPriorities(s1);
                        int p2 = getPriorities(s2);

                        return Integer.compare(p1, p2);
                    }

                    // An unlisted key gets PRIORITIES.size(), which is 12, so it sorts after
                    // entryentity and before coordinate.
                    private int getPriorities(String s1) {
                        Integer p1 = PRIORITIES.get(s1);
                        return p1 == null ? PRIORITIES.size() : p1;
                    }
                })
                .toArray(String[]::new);
    }

    /**
     * Falls back to the raw key whenever no entity type, no property or no usable display name is
     * available.
     */
    private static String getEntityDisplayName(IDataEntityType entity, String key) {
        if (entity == null) {
            return key;
        }
        // The lookup uses only this entity level's properties, so a key from another level
        // resolves to null and the key itself is returned.
        IDataEntityProperty property = entity.getProperties().get(key);
        if (property == null) {
            return key;
        }

        LocaleString displayName = property.getDisplayName();

        //xxx_id字段取xxx字段的显示名称并加上_id
        if(displayName == null) {
            // For a key such as "org_id" that has no display name of its own, the name is taken
            // from the property "org" and "_id" is appended.
            if (key.endsWith("_id")) {
                property = entity.getProperties().get(key.substring(0, key.lastIndexOf("_id")));
                if (property == null) {
                    return key;
                }

                displayName = new LocaleString(property.getDisplayName() + "_id");
            }
        }

        // When D.s applied to displayName gives null, the raw key is returned instead.
        String s = D.s(displayName);
        if (s != null) {
           return s;
        }
        return key;
    }

    /**
     * @Description: 进行具体比较
     */
    @SuppressWarnings("unchecked")
    private static void fieldCompare(String curEntityName, String curEntityKey, String fieldKey, IDataEntityType entityType,
                                     Object curFieldVal, Object tarFieldVal, Map<String, Boolean> ignoreInfoMap,
                                     Set<String> bdProps, Map<String, Object> dataComPareRowResult,
                                     List<Map<String, Object>> dataDetailList, DataEntityPropertyCollection properties) {
        //获取忽略选项（该字段是否有忽略配置）
        boolean isIgnore = compareStrategy(curEntityKey, entityType, fieldKey, ignoreInfoMap, bdProps, properties);
        //若无值
        if (StringUtils.isBlank(curFieldVal)) {
            //判断目标值，调用方法填充dataDetailList
            handleCurrentIsNull(curEntityName, curEntityKey, fieldKey, tarFieldVal, isIgnore, ignoreInfoMap, bdProps,
                    dataComPareRowResult, dataDetailList, properties);
            //否则若目标值为空
        } else if (StringUtils.isBlank(tarFieldVal)) {
            //需要填充
            handleTargetIsNull(curEntityName, curEntityKey, fieldKey, curFieldVal, isIgnore, ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList, properties);
        } else if (curFieldVal instanceof Map<?, ?> && tarFieldVal instanceof Map<?, ?>) {
            // When both sides are maps, the walk goes one level down. The entity type switches to
            // the basedata or entry type of fieldKey, while properties stays the collection passed
            // in.
            mapValCompare(curEntityName, curEntityKey, getSubEntityType(properties, fieldKey), (Map<String, Object>) curFieldVal, (Map<String, Object>) tarFieldVal,
                    ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList, properties);
        } else if (curFieldVal instanceof List && tarFieldVal instanceof List) {
            // When both sides are lists, they are treated as entry rows and compared by position.
            handleEntryEntity(curEntityName, curEntityKey, getSubEntityType(properties, fieldKey), (List<Map<String, Object>>) curFieldVal, (List<Map<String, Object>>) tarFieldVal,
                    ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList);
        } else {
            // A scalar comparison has three modes. A Date is formatted and compared with the
            // target's text. Other values, except BigDecimal and Long, are compared as text, with
            // multi-select combo values compared as sets. BigDecimal and Long are compared by
            // their toString, so 1.0 and 1.00 count as different.
            boolean isEquals;
            //日期类型特殊处理
            if (curFieldVal instanceof Date) {
                // The Date is formatted with the pattern yyyy-MM-dd HH:mm:ss.SSS and the JSON
                // quotes are stripped. The target value is expected to arrive already as text in
                // that form.
                curFieldVal = JSON.toJSONStringWithDateFormat(curFieldVal, "yyyy-MM-dd HH:mm:ss.SSS").replace("\"", "");
                isEquals = curFieldVal.equals(tarFieldVal.toString());
            } else if (!(curFieldVal instanceof BigDecimal) && !(curFieldVal instanceof Long)) {
                // Plain text equality, so differing text forms of the same value count as a
                // difference.
                isEquals = curFieldVal.toString().equals(tarFieldVal.toString());
                //忽略多选下拉值的顺序
                if (entityType != null) {
                    DataEntityPropertyCollection subProperty = entityType.getProperties();
                    IDataEntityProperty property = subProperty.get(fieldKey);
                    if (property instanceof MulComboProp) {
                        // Multi-select values are compared as sets of their non-blank
                        // comma-separated parts. For example, ",a,b," and ",b,a," both give {a, b}
                        // and count as equal.
                        isEquals = Arrays.stream(curFieldVal.toString().split(","))
                                .filter(s -> !s.trim().isEmpty())
                                .collect(Collectors.toSet())
                                .equals(Arrays.stream(tarFieldVal.toString().split(","))
                                        .filter(s -> !s.trim().isEmpty())
                                        .collect(Collectors.toSet()));
                    }
                }
            } else {
                //BigDecimal和Long类型按字符串值比较
                isEquals = StringUtils.equals(curFieldVal.toString(), tarFieldVal.toString());
            }
            // The boolean equality result is mapped through the enum's boolean lookup, and IGNORE
            // then replaces it when the field is ignored.
            String compareResult = CompareDataResultEnum.valueOf(isEquals).getVal();
            //若isIgnore为真，结果设为忽略
            if (isIgnore) {
                compareResult = CompareDataResultEnum.IGNORE.getVal();
            }
            //获取dataComPareRowResult中"compareResult"的值，若无，返回无差异
            String result = (String) dataComPareRowResult.getOrDefault("compareResult", CompareDataResultEnum.NO_DIFFERENCE.getVal());
            /*
              该条为真，则差异结果覆盖已有的忽略结果
             */
            boolean ignore = StringUtils.equals(result, CompareDataResultEnum.IGNORE.getVal())
                    && StringUtils.equals(compareResult, CompareDataResultEnum.DIFFERENCE.getVal());
            //若 result为无差异 或 ignore为真，则把dataComPareRowResult的compareResult设为compareResult
            if (StringUtils.equals(result, CompareDataResultEnum.NO_DIFFERENCE.getVal()) || ignore) {
                // Rolls the field result into the row result, with DIFFERENCE outranking IGNORE
                // and IGNORE outranking NO_DIFFERENCE. For example, fields that are equal, then
                // ignored, then different move the row from NO_DIFFERENCE to IGNORE to DIFFERENCE.
                // A later equal or ignored field never lowers it again.
                dataComPareRowResult.put("compareResult", compareResult);
            }
            //添加dataDetail记录
            dataDetailList.add(getDataDetailMap(curEntityName, curEntityKey, curFieldVal, tarFieldVal, compareResult));
        }
    }

    /**
     * @Description: 当前字段内容为空时(含其子字段)处理逻辑
     */
    @SuppressWarnings("unchecked")
    private static void handleCurrentIsNull(String fieldDisplayName, String fieldDisplayKey, String fieldKey,
                                            Object tarFieldVal, boolean isIgnore, Map<String, Boolean> ignoreInfoMap, Set<String> bdProps,
                                            Map<String, Object> dataComPareRowResult, List<Map<String, Object>> dataDetailList,
                                            DataEntityPropertyCollection properties) {
        // When both sides are blank, no detail row is added. The row's result is only set to
        // NO_DIFFERENCE if nothing has been recorded yet.
        if (StringUtils.isBlank(tarFieldVal)) {
            // computeIfAbsent keeps an existing IGNORE or DIFFERENCE in place.
            dataComPareRowResult.computeIfAbsent("compareResult", k -> CompareDataResultEnum.NO_DIFFERENCE.getVal());
        } else if (tarFieldVal instanceof Map) {
            //把targetField集合调到下一层比较
            mapValCompare(fieldDisplayName, fieldDisplayKey, getSubEntityType(properties, fieldKey), Collections.emptyMap(), (Map<String, Object>) tarFieldVal,
                    ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList, properties);
        } else if (tarFieldVal instanceof List) {
            // A blank current value against a target list is compared as an empty entry, so every
            // target row shows up as present only in the target.
            handleEntryEntity(fieldDisplayName, fieldDisplayKey, getSubEntityType(properties, fieldKey), Collections.emptyList(), (List<Map<String, Object>>) tarFieldVal,
                    ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList);
        } else {
            // A blank current value against a non-blank scalar is a DIFFERENCE unless the field is
            // ignored. It uses the same roll-up rule as fieldCompare.
            String compareResult = isIgnore ? CompareDataResultEnum.IGNORE.getVal() : CompareDataResultEnum.DIFFERENCE.getVal();
            String result = (String) dataComPareRowResult.getOrDefault("compareResult", CompareDataResultEnum.NO_DIFFERENCE.getVal());
            boolean ignore = StringUtils.equals(result, CompareDataResultEnum.IGNORE.getVal()) && StringUtils.equals(compareResult, CompareDataResultEnum.DIFFERENCE.getVal());
            // Only NO_DIFFERENCE, or IGNORE being overridden by DIFFERENCE, lets this field change
            // the row result.
            if (StringUtils.equals(result, CompareDataResultEnum.NO_DIFFERENCE.getVal()) || ignore) {
                dataComPareRowResult.put("compareResult", compareResult);
            }
            //当前字段为空、目标字段不为空，添加记录
            dataDetailList.add(getDataDetailMap(fieldDisplayName, fieldDisplayKey, "", tarFieldVal.toString(), compareResult));
        }
    }

    /**
     * @Description: 封装dataComparePlanDetail
     */

    private static Map<String, Object> getDataDetailMap(String fieldName, String fieldKey, Object curValue, Object tarValue, String diffType) {
        //字段名称
        Map<String, Object> dataDetailMap = new HashMap<>(8);
        // One detail row carries the display path, the key path, both values and the diff type.
        // Handlers pass "" for the missing side's value.
        dataDetailMap.put("fieldName", fieldName);
        //字段key
        dataDetailMap.put("fieldKey", fieldKey);
        //当前字段值
        dataDetailMap.put("curValue", curValue);
        //目标字段值
        dataDetailMap.put("tarValue", tarValue);
        //差异类型
        dataDetailMap.put("diffType", diffType);
        return dataDetailMap;
    }

    /**
     * @Description: 目标内容为空处理逻辑
     */
    @SuppressWarnings("unchecked")
    private static void handleTargetIsNull(String curEntityName, String curEntityKey, String fieldKey,
                                           Object curFieldVal, boolean isIgnore, Map<String, Boolean> ignoreInfoMap, Set<String> bdProps,
                                           Map<String, Object> dataComPareRowResult, List<Map<String, Object>> dataDetailList,
                                           DataEntityPropertyCollection properties) {
        // A non-blank current map against a blank target is walked against an empty map, so each
        // current leaf is reported with an empty target value.
        if (curFieldVal instanceof Map) {
            //把currentField集合调到下一层比较
            mapValCompare(curEntityName, curEntityKey, getSubEntityType(properties, fieldKey), (Map<String, Object>) curFieldVal, Collections.emptyMap(), ignoreInfoMap, bdProps,
                    dataComPareRowResult, dataDetailList, properties);
        } else if (curFieldVal instanceof List) {
            // Current entry rows against a blank target are compared with an empty list, so each
            // row is paired with an empty map.
            handleEntryEntity(curEntityName, curEntityKey, getSubEntityType(properties, fieldKey), (List<Map<String, Object>>) curFieldVal, Collections.emptyList(),
                    ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList);
        } else {
            // A non-blank current scalar against a blank target is a DIFFERENCE unless ignored. It
            // follows the same roll-up rule as the other handlers.
            String compareResult = isIgnore ? CompareDataResultEnum.IGNORE.getVal() : CompareDataResultEnum.DIFFERENCE.getVal();
            String result = (String) dataComPareRowResult.getOrDefault("compareResult", CompareDataResultEnum.NO_DIFFERENCE.getVal());
            boolean ignore = StringUtils.equals(result, CompareDataResultEnum.IGNORE.getVal()) && StringUtils.equals(compareResult, CompareDataResultEnum.DIFFERENCE.getVal());
            if (StringUtils.equals(result, CompareDataResultEnum.NO_DIFFERENCE.getVal()) || ignore) {
                dataComPareRowResult.put("compareResult", compareResult);
            }
            //当前字段不为空、目标字段为空，添加记录
            dataDetailList.add(getDataDetailMap(curEntityName, curEntityKey, curFieldVal.toString(), "", compareResult));
        }
    }

    /**
     * @Description: 对比两个单据体（以列表形式传入），逐行比较并把比较结果放在dataDetailList中
     */

    private static void handleEntryEntity(String curEntityName, String curEntityKey, IDataEntityType entityType,
                                          List<Map<String, Object>> current,
                                          List<Map<String, Object>> target,
                                          Map<String, Boolean> ignoreInfoMap, Set<String> bdProps,
                                          Map<String, Object> dataComPareRowResult,
                                          List<Map<String, Object>> dataDetailList) {
        // 两个entry的行数
        int srcSize = current.size();
        // Entry rows are paired by position, not by any key. The index is 1-based in the row
        // labels.
        int targetSize = target.size();
        // index counts the rows already processed. It carries over from the paired loop to the
        // loop over extra rows.
        int index = 0;

        //对比交叉的部分
        int maxSize = Math.max(srcSize, targetSize);
        // For example, 3 current rows and 1 target row give one paired comparison labelled "[1]".
        // Rows 2 and 3 are then compared against empty maps.
        if (srcSize > targetSize) {
            for (Map<String, Object> targetMap : target) {
                index++;
                // Row index-1 of the longer current list pairs with the matching target row.
                Map<String, Object> srcMap = current.get(index - 1);
                mapValCompare(generatePrefix(curEntityName, index), curEntityKey, entityType, srcMap, targetMap, ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList,
                        entityType.getProperties());
            }
            //当前环境比目标环境长
            for (int i = index; i < maxSize; i++) {
                // Each surplus current row is compared against an empty map, so all of its fields
                // appear only on the current side.
                index++;
                mapValCompare(generatePrefix(curEntityName, index), curEntityKey, entityType, current.get(index - 1), Collections.emptyMap(), ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList,
                        entityType.getProperties());
            }
        } else {
            // When the lists have equal length, only this paired loop runs and the surplus loop
            // does nothing.
            for (Map<String, Object> srcMap : current) {
                index++;
                //取目标环境对应行
                Map<String, Object> targetMap = target.get(index - 1);
                mapValCompare(generatePrefix(curEntityName, index), curEntityKey, entityType, srcMap, targetMap, ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList,
                        entityType.getProperties());
            }
            //目标环境比当前环境长
            for (int i = index; i < maxSize; i++) {
                // Each surplus target row is compared against an empty current map.
                index++;
                mapValCompare(generatePrefix(curEntityName, index), curEntityKey, entityType, Collections.emptyMap(), target.get(index - 1), ignoreInfoMap, bdProps, dataComPareRowResult, dataDetailList,
                        entityType.getProperties());
            }

        }

    }

    /**
     * Appends a 1-based row label to the display path. For example, "Details" with index 2 gives
     * "Details[2]", and an empty name with index 1 gives "[1]". The key path is not labelled, so
     * every row shares the same key path.
     */
    private static String generatePrefix(String curEntityName, int index) {
        StringBuilder s = new StringBuilder();
        // At top level the display path is empty, so only the bracketed index is produced.
        if(curEntityName.length() == 0) {
            s.append('[').append(index).append(']');
        } else {
            s.append(curEntityName, 0, curEntityName.length());
            s.append('[').append(index).append(']');
        }

        return s.toString();
    }

    /**
     * @Description: 对给定的字段，判断是否需要忽略
     */
    private static boolean compareStrategy(String curEntityKey, IDataEntityType entityType, String fieldKey, Map<String, Boolean> ignoreInfoMap, Set<String> bdProps, DataEntityPropertyCollection properties) {
        // 忽略数据创建、修改时间和创建人、修改人
        if (Boolean.TRUE.equals(ignoreInfoMap.get("isIgnoreCreateInfo"))) {
            // With isIgnoreCreateInfo set, any field under a creator or modifier property is
            // ignored, as is a field whose own property is a create-date or modify-date property.
            boolean isModifierOrCreator = isModifierOrCreator(curEntityKey, properties);
            if (isModifierOrCreator) {
                return true;
            }
            // fieldKey is resolved against the properties passed in, which can be a different
            // level from entityType.
            IDataEntityProperty property = properties.get(fieldKey);
            if (property instanceof ModifyDateProp || property instanceof CreateDateProp) {
                return true;
            }
        }

        // 忽略多语
        if (Boolean.TRUE.equals(ignoreInfoMap.get("isIgnoreMultilingual")) && curEntityKey.contains(".")) {
            // With isIgnoreMultilingual set, a nested field is ignored when its key occurs as text
            // within the listed language codes once "zh_CN" is removed. The match is a substring
            // match, and "id" is excluded. Chinese text is therefore still compared.
            boolean isIgnore = Arrays.toString(Lang.values()).replace("zh_CN", "").contains(fieldKey) && !StringUtils.equals(fieldKey, "id");
            if (isIgnore) {
                return true;
            }
        }

        // 忽略基础资料ID/其它的id
        boolean isBaseDataProp = entityType != null && bdProps.contains(entityType.getName()) && !StringUtils.equals("id", curEntityKey);
        // The basedata branch applies when the entity being walked is one of the collected
        // basedata entities and the key path is not just "id". isIgnoreKey is not consulted in
        // this branch.
        if (isBaseDataProp) {
            if (Boolean.TRUE.equals(ignoreInfoMap.get("isIgnoreBdId"))) {
                // Inside a basedata entity with isIgnoreBdId set, only its "id" field is ignored,
                // for example the key path "org.id".
                return StringUtils.equals(fieldKey, "id");
            }
        } else if (Boolean.TRUE.equals(ignoreInfoMap.get("isIgnoreKey"))) {
            // 如果忽略id选项，并且字段名为id，则需要忽略
            boolean isIgnore = StringUtils.equals(fieldKey, "id") || StringUtils.equals(fieldKey, "masterid") || curEntityKey.endsWith(".id");
            // Outside basedata entities, isIgnoreKey ignores "id", "masterid" and any key path
            // ending in ".id".
            return isIgnore;
        }
        // Fields that match no enabled option are compared normally.
        return false;

    }

    /**
     * @Description: 判断字段路径中是否包含修改人或创建人字段
     * @Param: [curEntityKey 字段路径, properties 属性集合]
     * @return: true为需要忽略
     */
    private static boolean isModifierOrCreator(String curEntityKey, DataEntityPropertyCollection properties) {
        // 修改人和创建人忽略不比较
        if (curEntityKey.contains(".") && !curEntityKey.endsWith(".name")) {
            //以.为界，获取该key的每一层实体
            String[] entityKeys = curEntityKey.split("\\.");
            //每一个k为一层实体名称
            for (String entityKey : entityKeys) {
                // Each segment of a dotted key path is looked up in properties. For example,
                // "creator.number" matches when "creator" is a creator property, while
                // "creator.name" is not caught here because paths ending in ".name" are skipped.
                IDataEntityProperty prop = properties.get(entityKey);
                //判断该字段的属性是否为修改人或创建人属性
                if (prop instanceof ModifierProp || prop instanceof CreaterProp) {
                    //若是，忽略
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the metadata that describes the nested value of fieldKey, so that display names and
     * ignore rules at the next level use the right entity.
     */
    private static IDataEntityType getSubEntityType(DataEntityPropertyCollection properties, String fieldKey) {
        //若无
        if (null == properties) {
            return null;
        }
        // An unknown field or a null collection gives null. Callers below then fall back to raw
        // keys.
        Object property = properties.get(fieldKey);
        if (property == null) {
            return null;
        }
        //如果基础资料返回他的实体类型
        if (property instanceof BasedataProp) {
            // Basedata and multi-select basedata fields resolve to their base entity's metadata
            // through EntityMetadataCache.
            String entityId = ((BasedataProp) property).getBaseEntityId();
            return EntityMetadataCache.getDataEntityType(entityId);
            //若是单据体，返回它的ItemType
        } else if (property instanceof EntryProp) {
            // An entry resolves to its row item type, whose properties handleEntryEntity uses for
            // each row.
            return ((EntryProp) property).getItemType();
        } else if (property instanceof MulBasedataProp) {
            return EntityMetadataCache.getDataEntityType(((MulBasedataProp)property).getBaseEntityId());
        }
        return null;
    }
    /**
     * 结构: {字段路径: 优先级}
     * 权重: 数字越小, 优先级越高
     */
    private static final HashMap<String, Integer> PRIORITIES = new HashMap<>(16);

    static {
        // id->entryid->detailid->number->name->title->full_name->type->version->modifytime->entryentity
        // ->其他字段->coordinate

        PRIORITIES.put("id", 0);
        // Each put takes the current size as its rank, giving consecutive ranks from 1 (entryid)
        // up to 10 (entryentity). Inserting a key between these puts shifts the ranks of all later
        // keys.
        PRIORITIES.put("entryid", PRIORITIES.size());
        PRIORITIES.put("detailid", PRIORITIES.size());
        PRIORITIES.put("number", PRIORITIES.size());
        PRIORITIES.put("name", PRIORITIES.size());
        PRIORITIES.put("title", PRIORITIES.size());
        PRIORITIES.put("full_name", PRIORITIES.size());
        PRIORITIES.put("type", PRIORITIES.size());
        PRIORITIES.put("version", PRIORITIES.size());
        PRIORITIES.put("modifytime", PRIORITIES.size());
        PRIORITIES.put("entryentity", PRIORITIES.size());
        // coordinate is ranked just below Integer.MAX_VALUE so that it sorts after unlisted keys,
        // which rank at PRIORITIES.size().
        PRIORITIES.put("coordinate", Integer.MAX_VALUE-100);

    }

}
