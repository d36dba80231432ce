// Stand-in for the host platform's class: the data model of a form.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds the setter's rows to the entry; returns their indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] created = batchCreateNewEntryRow(entryKey, setter.getRows().size());
        for (int i = 0; i < created.length; i++) {
            int row = created[i];
            setter.getRows().get(i).forEach((key, value) -> setValue(key, value, row));
        }
        return created;
    }
}
