// Stand-in for the host platform's class: saves uploaded files as bd_attachment records.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentFieldServiceHelper {
    private AttachmentFieldServiceHelper() {
    }

    public static List<DynamicObject> saveAttachments(String formId, String appId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> map : attachments) {
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            att.set("name", map.get("name"));
            att.set("url", map.get("url"));
            att.set("size", ((Number) map.get("size")).longValue());
            att.set("uid", map.get("uid"));
            att.set("type", map.get("type"));
            saved.add(att);
        }
        Store.save(saved.toArray(new DynamicObject[0]));
        return saved;
    }
}
