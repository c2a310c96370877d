/*
 * Defines only the finished confirmation state and its stored letter code, read through getVal.
 */
package kd.scm.common.enums;

/**
 * 退货/售后申请的确认状态（cfmstatus）
 */
public enum ReturnStatusEnum {
    /** 已完成 */
    FINISH("C");

    private final String val;

    ReturnStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
