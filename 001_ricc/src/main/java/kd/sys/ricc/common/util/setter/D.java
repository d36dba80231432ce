/*
 * Converts loosely typed values to String, Date, BigDecimal and Boolean. Null input, and blank
 * text for dates and numbers, gives null, except in the boolean converter, which gives false.
 */
package kd.sys.ricc.common.util.setter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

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

    /**
     * 转为日期：日期、毫秒数，或 yyyy-MM-dd[ HH:mm:ss[.SSS]] 文本
     *
     * @return 日期，值为null或空文本时返回null
     */
    public static Date t(Object value) {
        if (value == null || value instanceof Date) {
            // The cast passes a Date through unchanged and turns null into null.
            return (Date) value;
        }
        if (value instanceof Number) {
            // Numbers are read as epoch milliseconds.
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // The pattern is chosen by the length of the trimmed text: up to 10 characters use the
        // date-only pattern, 11 to 19 add time to the second, and longer text adds milliseconds.
        // Text that does not parse is rethrown as IllegalArgumentException.
        String pattern = text.length() > 19 ? "yyyy-MM-dd HH:mm:ss.SSS" : text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /**
     * 转为数值
     *
     * @return 数值，值为null或空文本时返回null
     */
    public static BigDecimal n(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        // Other values go through toString, so text that is not a number makes the BigDecimal
        // constructor throw NumberFormatException.
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /**
     * 转为布尔值：true、"true"、"1" 为真，其余为假
     */
    public static Boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any non-Boolean is compared by its text, so the integer 1 and "TRUE" are true, while
        // null, "0" and "yes" are false.
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
