// Stand-in for the host platform's class: the run-time configuration of a form or of its list.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private String entityTypeId;
    private final String listFormId;
    private String f7ListFormId;
    private final String bizAppNumber;
    private final List<Plugin> plugins = new ArrayList<>();

    public FormConfig(String entityTypeId, String listFormId, String f7ListFormId, String bizAppNumber) {
        this.entityTypeId = entityTypeId;
        this.listFormId = listFormId;
        this.f7ListFormId = f7ListFormId;
        this.bizAppNumber = bizAppNumber;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The form that shows the list of the entity's records; null when it has no list. */
    public String getListFormId() {
        return listFormId;
    }

    /** The list form used to pick records in a reference (F7) field. */
    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    /** The form's plug-ins, in the order the host creates them. */
    public List<Plugin> getPlugins() {
        return plugins;
    }

    /** A copy with its own plug-in list. */
    public FormConfig copy() {
        FormConfig copy = new FormConfig(entityTypeId, listFormId, f7ListFormId, bizAppNumber);
        copy.getPlugins().addAll(plugins);
        return copy;
    }
}
