// Stand-in for the host platform's class: the attachment panels of records, kept as bos_attachment records
// (form, record id, panel key, file name, url, type, size, uid).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    private AttachmentServiceHelper() {
    }

    /** The panel's attachments of each record that has any, by the record id as text: name, attPkId, url, type, size, uid. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey,
                                                                        boolean includeTemp) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (Object pkId : pkIds) {
            QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", String.valueOf(pkId)).and("attachkey", "=", attachKey);
            for (DynamicObject att : BusinessDataServiceHelper.load(ENTITY, "id", filter.toArray())) {
                Map<String, Object> map = new HashMap<>();
                map.put("attPkId", att.getPkValue());
                for (String key : new String[] {"name", "url", "type", "size", "uid"}) {
                    map.put(key, att.get(key));
                }
                result.computeIfAbsent(String.valueOf(pkId), k -> new ArrayList<>()).add(map);
            }
        }
        return result;
    }

    /** Removes all panel attachments of the record. */
    public static void remove(String formId, Object pkId) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", String.valueOf(pkId));
        Object[] ids = BusinessDataServiceHelper.find(ENTITY, filter.toArray(), null, -1).stream().map(DynamicObject::getPkValue).toArray();
        Store.delete(EntityMetadataCache.getDataEntityType(ENTITY), ids);
    }

    /** Adds files already on the file server (name, url, type, size, uid) to the record's panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> map : attachments) {
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            att.set("formid", formId);
            att.set("interid", String.valueOf(pkId));
            att.set("attachkey", attachKey);
            for (String key : new String[] {"name", "url", "type", "uid"}) {
                att.set(key, map.get(key) == null ? null : map.get(key).toString());
            }
            att.set("size", map.get("size") == null ? 0L : ((Number) map.get("size")).longValue());
            saved.add(att);
        }
        Store.save(saved.toArray(new DynamicObject[0]));
    }
}
