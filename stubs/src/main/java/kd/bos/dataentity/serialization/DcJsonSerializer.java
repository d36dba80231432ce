// Stand-in for the host platform's class: writes a record as JSON, its type name under "_Type_".
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DcJsonSerializer {
    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
    }

    public String serializeToString(DynamicObject obj, Object option) {
        JSONObject json = new JSONObject(true);
        json.put("_Type_", obj.getDynamicObjectType().getName());
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            json.put(p.getName(), obj.get(p.getName()));
        }
        return json.toJSONString();
    }
}
