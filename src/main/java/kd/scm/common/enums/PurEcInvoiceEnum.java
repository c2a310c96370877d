/*
 * Maps e-commerce invoicing states to numeric string codes; the defined codes are 1, 2, 4, 5 and
 * 6, with no constant for 3.
 */
package kd.scm.common.enums;

/**
 * 电商开票状态
 */
public enum PurEcInvoiceEnum {
    /** 待申请 */
    PREREQUEST("1"),
    /** 已申请 */
    REQUESTED("2"),
    /** 开票失败 */
    INVOICEFAILED("4"),
    /** 驳回 */
    REJECT("5"),
    /** 已取消 */
    CANCEL("6");

    private final String val;

    PurEcInvoiceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
