// Stand-in for the host platform's class: reads the parameters of bills.
// A bill's parameters are the optional "billParameter" object of metadata/<formId>.json, one key per parameter
// with its default (e.g. {"billuniquekeys": "billno"}); values saved with ParameterWriter are kept per account
// in memory. They are read into a record of type <formId>_param with one property per key.
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class ParameterReader {
    static final Map<String, String> SAVED = new ConcurrentHashMap<>();

    private ParameterReader() {
    }

    static String key(String formId) {
        return RequestContext.get().getAccountId() + "/" + formId;
    }

    /** The parameter type of a form, or null for an unknown form or a form without parameters. */
    static DynamicObjectType type(String formId) {
        JSONObject values = Metadata.exists(formId) ? Metadata.json(formId).getJSONObject("billParameter") : null;
        if (values == null) {
            return null;
        }
        DynamicObjectType type = new DynamicObjectType(formId + "_param");
        for (String key : values.keySet()) {
            DynamicProperty property = new DynamicProperty();
            property.setName(key);
            property.setAlias("f" + key);
            property.setDisplayName(new LocaleString(key));
            type.addProperty(property);
        }
        return type;
    }

    /** The bill's parameters; null for an unknown form or a form without parameters. */
    public static DynamicObject getBillParameter(String formId) {
        DynamicObjectType type = type(formId);
        if (type == null) {
            return null;
        }
        DynamicObject parameter = new DynamicObject(type);
        Metadata.json(formId).getJSONObject("billParameter").forEach(parameter::set);
        String saved = SAVED.get(key(formId));
        if (saved != null) {
            JSON.parseObject(saved).forEach((k, v) -> {
                if (type.getProperty(k) != null) {
                    parameter.set(k, v);
                }
            });
        }
        return parameter;
    }
}
