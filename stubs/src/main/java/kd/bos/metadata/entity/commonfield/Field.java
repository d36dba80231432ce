// Stand-in for the host platform's class: a field of an entity's design-time metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private String fieldName;
    private final Features features = new Features();

    /** The database column; blank when the field is not saved. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Features getFeatures() {
        return features;
    }

    /** What a user may do with the field. */
    public static class Features {
        private boolean importable = true;

        public boolean isImportable() {
            return importable;
        }

        public void setImportable(boolean importable) {
            this.importable = importable;
        }
    }
}
