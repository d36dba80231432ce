// Stand-in for the host platform's class: an operation invoked from a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    private kd.bos.entity.datamodel.ListSelectedRow listFocusRow;

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    /** The focused row of the list the operation runs on. */
    public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(kd.bos.entity.datamodel.ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
