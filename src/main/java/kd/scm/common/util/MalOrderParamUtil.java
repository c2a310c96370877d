/*
 * Reads the mall parameter malversion through ParamUtil and reports whether the default version
 * applies.
 */
package kd.scm.common.util;

/**
 * 商城参数
 */
public class MalOrderParamUtil {

    /** 商城是否为默认版本（商城参数 malversion 未设或为 default） */
    public static boolean getDefaultMalVersion() {
        Object version = ParamUtil.getParamObj("mal", "malversion");
        return version == null || "default".equals(version.toString());
    }
}
