/*
 * Lists entities whose fields point at other rows of the same entity. It looks up, by entity name,
 * the identifying column and the comma-separated self-referencing fields.
 */
package kd.sys.ricc.common.enums;

/**
 * 自依赖实体：字段引用本实体其他数据（如上级）的实体。导入时，自依赖字段的值等于本行唯一标识列的值时清空，数据不能引用自身。
 */
public enum SelfDependenceEnum {
    /**
     * 物料分组：上级分组
     */
    MATERIAL_GROUP("bd_materialgroup", "number", "parent");

    private final String entityName;
    /** 唯一标识列，如 number */
    private final String targetProp;
    /** 自依赖字段，逗号分隔 */
    private final String props;

    SelfDependenceEnum(String entityName, String targetProp, String props) {
        this.entityName = entityName;
        this.targetProp = targetProp;
        this.props = props;
    }

    /**
     * 实体的唯一标识列，不是自依赖实体时为null
     */
    public static String getTargetPropByEntityName(String entityName) {
        // Unknown names give null here but an empty string from getPropsByEntityName, so callers
        // check each one differently. For example, bd_materialgroup gives number here and parent
        // there.
        for (SelfDependenceEnum value : values()) {
            if (value.entityName.equals(entityName)) {
                return value.targetProp;
            }
        }
        return null;
    }

    /**
     * 实体的自依赖字段，逗号分隔，不是自依赖实体时为空串
     */
    public static String getPropsByEntityName(String entityName) {
        for (SelfDependenceEnum value : values()) {
            if (value.entityName.equals(entityName)) {
                return value.props;
            }
        }
        return "";
    }
}
