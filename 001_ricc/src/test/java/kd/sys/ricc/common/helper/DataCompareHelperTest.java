/*
 * Drives DataCompareHelper.generalCompareDataImpl through a parameter map and reads each row's
 * compareResult by its number. The tests cover how key fields match source rows to target rows,
 * how the ignore flags hide differences, and how a missing entity number is rejected.
 */
package kd.sys.ricc.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataCompareHelperTest {

    /**
     * Packs the arguments under the keys the helper reads; source and target are parsed as
     * fastjson arrays, and the ignore flags go in as a map.
     */
    private static Map<String, Object> compare(String entity, String keyFields, String source, String target, Map<String, Boolean> ignore) {
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", entity);
        params.put("keyFields", keyFields);
        params.put("sourceData", JSON.parseArray(source));
        params.put("tarData", JSON.parseArray(target));
        params.put("isIgnore", ignore);
        return DataCompareHelper.generalCompareDataImpl(params);
    }

    /**
     * Returns the compareResult of the first row whose curDataMap has the given number, or null if
     * none matches.
     */
    private static String result(Map<String, Object> compared, String number) {
        for (Map<String, Object> row : (List<Map<String, Object>>) compared.get("dataComPareResult")) {
            if (number.equals(((Map<?, ?>) row.get("curDataMap")).get("number"))) {
                return (String) row.get("compareResult");
            }
        }
        return null;
    }

    @Test
    void keyFieldsGroupRowsAndMissingOrDuplicatedTargetsDiffer() {
        // With isIgnoreKey, R1 (same remark) gives 2; R2 (remark y against z), R3 (no target row)
        // and R5 (two target rows) each give 1.
        Map<String, Object> compared = compare("mrp_resourceregister", ",billno,",
            "[{id:1,billno:'R1',remark:'x'},{id:2,billno:'R2',remark:'y'},{id:3,billno:'R3'},{id:5,billno:'R5'}]",
            "[{id:10,billno:'R1',remark:'x'},{id:11,billno:'R2',remark:'z'},{id:12,billno:'R5'},{id:13,billno:'R5'}]",
            Map.of("isIgnoreKey", true));
        assertEquals("2", result(compared, "R1"));
        assertEquals("1", result(compared, "R2"));
        assertEquals("1", result(compared, "R3"));
        assertEquals("1", result(compared, "R5"));
        // Without isIgnoreKey, two R1 rows that differ only in id give 1.
        assertEquals("1", result(compare("mrp_resourceregister", ",billno,", "[{id:1,billno:'R1'}]", "[{id:10,billno:'R1'}]",
            Map.of()), "R1"));
    }

    @Test
    void ignoreFlagsHideCreateInfoOtherLanguagesAndBaseDataIds() {
        String source = "[{id:1,number:'C1',name:{zh_CN:'客户',en_US:'Cust'},createtime:'2024-01-01',"
            + "invoicecustomerid:{number:'X',name:{zh_CN:'甲'},id:100},invoicecustomerid_id:100}]";
        String target = "[{id:2,number:'C1',name:{zh_CN:'客户',en_US:'Customer'},createtime:'2025-02-02',"
            + "invoicecustomerid:{number:'X',name:{zh_CN:'甲'},id:200},invoicecustomerid_id:200}]";
        Map<String, Boolean> all = Map.of("isIgnoreKey", true, "isIgnoreCreateInfo", true, "isIgnoreMultilingual", true, "isIgnoreBdId", true);
        // With all four flags, rows that differ only in the en_US name, the createtime and the
        // base-data id (100 against 200) give 2; with isIgnoreKey alone they give 1.
        assertEquals("2", result(compare("bd_customer", ",number,", source, target, all), "C1"));
        assertEquals("1", result(compare("bd_customer", ",number,", source, target, Map.of("isIgnoreKey", true)), "C1"));
        // A blank entity number makes the call return success false with the parameter error
        // message.
        Map<String, Object> bad = compare("", ",number,", source, target, all);
        assertEquals(false, bad.get("success"));
        assertEquals("调用对比接口参数异常，请检查。", bad.get("errMessage"));
    }
}
