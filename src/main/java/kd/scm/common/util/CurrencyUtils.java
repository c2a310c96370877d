/*
 * Reads the amount precision from a bill's curr field, and uses two decimals when the bill has no
 * currency.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别精度
 */
public class CurrencyUtils {
    /** 单据币别（curr）的金额精度，未设币别时为 2 */
    public static int getAmtPrecision(DynamicObject bill) {
        DynamicObject curr = bill.getDynamicObject("curr");
        return curr == null ? 2 : curr.getInt("amtprecision");
    }
}
