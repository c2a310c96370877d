package kd.scm.common.util.invoice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 扣款计算：哪些来源单据算扣款，分录按普通、扣款分开
 */
public class PurInvoiceDeductionCalHelper {

    private static final String DEDUCT_BILLS = "deductbills";

    /** 作为扣款的来源单据，页面内缓存 */
    public static Set<String> getDeductBills(IPageCache pageCache) {
        String cached = pageCache.get(DEDUCT_BILLS);
        if (cached == null) {
            cached = String.join(",", PurCheckMappingUtils.getDeductBill());
            pageCache.put(DEDUCT_BILLS, cached);
        }
        return cached.isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(cached.split(",")));
    }

    /** 单据该分录里源单为扣款单据的行，加入 deductEntries（已在其中的不重复加） */
    public static void addDeductEntrys(String entity, String entryKey, String suffix, DynamicObject bill, List<DynamicObject> deductEntries) {
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            if (deductBills.contains(row.getString("srcbilltype" + suffix)) && !deductEntries.contains(row)) {
                deductEntries.add(row);
            }
        }
    }

    /** 分录按源单类型分开：扣款单据的行入 deductEntries（已在其中的不重复加），作废（分录状态 E）的入 otherEntries，其余入 normalEntries */
    public static void separateEntriesByType(List<DynamicObject> entries, Set<String> deductBills, List<DynamicObject> deductEntries,
                                             List<DynamicObject> normalEntries, List<DynamicObject> otherEntries, String suffix) {
        for (DynamicObject row : entries) {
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
}
