/*
 * Converts between tax-exclusive and tax-inclusive amounts at a scale the caller gives, treating
 * null amounts and rates as zero.
 */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算，税率为百分数（13 表示 13%）
 */
public class CalculateUtils {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** 不含税金额 = 含税金额 / (1 + 税率)，如 113、13 → 100 */
    public static BigDecimal calAmountInTax(BigDecimal taxAmount, BigDecimal taxRate, int scale) {
        // Dividing by 100 always terminates, so this divide without a scale cannot throw.
        BigDecimal rate = BigDecimal.ONE.add(nvl(taxRate).divide(HUNDRED));
        // Rounds half-up at the given scale: 113 at rate 13 gives exactly 100, while 100 at rate
        // 13 and scale 2 gives 100/1.13 = 88.4955… → 88.50.
        return nvl(taxAmount).divide(rate, scale, RoundingMode.HALF_UP);
    }

    /** 含税金额 = 不含税金额 * (1 + 税率)，如 100、13 → 113 */
    public static BigDecimal calTaxAmount(BigDecimal amount, BigDecimal taxRate, int scale) {
        BigDecimal rate = BigDecimal.ONE.add(nvl(taxRate).divide(HUNDRED));
        return nvl(amount).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
