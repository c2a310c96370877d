/*
 * Fills local-currency amounts on entry rows by multiplying source amounts by the row's exchange
 * rate. The row-index overload picks one row from a bill's entry collection and always
 * recalculates it.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 汇率换算
 */
public class ExchrateUtil {

    /**
     * 按分录汇率（entryexchrate，没有时为 1）算本位币金额：localamount、localtax、localtaxamount，分录有这些字段时才写。
     * srcSuffix 是原币字段的后缀，desSuffix 是本位币字段的后缀；overwrite 为否时已有值的不改。
     */
    public static void setLocalPrice(DynamicObject entry, String srcSuffix, String desSuffix, boolean overwrite) {
        Object rateObj = entry.get("entryexchrate" + srcSuffix);
        // A missing, non-BigDecimal or zero rate falls back to 1, which leaves the amounts
        // unchanged.
        BigDecimal rate = rateObj instanceof BigDecimal && ((BigDecimal) rateObj).signum() != 0 ? (BigDecimal) rateObj : BigDecimal.ONE;
        for (String field : new String[]{"amount", "tax", "taxamount"}) {
            String local = "local" + field + desSuffix;
            // Local fields absent from the row type are skipped, not set.
            if (!entry.getDynamicObjectType().getProperties().containsKey(local)) {
                continue;
            }
            Object current = entry.get(local);
            // With overwrite off, only null or zero local values are filled.
            if (!overwrite && current instanceof BigDecimal && ((BigDecimal) current).signum() != 0) {
                continue;
            }
            BigDecimal value = CommonUtil.getBigDecimalPro(entry.get(field + srcSuffix));
            // The result is rounded to two decimals whatever the currency: amount 100 at rate
            // 6.8912 gives 689.12. A missing source amount gives 0.00.
            entry.set(local, value.multiply(rate).setScale(2, RoundingMode.HALF_UP));
        }
    }

    /** 单据分录（entryentity + 后缀）第 row 行的本位币金额，已有值的也重算 */
    public static void setLocalPrice(DynamicObject bill, int row, String srcSuffix, String desSuffix) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity" + srcSuffix);
        // An index outside the collection does nothing.
        if (row >= 0 && row < rows.size()) {
            setLocalPrice(rows.get(row), srcSuffix, desSuffix, true);
        }
    }
}
