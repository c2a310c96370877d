/*
 * Reads the passive write-back switch from the app parameters as a Boolean, which is false when
 * unset.
 */
package kd.scm.common.util;

/**
 * 采购单据参数
 */
public class ParamBillUtils {

    /** 被动回写：收货数量由外部系统回写 */
    public static Boolean ispassivewriteback() {
        return ParamUtil.getBooleanParam("eae607fb000143ac", "ispassivewriteback");
    }
}
