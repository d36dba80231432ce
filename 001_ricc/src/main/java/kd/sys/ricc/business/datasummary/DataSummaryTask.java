/*
 * Recounts the records of each config item's page entity and upserts one ricc_datasummary row per
 * item number. Existing summary rows are loaded into a map first, so a known item updates its row
 * and a new item gets a fresh one. All changed rows are saved in a single call and share one
 * timestamp.
 */
package kd.sys.ricc.business.datasummary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 配置数据统计任务：重新统计每个配置项页面实体的数据总数，每个配置项编码一行 ricc_datasummary。
 * 配置项删除后，其统计行保留。
 */
public class DataSummaryTask extends AbstractSerailTask {

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, DynamicObject> summaries = new HashMap<>();
        // A null filter loads every summary row; if two rows share a number, the one loaded later
        // replaces the earlier one in the map.
        for (DynamicObject summary : BusinessDataServiceHelper.load("ricc_datasummary", "id,number", null)) {
            summaries.put(summary.getString("number"), summary);
        }
        // The timestamp is taken once before the loop, so every row saved in this run carries the
        // same updatetime.
        Date now = new Date();
        List<DynamicObject> updated = new ArrayList<>();
        for (DynamicObject item : QueryServiceHelper.query("ricc_configitems",
            "number,name,page.basedatafield.number as entitynumber", null)) {
            String entityNumber = item.getString("entitynumber");
            // Items without a page entity have nothing to count.
            if (StringUtils.isBlank(entityNumber)) {
                continue;
            }
            // Only items with a page entity reach this point, so summaries are created or
            // refreshed only for those items.
            DynamicObject summary = summaries.get(item.getString("number"));
            if (summary == null) {
                summary = BusinessDataServiceHelper.newDynamicObject("ricc_datasummary");
                summary.set("number", item.getString("number"));
            }
            summary.set("name", item.getString("name"));
            // The count is the size of the primary-key list fetched with no filter, so it covers
            // every record of the entity.
            summary.set("count", QueryServiceHelper.queryPrimaryKeys(entityNumber, null, null, -1).size());
            summary.set("updatetime", now);
            updated.add(summary);
        }
        // Nothing is saved per item inside the loop; one save call writes every touched row.
        SaveServiceHelper.save(updated.toArray(new DynamicObject[0]));
    }
}
