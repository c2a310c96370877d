/*
 * Maps the shelf-life calculation directions to single-letter codes; unlike most of these enums,
 * the accessor here is getValue, not getVal.
 */
package kd.scm.common.enums;

/**
 * 保质期计算方向
 */
public enum CalDirectionEnum {
    /** 双向计算 */
    CALBOTH("A"),
    /** 由生产日期计算到期日期 */
    CALENDDATE("B"),
    /** 由到期日期计算生产日期 */
    CALSTARTDATE("C"),
    /** 不计算 */
    CALNONE("D");

    private final String value;

    CalDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
