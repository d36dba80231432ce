// Stand-in for the host platform's class: the design-time layout of a form.
package kd.bos.metadata.form;

import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private final String inheritPath;
    private final String entityId;
    private final List<ControlAp<?>> items;

    public FormMetadata(String id, String modelType, String inheritPath, String entityId, List<ControlAp<?>> items) {
        super(id, modelType);
        this.inheritPath = inheritPath;
        this.entityId = entityId;
        this.items = items;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** Comma-separated ids of the forms this one extends; null when it extends none. */
    public String getInheritPath() {
        return inheritPath;
    }

    /** Id of the entity the form edits (its own id unless it is a further layout of another form). */
    public String getEntityId() {
        return entityId;
    }
}
