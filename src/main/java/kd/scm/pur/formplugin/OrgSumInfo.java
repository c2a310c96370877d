/*
 * Holds one organisation and its running tax-inclusive total for the manual reconciliation
 * summary. The total starts at zero and is kept non-null.
 */
package kd.scm.pur.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 手工对账左侧组织汇总：组织及其价税合计
 */
public class OrgSumInfo {
    private DynamicObject org;
    private BigDecimal sumTaxAmount = BigDecimal.ZERO;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public BigDecimal getSumTaxAmount() {
        return sumTaxAmount;
    }

    public void setSumTaxAmount(BigDecimal sumTaxAmount) {
        // Null resets the total to zero, so later calls to add on it never hit null.
        this.sumTaxAmount = sumTaxAmount == null ? BigDecimal.ZERO : sumTaxAmount;
    }

    public void addSumTaxAmount(BigDecimal amount) {
        // Null amounts are skipped: adding 10, null and 5 gives 15.
        if (amount != null) {
            sumTaxAmount = sumTaxAmount.add(amount);
        }
    }
}
