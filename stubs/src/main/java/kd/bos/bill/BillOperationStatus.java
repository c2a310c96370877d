// Stand-in for the platform's bill status of a bill form.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, AUDIT, SUBMIT
}
