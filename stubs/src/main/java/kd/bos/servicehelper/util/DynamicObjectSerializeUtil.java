// Stand-in for the host platform's class: records to and from a JSON text, as the store keeps them.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] objects, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object obj : objects) {
            array.add(Store.toJson((DynamicObject) obj));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSONArray.parseArray(text);
        Object[] objects = new Object[array.size()];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = new DynamicObject(type);
            Store.fromJson(obj, array.getJSONObject(i));
            objects[i] = obj;
        }
        return objects;
    }
}
