// Stand-in for the host platform's class: the grid of a list (key billlistap): its rows and the selected ones.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRowInfo;
    private String entityName;
    private kd.bos.orm.query.QFilter[] filters;
    private String orderBy;

    public ListSelectedRowCollection getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
        this.currentSelectedRowInfo = currentSelectedRowInfo;
    }

    /** Sets what the list shows: the records of an entity that pass the filters, in that order. */
    public void setQuery(String entityName, kd.bos.orm.query.QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** Queries the rows again. */
    public void refresh() {
        rows = new ListSelectedRowCollection();
        for (kd.bos.dataentity.entity.DynamicObject obj : kd.bos.servicehelper.BusinessDataServiceHelper.find(entityName, filters, orderBy, -1)) {
            ListSelectedRow row = new ListSelectedRow(obj.getPkValue());
            String number = kd.bos.entity.property.BasedataProp.numberPropOf(entityName);
            row.setNumber(obj.containsProperty(number) ? obj.getString(number) : null);
            row.setName(obj.containsProperty("name") ? obj.getString("name") : null);
            row.setBillNo(obj.containsProperty("billno") ? obj.getString("billno") : null);
            rows.add(row);
        }
    }
}
