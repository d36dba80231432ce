// Stand-in for the host platform's class: a stored filter condition, serialised as JSON:
//   {"filterCondition": {"filterRow": [{"fieldName": "number", "compareType": "=", "value": ["A01"], "logic": "and"}, ...]}}
// FilterBuilder turns it into a QFilter.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
