// Stand-in for the host platform's class: refuses file paths that climb out of their folder.
package kd.bos.util;

public class FileUtils {
    private FileUtils() {
    }

    public static String checkFileUrl(String url) {
        if (url != null && url.replace('\\', '/').contains("../")) {
            throw new IllegalArgumentException("Illegal file path: " + url);
        }
        return url;
    }
}
