/*
 * Maps each e-commerce platform to the string code stored in data, read through getVal.
 */
package kd.scm.common.ecapi.enums;

/**
 * 电商平台
 */
public enum EcPlatformEnum {
    /** 自建商城（非外部电商） */
    ECPLATFORM_SELF("0"),
    /** 京东 */
    ECPLATFORM_JD("1");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
