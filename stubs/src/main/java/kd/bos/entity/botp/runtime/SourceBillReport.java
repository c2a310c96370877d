// Stand-in for the platform's conversion report of one source bill: converted or why not.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(Object billId, String billNo, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }

    public String getFailMessage() {
        return failMessage;
    }

    @Override
    public String toString() {
        return billNo + (failMessage == null ? "" : ": " + failMessage);
    }
}
