// Stand-in for the host platform's class: rows in memory with their columns.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    public DataSet(RowMeta rowMeta, List<Object[]> values) {
        this.rowMeta = rowMeta;
        Field[] fields = rowMeta.getFields();
        for (Object[] value : values) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = fields[i].getDataType().convert(value[i]);
            }
            rows.add(new Row(rowMeta, row));
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }
}
