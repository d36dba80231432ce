// Stand-in for the host platform's class: reads the parameters of bills.
// A bill's parameters are the optional "billParameter" object of metadata/<formId>.json, one key per parameter
// (e.g. {"billuniquekeys": "billno"}); they are read into a record of type <formId>_param with one property
// per key.
package kd.bos.param;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class ParameterReader {
    private ParameterReader() {
    }

    /** The bill's parameters; null for an unknown form or a form without parameters. */
    public static DynamicObject getBillParameter(String formId) {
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
        DynamicObject parameter = new DynamicObject(type);
        values.forEach(parameter::set);
        return parameter;
    }
}
