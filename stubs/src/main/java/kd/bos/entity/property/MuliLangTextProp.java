// Stand-in for the host platform's class: a multi-language text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        if (value instanceof java.util.Map) {
            ((java.util.Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
        } else {
            text.setLocaleValue(value.toString());
        }
        return text;
    }
}
