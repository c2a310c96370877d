/*
 * Logistics status codes of a delivery bill, each carrying the code string stored on the bill.
 */
package kd.scm.pur.common.enums;

/**
 * 发货单物流状态
 */
public enum LogstatusEnum {
    /** 已拒收（全部退回） */
    REFUSED("D");

    private final String value;

    LogstatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
