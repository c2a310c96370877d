/*
 * Maps the two sign-for states to the single-letter codes stored in data, read through getVal.
 */
package kd.scm.common.enums;

/**
 * 签收状态
 */
public enum ConfirmStatusEnum {
    /** 未签收 */
    UNCONFIRM("A"),
    /** 已签收 */
    CONFIRM("B");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
