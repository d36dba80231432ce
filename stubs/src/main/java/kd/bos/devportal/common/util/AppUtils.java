// Stand-in for the host platform's class: deletes a file or a folder with all it holds.
package kd.bos.devportal.common.util;

import java.io.File;

public class AppUtils {
    private AppUtils() {
    }

    public static void deleteKd(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        file.delete();
    }
}
