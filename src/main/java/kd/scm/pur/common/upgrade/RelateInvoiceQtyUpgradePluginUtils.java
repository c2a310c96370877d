/*
 * Recomputes the invoiced quantity on reconciliation (check) rows from the invoice lines, and
 * derives a missing approved tax on invoice lines. Both methods run through the shared upgrade
 * helpers, which save only the bills that changed.
 */
package kd.scm.pur.common.upgrade;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关联开票数量升级：对账单行的关联开票数量、发票明细的核准税额。
 */
public class RelateInvoiceQtyUpgradePluginUtils {

    /** 对账单行的关联开票数量 = 开在这张对账单、这个物料上的发票明细数量之和 */
    public static boolean upgradeCheckData(StringBuilder info, String dbKey) {
        DataUpgradePluginUtils.report(info, "pur_check", DataUpgradePluginUtils.upgradeBills("pur_check", null,
                bill -> DataUpgradePluginUtils.eachRow(bill, "materialentry", row -> {
                    // Invoice lines are matched on this check's bill number and the row's
                    // material, with one query per check row.
                    QFilter invoiced = new QFilter("entryentity1.checkbillno1", "=", bill.getString("billno"))
                            .and(new QFilter("entryentity1.material1", "=", row.get("material")));
                    BigDecimal qty = BigDecimal.ZERO;
                    // Example: invoice lines of 3 and 4 for this check and material give 7. With
                    // no matching lines, the quantity is 0.
                    for (DynamicObject line : QueryServiceHelper.query("pur_invoice", "entryentity1.qty1 qty1", invoiced.toArray())) {
                        qty = qty.add(line.getBigDecimal("qty1"));
                    }
                    // compareTo ignores scale, so 7 and 7.00 count as equal and that row is not
                    // rewritten.
                    if (qty.compareTo(row.getBigDecimal("relateinvoiceqty")) == 0) {
                        return false;
                    }
                    row.set("relateinvoiceqty", qty);
                    return true;
                })));
        return true;
    }

    /** 发票明细的核准税额：为零而价税合计不为零的行 = 核准价税合计 - 核准金额 */
    public static boolean upgradeInvoiceActchecktaxData(StringBuilder info, String dbKey) {
        DataUpgradePluginUtils.report(info, "pur_invoice", DataUpgradePluginUtils.upgradeBills("pur_invoice", null,
                bill -> DataUpgradePluginUtils.eachRow(bill, "entryentity1", row -> {
                    // Lines that already have a tax, or that have a zero tax-included total, are
                    // skipped. Example: approved total 113 minus approved amount 100 sets a tax of
                    // 13.
                    if (row.getBigDecimal("actchecktax").signum() != 0 || row.getBigDecimal("actchecktaxamount").signum() == 0) {
                        return false;
                    }
                    row.set("actchecktax", row.getBigDecimal("actchecktaxamount").subtract(row.getBigDecimal("actcheckamount")));
                    return true;
                })));
        return true;
    }
}
