/*
 * Maps the states a quality rectification stage moves through, from awaiting feedback to
 * confirmed, to single-letter codes, read through getValue.
 */
package kd.scm.common.enums;

/**
 * 质量整改各阶段（ICA、PCA、验证）的状态
 */
public enum QualityRectificEnum {
    /** 待反馈 */
    PENDINGFEEDBACK("A"),
    /** 待确认 */
    PENDINGCONFIRMATION("B"),
    /** 待重新反馈 */
    PENDINGREFEEDBACK("C"),
    /** 已确认 */
    CONFIRMED("D");

    private final String value;

    QualityRectificEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
