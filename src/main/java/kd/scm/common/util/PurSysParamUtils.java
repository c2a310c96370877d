package kd.scm.common.util;

/**
 * 采购系统参数（bos_parameter，采购应用）
 */
public class PurSysParamUtils {

    /** 是否启用序列号 */
    public static boolean enableSerialNumber() {
        return ParamUtil.getBooleanParam("eae607fb000143ac", "enableserialnumber");
    }
}
