/*
 * Gives the receiving-organisation field key per entity: "rcvorg" for pur_saloutstock, "org" for
 * any other value including null.
 */
package kd.scm.common.util;

/**
 * 单据辅助
 */
public class BillAssistUtil {

    /** 单据的收货组织字段 */
    public static String getReceiveOrgKey(String entity) {
        return "pur_saloutstock".equals(entity) ? "rcvorg" : "org";
    }
}
