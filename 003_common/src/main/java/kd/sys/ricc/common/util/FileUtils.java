package kd.sys.ricc.common.util;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtils {

    private FileUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static File createFile(String path) {
        return new File(path);
    }
}
