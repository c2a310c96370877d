package kd.scm.common.constant;

/**
 * 预置数据的id
 */
public class InitDataConstant {
    /** 业务类型：VMI采购 */
    public static final Long BUSINESSTYPE_VMI_ID = 1101L;
    /** 业务类型：VMI退货 */
    public static final Long BUSINESSTYPE_REVMI_ID = 1102L;
}
