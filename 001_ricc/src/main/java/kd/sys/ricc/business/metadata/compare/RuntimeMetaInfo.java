/*
 * Serializable holder of one form's runtime metadata, filled by MetaDataCompareHelper. It holds
 * the metadata id, form number, model type, the inherit path when extensions are compared, and the
 * entity's property names.
 */
package kd.sys.ricc.business.metadata.compare;

import java.io.Serializable;
import java.util.List;

/**
 * 表单的运行时元数据信息
 */
public class RuntimeMetaInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Metadata id resolved from the form number.
     */
    private String id;
    private String number;
    private String modelType;
    /** 继承的元数据，比较扩展时才有 */
    private String inheritPath;
    /** 实体的字段 */
    private List<String> fields;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        // The list reference is stored as given, so later changes to the caller's list show here.
        this.fields = fields;
    }
}
