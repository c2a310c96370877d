/*
 * Reads an scm system parameter, stored at organisation 0, as an on/off switch.
 */
package kd.scm.common.util;

/**
 * 供应链配置开关（bos_parameter，应用 scm，不分组织）
 */
public class ParamConfigUtil {

    public static boolean getCacheBooleanParamConfig(String key) {
        String value = ParamUtil.getSysCtrlParam("scm", key);
        // "1" or "true" in any letter case gives true; null or any other text gives false.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }
}
