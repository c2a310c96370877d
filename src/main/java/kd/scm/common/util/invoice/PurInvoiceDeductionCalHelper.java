/*
 * Works out which invoice entries are deductions and spreads the invoice's deduction total across
 * the remaining entries. Deduction source types come from PurCheckMappingUtils and are cached per
 * page by getDeductBills. separateEntriesByType sorts rows into deduction, voided and normal
 * lists, and calDeduction uses that split to set each normal row's deducted and adjusted amounts.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.CurrencyUtils;
import kd.scm.common.util.cal.CalculateUtils;

/**
 * 扣款计算：哪些来源单据算扣款，分录按普通、扣款分开，发票扣款分摊
 */
public class PurInvoiceDeductionCalHelper {

    private static final String DEDUCT_BILLS = "deductbills";

    /** 作为扣款的来源单据，页面内缓存 */
    public static Set<String> getDeductBills(IPageCache pageCache) {
        // Cached as one comma-joined string; an empty result is cached too, so the lookup runs
        // once per page.
        String cached = pageCache.get(DEDUCT_BILLS);
        if (cached == null) {
            cached = String.join(",", PurCheckMappingUtils.getDeductBill());
            pageCache.put(DEDUCT_BILLS, cached);
        }
        // Returns a new set on each call, so callers may change it without affecting the cache.
        return cached.isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(cached.split(",")));
    }

    /** 单据该分录里源单为扣款单据的行，加入 deductEntries（已在其中的不重复加） */
    public static void addDeductEntrys(String entity, String entryKey, String suffix, DynamicObject bill, List<DynamicObject> deductEntries) {
        // Reads the mapping directly on each call instead of using the page cache.
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // contains matches by object equality, so running this twice over the same entries
            // still adds each row only once.
            if (deductBills.contains(row.getString("srcbilltype" + suffix)) && !deductEntries.contains(row)) {
                deductEntries.add(row);
            }
        }
    }

    /** 分录按源单类型分开：扣款单据的行入 deductEntries（已在其中的不重复加），作废（分录状态 E）的入 otherEntries，其余入 normalEntries */
    public static void separateEntriesByType(List<DynamicObject> entries, Set<String> deductBills, List<DynamicObject> deductEntries,
                                             List<DynamicObject> normalEntries, List<DynamicObject> otherEntries, String suffix) {
        for (DynamicObject row : entries) {
            // The deduction check runs first, so a voided row from a deduction source still counts
            // as a deduction.
            if (deductBills.contains(row.getString("srcbilltype" + suffix))) {
                if (!deductEntries.contains(row)) {
                    deductEntries.add(row);
                }
            } else if ("E".equals(row.getString("entrystatus" + suffix))) {
                otherEntries.add(row);
            } else {
                normalEntries.add(row);
            }
        }
    }

    /**
     * 发票扣款：扣款合计（deductsumtaxamount）= 扣款分录的扣款金额 + 源单为扣款单据的行的价税合计（扣款为负数），
     * 按价税合计比例分摊到其余未作废的行（最后一行取尾差）：deductamount 为该行被扣的金额，调整后价税合计 =
     * 价税合计 - deductamount，调整后税率取行税率，调整后金额按税率从调整后价税合计算出
     */
    public static void calDeduction(IDataModel model, Set<String> deductBills) {
        DynamicObject bill = model.getDataEntity(true);
        BigDecimal deductSum = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("deductentry")) {
            deductSum = deductSum.add(row.getBigDecimal("deducttaxamount"));
        }
        List<DynamicObject> deductRows = new ArrayList<>();
        List<DynamicObject> normalRows = new ArrayList<>();
        // Rows of the second entry use suffix "1"; voided rows go to a throwaway list and get no
        // share.
        separateEntriesByType(bill.getDynamicObjectCollection("entryentity1"), deductBills, deductRows, normalRows, new ArrayList<>(), "1");
        BigDecimal normalSum = BigDecimal.ZERO;
        for (DynamicObject row : deductRows) {
            deductSum = deductSum.add(row.getBigDecimal("actchecktaxamount"));
        }
        for (DynamicObject row : normalRows) {
            normalSum = normalSum.add(row.getBigDecimal("actchecktaxamount"));
        }
        int scale = CurrencyUtils.getAmtPrecision(bill);
        // Deductions are negative, so left starts positive and each share reduces a row's
        // tax-inclusive amount.
        BigDecimal left = deductSum.negate();
        for (int i = 0; i < normalRows.size(); i++) {
            DynamicObject row = normalRows.get(i);
            BigDecimal taxAmount = row.getBigDecimal("actchecktaxamount");
            // Example: deduction −30 with normal rows 100 and 200 (sum 300). The first row gets
            // 30×100/300 = 10.00, left falls to 20, and the last row takes 20, giving 90 and 180.
            // With a zero normal total, every row but the last gets 0 and the last takes the whole
            // amount.
            BigDecimal share = i == normalRows.size() - 1 ? left : normalSum.signum() == 0 ? BigDecimal.ZERO
                    : deductSum.negate().multiply(taxAmount).divide(normalSum, scale, RoundingMode.HALF_UP);
            left = left.subtract(share);
            row.set("deductamount", share);
            row.set("afterdeducttaxamount", taxAmount.subtract(share));
            row.set("afterdeducttax", row.getBigDecimal("taxrate1"));
            // The net amount is derived from the adjusted tax-inclusive amount at the row's tax
            // rate and the currency's amount precision.
            row.set("afterdeductamount", CalculateUtils.calAmountInTax(taxAmount.subtract(share), row.getBigDecimal("taxrate1"), scale));
        }
        // Set even when there are no normal rows to spread the deduction over.
        bill.set("deductsumtaxamount", deductSum);
    }
}
