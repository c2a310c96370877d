/*
 * Back-fills fields added later on existing bills. Each public method passes a per-bill predicate
 * to upgradeBills, which loads the bills, keeps those the predicate changed and saves them in one
 * call. eachRow applies a per-row predicate to an entry collection. report appends the
 * changed-bill count for an entity to info. The other upgrade classes in this package reuse these
 * package-private helpers.
 */
package kd.scm.pur.common.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.DiscountTypeEnum;

/**
 * 旧数据升级：把早先保存的单据补齐后来加上的字段。dbKey 为单据所在的库；billIds 为空时升级全部单据。
 */
public class DataUpgradePluginUtils {

    /** 折扣方式：没有折扣方式的行，有折扣率时为折扣率(%)，否则为无 */
    public static boolean upgradeDiscounttype(String dbKey, StringBuilder info, Collection<Object> billIds) {
        // These four entities are upgraded with the same row rule. Each entity is loaded, saved
        // and reported separately.
        for (String entity : new String[]{"pur_order", "pur_receipt", "pur_instock", "pur_return"}) {
            report(info, entity, upgradeBills(entity, billIds, bill -> eachRow(bill, "materialentry", row -> {
                if (!isBlank(row.get("discounttype"))) {
                    return false;
                }
                // A row with dctrate 5 gets DISRATE. A row with dctrate 0 gets NULL. Rows that
                // already have a discount type are left untouched.
                boolean rate = row.getBigDecimal("dctrate").signum() != 0;
                row.set("discounttype", rate ? DiscountTypeEnum.DISRATE.getVal() : DiscountTypeEnum.NULL.getVal());
                return true;
            })));
        }
        // The result is true regardless of how many bills changed.
        return true;
    }

    /** 对账单的核准单价、金额：都为零的行取行上的单价、金额 */
    public static boolean upgradeActcheckpriceOrAmount(String dbKey, StringBuilder info, Collection<Object> billIds) {
        report(info, "pur_check", upgradeBills("pur_check", billIds, bill -> eachRow(bill, "materialentry", row -> {
            // A row is skipped if it already has a nonzero approved price or amount, or if both
            // price and amount are zero so there is nothing to copy.
            if (row.getBigDecimal("actcheckprice").signum() != 0 || row.getBigDecimal("actcheckamount").signum() != 0
                    || row.getBigDecimal("price").signum() == 0 && row.getBigDecimal("amount").signum() == 0) {
                return false;
            }
            // The approved price, tax-included price, amount, tax and tax-included amount are all
            // copied together, keeping the approved figures consistent with each other.
            for (String[] pair : new String[][]{{"actcheckprice", "price"}, {"actchecktaxprice", "taxprice"},
                    {"actcheckamount", "amount"}, {"actchecktax", "tax"}, {"actchecktaxamount", "taxamount"}}) {
                row.set(pair[0], row.getBigDecimal(pair[1]));
            }
            return true;
        })));
        return true;
    }

    /** 订单行的收货组织：没有的取表头的收货组织 */
    public static boolean upgradePurStockOrg(String dbKey, StringBuilder info) {
        // && short-circuits, so a bill without a header receiving organization is not changed and
        // its rows are not visited.
        report(info, "pur_order", upgradeBills("pur_order", null, bill -> bill.get("rcvorg") != null
                && eachRow(bill, "materialentry", row -> {
                    if (row.get("entryrcvorg") != null) {
                        return false;
                    }
                    row.set("entryrcvorg", bill.get("rcvorg"));
                    return true;
                })));
        return true;
    }

    /** 发票的对账单号：没有的取明细行的对账单号 */
    public static boolean updateInvoiceCheckNo(String dbKey, StringBuilder info, Collection<Object> billIds) {
        report(info, "pur_invoice", upgradeBills("pur_invoice", billIds, bill -> {
            // Distinct check numbers are kept in line order. Example: lines C1, C2, C1 give
            // "C1,C2".
            Set<String> checkNos = new LinkedHashSet<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity1")) {
                if (!isBlank(row.get("checkbillno1"))) {
                    checkNos.add(row.getString("checkbillno1"));
                }
            }
            // An invoice that already has a header check number, or whose lines carry none, is not
            // changed.
            if (!isBlank(bill.get("checkbillno")) || checkNos.isEmpty()) {
                return false;
            }
            bill.set("checkbillno", String.join(",", checkNos));
            return true;
        }));
        return true;
    }

    /** 发票明细的发票类型：没有的取表头的发票类型 */
    public static boolean updateInvoiceInvoiceType(String dbKey, StringBuilder info) {
        report(info, "pur_invoice", upgradeBills("pur_invoice", null, bill -> bill.get("invtypeid") != null
                && eachRow(bill, "entryentity", row -> {
                    if (row.get("invoicetype") != null) {
                        return false;
                    }
                    row.set("invoicetype", bill.get("invtypeid"));
                    return true;
                })));
        return true;
    }

    /** 协同订单行的剩余可发数量：订货数量减已发货数量，不小于零 */
    public static boolean updatePurorderreavailableqty(String dbKey, StringBuilder info, Collection<Object> billIds) {
        report(info, "scp_order", upgradeBills("scp_order", billIds, bill -> eachRow(bill, "materialentry", row -> {
            // Example: qty 5 and sumoutstockqty 7 give -2, clamped to 0. The row is saved only
            // when that differs from the stored value.
            BigDecimal left = row.getBigDecimal("qty").subtract(row.getBigDecimal("sumoutstockqty")).max(BigDecimal.ZERO);
            if (left.compareTo(row.getBigDecimal("reavailableqty")) == 0) {
                return false;
            }
            row.set("reavailableqty", left);
            return true;
        })));
        return true;
    }

    /** 逐张单据升级，改动过的保存；返回升级的单据数 */
    static int upgradeBills(String entity, Collection<Object> billIds, Predicate<DynamicObject> upgrade) {
        // A null billIds builds no id filter. A non-null collection limits the load to those ids.
        QFilter[] filters = billIds == null ? null : new QFilter("id", "in", billIds).toArray();
        List<DynamicObject> changed = new ArrayList<>();
        // An empty select-field string is passed to the load.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "", filters)) {
            if (upgrade.test(bill)) {
                changed.add(bill);
            }
        }
        // All changed bills are saved in a single call after the loop. The count returned is the
        // number of bills changed, not the number of rows.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return changed.size();
    }

    /** 对每一行升级，有一行改动即为 true */
    static boolean eachRow(DynamicObject bill, String entryKey, Predicate<DynamicObject> upgrade) {
        boolean changed = false;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // |= does not short-circuit, so every row is visited and upgraded even after an
            // earlier row has already changed.
            changed |= upgrade.test(row);
        }
        return changed;
    }

    static void report(StringBuilder info, String entity, int count) {
        info.append(entity).append("：升级").append(count).append("张单据。");
    }

    /**
     * Whitespace-only values count as blank, so such fields are overwritten as if they were empty.
     */
    static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
