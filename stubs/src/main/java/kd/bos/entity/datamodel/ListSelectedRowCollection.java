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
}
