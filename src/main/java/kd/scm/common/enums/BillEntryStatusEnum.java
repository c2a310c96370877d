/*
 * Maps entry row states to the single-letter codes stored on entry rows, read through getVal.
 */
package kd.scm.common.enums;

/**
 * 分录行状态
 */
public enum BillEntryStatusEnum {
    /** 正常 */
    COMMON("A"),
    /** 已关闭 */
    CLOSED("B");

    private final String val;

    BillEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
