// Stand-in for the host platform's class: a field on a form or in an entry.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    /** Visibility set per show mode key. */
    public final Map<String, Boolean> visible = new HashMap<>();

    public String getFieldKey() {
        return getKey();
    }

    public void setVisible(String key, boolean value) {
        visible.put(key, value);
    }
}
