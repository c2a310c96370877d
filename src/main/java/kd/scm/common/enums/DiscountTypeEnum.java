/*
 * Maps discount modes, including the no-discount case, to the single-letter codes stored in data,
 * read through getVal.
 */
package kd.scm.common.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {
    /** 折扣率(%) */
    DISRATE("A"),
    /** 单位折扣额 */
    UNITDIS("B"),
    /** 无 */
    NULL("C");

    private final String val;

    DiscountTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
