/*
 * Maps reconciliation results to a stored code and a display name, and finds a constant by its
 * code.
 */
package kd.scm.common.enums;

/**
 * 对账状态
 */
public enum CheckStatusEnum {
    /** 无差异 */
    NODIFFERENCE("1", "无差异"),
    /** 有差异 */
    DIFFERENCE("2", "有差异");

    private final String val;
    private final String name;

    CheckStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear scan over the constants; an unknown code or a null input finds no match and returns
     * null.
     */
    public static CheckStatusEnum fromVal(String val) {
        for (CheckStatusEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
