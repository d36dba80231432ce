// Stand-in for the host platform's class: turns a filter condition into a QFilter on an entity.
// The rows are joined from first to last with their logic ((r1 and r2) or r3 ...); a condition without rows
// matches every record. A row whose field is not a property of the entity throws.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        QFilter result = null;
        List<SimpleFilterRow> rows = condition == null ? null : condition.getFilterRow();
        for (SimpleFilterRow row : rows == null ? List.<SimpleFilterRow>of() : rows) {
            String field = row.getFieldName() == null ? "" : row.getFieldName().trim();
            if (entityType.getProperties().get(field.split("\\.")[0]) == null) {
                throw new IllegalArgumentException("No property " + field + " in " + entityType.getName());
            }
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            QFilter filter = new QFilter(field, cp, value(cp, row.getValue()));
            if (result == null) {
                result = filter;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                result.or(filter);
            } else {
                result.and(filter);
            }
        }
        qFilter = result == null ? new QFilter("1", "is not null", -1) : result;
    }

    private static Object value(String cp, List<Object> values) {
        if ("in".equals(cp) || "not in".equals(cp)) {
            return values == null ? List.of() : values;
        }
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The built filter; null before buildFilter. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
