// Stand-in for the host platform's class: design-time metadata of a form or entity.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private final String id;
    private final String modelType;

    protected AbstractMetadata(String id, String modelType) {
        this.id = id;
        this.modelType = modelType;
    }

    public String getId() {
        return id;
    }

    /** BillFormModel, BaseFormModel, DynamicFormModel, ... */
    public String getModelType() {
        return modelType;
    }
}
