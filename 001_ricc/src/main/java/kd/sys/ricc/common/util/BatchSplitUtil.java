/*
 * Splits a list into consecutive chunks of a fixed size.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 分批工具类
 */
public class BatchSplitUtil {

    private BatchSplitUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 按批次大小顺序拆分集合
     *
     * @param list 待拆分集合
     * @param batchSize 每批条数，须大于0
     * @return 各批次，最后一批可能不足batchSize；集合为空时返回空列表
     */
    public static <T> List<List<T>> splitBatch(List<T> list, int batchSize) {
        if (batchSize <= 0) {
            throw new IllegalArgumentException("batchSize must be greater than 0: " + batchSize);
        }
        List<List<T>> batches = new ArrayList<>();
        // A null list gives no batches, the same as an empty list.
        if (list == null) {
            return batches;
        }
        for (int from = 0; from < list.size(); from += batchSize) {
            // Each batch is copied out of subList, so later changes to the source do not reach it.
            // For example, 5 items with size 2 give [0,1], [2,3], [4].
            batches.add(new ArrayList<>(list.subList(from, Math.min(from + batchSize, list.size()))));
        }
        return batches;
    }
}
