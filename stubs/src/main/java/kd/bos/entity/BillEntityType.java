// Stand-in for the host platform's class: the entity type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billStatus;
    private String billNo;
    private String billParameter;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillParameter() {
        return billParameter;
    }

    public void setBillParameter(String billParameter) {
        this.billParameter = billParameter;
    }
}
