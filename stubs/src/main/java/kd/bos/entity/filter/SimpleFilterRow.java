// Stand-in for the host platform's class: one row of a filter condition.
//   fieldName    a property of the entity, dotted into references and entries (e.g. "createorg.number")
//   compareType  a QFilter operator: =, !=, >, >=, <, <=, like, in, not in, is null, is not null
//   value        the compared values; "in"/"not in" use them all, the other operators the first
//   logic        "and" (default) or "or": how the row joins the rows before it
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private List<Object> value = new ArrayList<>();
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
