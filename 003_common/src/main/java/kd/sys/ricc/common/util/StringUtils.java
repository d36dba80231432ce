/*
 * Null-tolerant string checks: emptiness and blankness for strings and for any object's text,
 * null-safe equality, an http/https URL test and whitespace removal.
 */
package kd.sys.ricc.common.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {
    public static final String EMPTY = "";

    private static final Pattern URL = Pattern.compile("^https?://[^\\s/?#]+(:\\d+)?([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    private StringUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(CharSequence str) {
        // String.trim removes only characters up to U+0020, so a non-breaking space still counts
        // as content.
        return str == null || str.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    /**
     * 任意值：null 或其文本去掉首尾空格后为空
     */
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * http 或 https 地址，首尾空格不计
     */
    public static boolean isUrl(String str) {
        return str != null && URL.matcher(str.trim()).matches();
    }

    /**
     * 去掉所有空白字符（空格、制表符、换行），null 为 null
     */
    public static String replaceBlank(String str) {
        return str == null ? null : str.replaceAll("\\s", EMPTY);
    }
}
