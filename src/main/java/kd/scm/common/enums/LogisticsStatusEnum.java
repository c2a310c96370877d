/*
 * Maps the partly and fully stocked-in logistics states to their stored letter codes, read through
 * getVal.
 */
package kd.scm.common.enums;

/**
 * 订单的物流状态（logstatus）
 */
public enum LogisticsStatusEnum {
    /** 部分入库 */
    PARTINSTOCK("E"),
    /** 全部入库 */
    ALLINSTOCK("F");

    private final String val;

    LogisticsStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
