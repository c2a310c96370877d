/*
 * Maps each stage of a quality rectification bill to a lowercase string, read through getValue,
 * from start through ICA, PCA and verify to finish.
 */
package kd.scm.common.enums;

/**
 * 质量整改单所处阶段，值为状态页签标识的前缀
 */
public enum QualityRectificStatusEnum {
    /** 发起 */
    START("start"),
    /** 临时措施 */
    ICA("ica"),
    /** 永久措施 */
    PCA("pca"),
    /** 验证 */
    VILIFY("vilify"),
    /** 完成 */
    FINISH("finish");

    private final String value;

    QualityRectificStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
