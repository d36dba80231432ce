/*
 * Packs the arguments of an export task into a parameter map that the caller can extend.
 */
package kd.sys.ricc.business.impt;

import java.util.HashMap;
import java.util.Map;

/**
 * Excel 导出辅助类
 */
public class ExcelExportHelper {

    private ExcelExportHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 导出任务的参数：实体名称、实体标识、列表页面（其选中行为导出的数据）、导入模板id（0 为未配置）
     *
     * @return 可再添加参数的 map
     */
    public static Map<String, Object> prepareExportParams(String entityName, String entityNumber, String pageId,
                                                          long templateId) {
        // An initial capacity of 8 holds the four entries plus two more before the map resizes, at
        // load factor 0.75.
        Map<String, Object> params = new HashMap<>(8);
        params.put("entityname", entityName);
        params.put("entitynumber", entityNumber);
        params.put("pageId", pageId);
        // templateId is autoboxed to Long, so a reader must cast it to Long, not Integer.
        params.put("templateid", templateId);
        return params;
    }
}
