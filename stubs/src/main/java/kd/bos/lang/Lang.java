// Stand-in for the host platform's enum: the languages of the user interface.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of a code; the default language for none or an unknown one. */
    public static Lang from(String code) {
        for (Lang lang : values()) {
            if (lang.name().equals(code)) {
                return lang;
            }
        }
        return zh_CN;
    }
}
