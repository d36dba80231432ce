package kd.sys.ricc.common.util.setter;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 取值转换工具类
 */
public class D {

    private D() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 转为字符串
     *
     * @param value 值，多语文本取当前语言的值
     * @return 字符串，值为null时返回null
     */
    public static String s(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value.toString();
    }
}
