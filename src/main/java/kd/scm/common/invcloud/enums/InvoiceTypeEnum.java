/*
 * Maps invoice type codes to constants; its single constant carries the code "30", read back
 * through getVal.
 */
package kd.scm.common.invcloud.enums;

/**
 * 发票类型（按发票类型编码）
 */
public enum InvoiceTypeEnum {
    /** 形式发票 */
    INVOICETYPE30("30");

    private final String val;

    InvoiceTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
