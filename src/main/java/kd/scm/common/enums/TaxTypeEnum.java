/*
 * Maps the three tax calculation modes to the single-letter codes stored in data, read through
 * getVal.
 */
package kd.scm.common.enums;

/**
 * 计税方式：录入含税单价的两种为含税
 */
public enum TaxTypeEnum {
    /** 价外税，录入含税单价 */
    TAXSEXPRICE_INTAX("A"),
    /** 价外税，录入不含税单价 */
    TAXSEXPRICE_EXTAX("B"),
    /** 价内税，录入含税单价 */
    TAXSINPRICE_INTAX("C");

    private final String val;

    TaxTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
