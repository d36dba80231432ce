// Stand-in for the host platform's class: a drop-down field; items map values to their captions.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    public Map<String, String> getItems() {
        return items;
    }

    public String getItemByName(String value) {
        return items.get(value);
    }

    /** The items with their captions. */
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        items.forEach((value, caption) -> list.add(new ValueMapItem(value, new LocaleString(caption))));
        return list;
    }
}
