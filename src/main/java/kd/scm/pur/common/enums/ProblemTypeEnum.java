/*
 * Outcome codes for quality rectification problem points, each pairing a stored code with its
 * display text.
 */
package kd.scm.pur.common.enums;

/**
 * 质量整改处理结果（问题点类型）
 */
public enum ProblemTypeEnum {
    CONFIRMED("1", "确认"),
    PENDINGREFEEDBACK("2", "退回重新反馈"),
    ICAPCACONFIRMED("3", "ICA和PCA同时确认");

    private final String value;

    private final String desc;

    ProblemTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
