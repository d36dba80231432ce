// Stand-in for the host platform's class: the editor of a large text field; it records the detail box it was asked to open.
package kd.bos.form.field;

import java.util.Map;

public class LargeTextEdit extends TextEdit {
    private Map<String, Object> detail;

    /** Opens the full text in a detail box; "lock" true shows it read-only. */
    public void detailClick(Map<String, Object> args) {
        detail = args;
    }

    public Map<String, Object> getDetail() {
        return detail;
    }
}
