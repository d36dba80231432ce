// Stand-in for the host platform's interface: a source of rows for a data set.
package kd.bos.algo;

import java.util.List;

public interface Input {
    RowMeta getRowMeta();

    /** The rows, each value in its column's order. */
    List<Object[]> getRows();
}
