// Stand-in for the host platform's class: the grid of an entry, with its focused row and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<FieldEdit> fieldEdits = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    /** Column properties set by plug-ins, as column#property. */
    public final Map<String, Object> columnProperties = new HashMap<>();
    private int[] selectedRows = new int[0];

    /** The grid's row state. */
    public static class EntryState {
        private int focusRow;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public List<FieldEdit> getFieldEdits() {
        return fieldEdits;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void setColumnProperty(String key, String property, Object value) {
        columnProperties.put(key + "#" + property, value);
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectedRows = rows;
        entryState.setFocusRow(focusRow);
    }

    public int[] getSelectRows() {
        return selectedRows;
    }
}
