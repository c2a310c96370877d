/*
 * Maps the bill lifecycle states, from saved through cancelled, to the single-letter codes stored
 * on bills, read through getVal.
 */
package kd.scm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C"),
    /** 已关闭 */
    CLOSED("D"),
    /** 已作废 */
    CANCELED("E");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
