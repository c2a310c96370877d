/*
 * Reads two app parameters for the current organisation: the serial-number switch and the status
 * given to generated check bills.
 */
package kd.scm.common.util;

/**
 * 采购系统参数（bos_parameter，采购应用）
 */
public class PurSysParamUtils {

    /** 是否启用序列号 */
    public static boolean enableSerialNumber() {
        return ParamUtil.getBooleanParam("eae607fb000143ac", "enableserialnumber");
    }

    /** 生成的对账单状态：A 暂存、B 已提交、C 已审核；没设时为暂存 */
    public static String checkbillstatus() {
        Object value = ParamUtil.getParamObj("eae607fb000143ac", "checkbillstatus");
        // Surrounding spaces are trimmed, so " B " yields "B".
        return value == null || value.toString().trim().isEmpty() ? "A" : value.toString().trim();
    }
}
