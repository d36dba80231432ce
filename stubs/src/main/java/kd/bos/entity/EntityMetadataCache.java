// Stand-in for the host platform's class: entity types, built from the metadata files.
// Operations come from the "operations" object of metadata/<formId>.json: {opKey: {"type": ..., ...} or a type word}.
// Note: Metadata parses the file without keeping key order, so operations come in no fixed order.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.type(entityNumber);
    }

    /** The entity's operations, copies: each map holds "key", "type" and the rest of the operation's spec. */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        List<Map<String, Object>> operations = new ArrayList<>();
        JSONObject specs = Metadata.json(entityNumber).getJSONObject("operations");
        if (specs != null) {
            specs.forEach((key, spec) -> {
                Map<String, Object> operation = new LinkedHashMap<>();
                if (spec instanceof JSONObject) {
                    operation.putAll(JSON.parseObject(((JSONObject) spec).toJSONString()));
                } else {
                    operation.put("type", String.valueOf(spec));
                }
                operation.put("key", key);
                operations.add(operation);
            });
        }
        return operations;
    }

    /** One operation of the entity, as in getDataEntityOperate(entityNumber); null when it has none with that key. */
    public static Map<String, Object> getDataEntityOperate(String entityNumber, String opKey) {
        for (Map<String, Object> operation : getDataEntityOperate(entityNumber)) {
            if (operation.get("key").equals(opKey)) {
                return operation;
            }
        }
        return null;
    }

    /** The business app with that id, from bos_devportal_bizapp. */
    public static AppInfo getAppInfo(String appId) {
        kd.bos.dataentity.entity.DynamicObject app = kd.bos.host.Store.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : new AppInfo(appId, app.getString("number"));
    }
}
