// Stand-in for the host platform's enum: the mode a bill opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
