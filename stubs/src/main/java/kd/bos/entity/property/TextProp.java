// Stand-in for the host platform's class: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends VarcharProp {
    /** A text field holds plain text: a multi-language value gives its text in the current language. */
    @Override
    public Object convert(Object value) {
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
    }
}
