/*
 * Formats the time between two millisecond timestamps as minutes plus seconds with three decimals.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 耗时工具类
 */
public class TimeCostUtil {

    private TimeCostUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 开始到结束的耗时，如 1分5.120秒
     */
    public static String getUsedTime(long startTime, long endTime) {
        long used = endTime - startTime;
        // Whole minutes are taken first and the remainder is shown as seconds; e.g. 65120 ms gives
        // 1 and "5.120", formatted as 1分5.120秒, while 5120 ms has no minutes and gives only
        // 5.120秒.
        long minutes = used / 60000;
        String seconds = String.format("%.3f", (used % 60000) / 1000.0);
        return minutes > 0
                ? String.format(ResManager.loadKDString("%1$d分%2$s秒", "TimeCostUtil_0", "sys-ricc-common"), minutes, seconds)
                : String.format(ResManager.loadKDString("%s秒", "TimeCostUtil_1", "sys-ricc-common"), seconds);
    }
}
