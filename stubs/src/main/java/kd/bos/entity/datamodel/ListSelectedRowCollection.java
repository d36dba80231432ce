// Stand-in for the host platform's class: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    /** The rows as JSON. */
    public String serialize() {
        return com.alibaba.fastjson.JSON.toJSONString(this);
    }

    /** The rows of serialize(); whole-number keys come back as long. */
    public static ListSelectedRowCollection deSerialize(String json) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(com.alibaba.fastjson.JSON.parseArray(json, ListSelectedRow.class));
        for (ListSelectedRow row : rows) {
            if (row.getPrimaryKeyValue() instanceof Integer) {
                row.setPrimaryKeyValue(((Integer) row.getPrimaryKeyValue()).longValue());
            }
        }
        return rows;
    }
}
