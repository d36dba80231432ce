/*
 * Converts a dynamic object into nested maps shaped by a template map, and recurses wherever the
 * template value is itself a map.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 动态对象工具类
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 按结构模板把数据转为 map：模板中为 map 的字段是基础资料（另记 字段_id）、多选基础资料或分录，分别转为 map 或 map 列表
     *
     * @param propMap 结构模板，见 DataCompareHelper.getCompareRequiresPropMap
     */
    public static Map<String, Object> object2Map(DynamicObject data, Map<String, Object> propMap) {
        Map<String, Object> result = new HashMap<>(propMap.size());
        for (Map.Entry<String, Object> entry : propMap.entrySet()) {
            String key = entry.getKey();
            // Properties missing from the data are still keyed, with null, so every template key
            // appears in the result.
            Object value = data.containsProperty(key) ? data.get(key) : null;
            if (!(entry.getValue() instanceof Map)) {
                result.put(key, value);
                continue;
            }
            Map<String, Object> subPropMap = (Map<String, Object>) entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // A row that holds fbasedataid is treated as a multi-select base data link,
                    // and its referenced object is mapped. Other rows are mapped as entry rows.
                    // Rows with a null reference are dropped.
                    DynamicObject rowData = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
                    if (rowData != null) {
                        rows.add(object2Map(rowData, subPropMap));
                    }
                }
                result.put(key, rows);
            } else {
                // Any other value under a map template is cast to DynamicObject. For example,
                // template key customer gives customer as a map and customer_id as its primary
                // key.
                DynamicObject baseData = (DynamicObject) value;
                result.put(key, baseData == null ? null : object2Map(baseData, subPropMap));
                result.put(key + "_id", baseData == null ? null : baseData.getPkValue());
            }
        }
        return result;
    }
}
