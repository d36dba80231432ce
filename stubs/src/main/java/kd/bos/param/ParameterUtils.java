// Stand-in for the host platform's class: reads serialized parameter data into a record of its type.
package kd.bos.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ParameterUtils {
    private ParameterUtils() {
    }

    /** Throws when the data is not JSON of that type or names a parameter the type lacks. */
    public static DynamicObject serializeToDataEntity(String data, String parameterType) {
        DynamicObjectType type = ParameterReader.type(parameterType.replaceFirst("_param$", ""));
        JSONObject json = JSON.parseObject(data);
        if (type == null || !type.getName().equals(json.getString("_Type_"))) {
            throw new IllegalArgumentException("Not data of " + parameterType);
        }
        DynamicObject parameter = new DynamicObject(type);
        json.forEach((key, value) -> {
            if (!"_Type_".equals(key)) {
                if (type.getProperty(key) == null) {
                    throw new IllegalArgumentException("Unknown parameter " + key);
                }
                parameter.set(key, value);
            }
        });
        return parameter;
    }
}
