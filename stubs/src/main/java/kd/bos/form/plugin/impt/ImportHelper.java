// Stand-in for the host platform's class: helpers of the Excel import and its templates.
package kd.bos.form.plugin.impt;

public class ImportHelper {
    private ImportHelper() {
    }

    /**
     * A column width in 1/256 of a character: the wider of the given width (characters) and the text
     * (a CJK character counts twice), plus the extra characters, at most 255 characters.
     */
    public static int calcColumnWidth(String text, int extra, double colWidth) {
        int chars = 0;
        for (char c : (text == null ? "" : text).toCharArray()) {
            chars += c > 0xff ? 2 : 1;
        }
        return (int) Math.min(255, Math.max(colWidth, chars + extra + 2)) * 256;
    }
}
