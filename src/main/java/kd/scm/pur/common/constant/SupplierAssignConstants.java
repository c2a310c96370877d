package kd.scm.pur.common.constant;

/**
 * 供应商开通协同时传给单据列表页面的参数
 */
public class SupplierAssignConstants {
    /** 供应商id集合（JSON 数组） */
    public static final String SUPPLIERIDS = "supplierids";
    /** 单据日期范围的开始（yyyy-MM-dd HH:mm:ss） */
    public static final String BILLDATERANGESTART = "billdaterangestart";
}
