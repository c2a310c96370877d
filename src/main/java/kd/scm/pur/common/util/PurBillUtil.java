/*
 * Helpers for purchase-bill entry rows linked to order entries through poentryid. They convert a
 * row quantity into the base unit, and check whether the cumulative quantity for an order entry
 * exceeds the order quantity. They also restore a row quantity and recompute its base quantity.
 * orderQty and shipped read the order quantity and the quantity already used, and both
 * compareQtyAndSumQty and resetQty rely on them.
 */
package kd.scm.pur.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 采购单据分录工具：基本数量换算、超订单数量检查、数量恢复
 */
public class PurBillUtil {

    /** 行的数量（qty，单位 unit）换算成基本数量（basicqty，基本单位 basicunit，缺省取物料的基本单位） */
    public static void updateEntryBasicQtyByLineIndex(DynamicObject row) {
        updateEntryBasicQtyByLineIndex("qty", "basicqty", row);
    }

    /** 同上，数量和基本数量取给定字段 */
    public static void updateEntryBasicQtyByLineIndex(String qtyProp, String basicQtyProp, DynamicObject row) {
        DynamicObject material = row.getDynamicObject("material");
        DynamicObject basicUnit = row.getDynamicObject("basicunit");
        // A base unit already on the row takes precedence. The material's base unit is used only
        // when the row has none.
        if (basicUnit == null && material != null) {
            basicUnit = material.getDynamicObject("baseunit");
        }
        BigDecimal basicQty = CommonUtil.getDesQtyConv(material, row.getDynamicObject("unit"), row.getBigDecimal(qtyProp), basicUnit);
        // When the conversion gives null, the base-quantity field keeps its previous value.
        if (basicQty != null) {
            row.set(basicQtyProp, basicQty);
        }
    }

    /** 行的源订单分录（poentryid）累计发货数量（其它单据加本单各行）是否将超过订单数量 */
    public static boolean compareQtyAndSumQty(DynamicObject bill, int row) {
        BigDecimal orderQty = orderQty(bill, row);
        // A row without an order entry, or whose order entry is not found, never counts as
        // exceeding. Example: order 100, other bills 60, this bill 50 gives 110 > 100, which is
        // true.
        return orderQty != null && shipped(bill, row, true).compareTo(orderQty) > 0;
    }

    /** 把行数量恢复为给定数量并重算基本数量；不给数量时恢复为行原来保存的数量，新行则为订单还可发的数量 */
    public static void resetQty(DynamicObject bill, BigDecimal qty, int row) {
        DynamicObject entry = bill.getDynamicObjectCollection("materialentry").get(row);
        if (qty == null) {
            // The bill is reloaded from storage to find the quantity that was last saved for this
            // row, matched by entry primary key.
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
            for (DynamicObject r : saved == null ? java.util.Collections.<DynamicObject>emptyList() : saved.getDynamicObjectCollection("materialentry")) {
                if (r.getPkValue().equals(entry.getPkValue())) {
                    qty = r.getBigDecimal("qty");
                }
            }
        }
        // Reached when the row was never saved. Example: order 100 with 70 used elsewhere and on
        // the other rows gives 30, clamped at zero. Without an order, the current quantity is
        // kept.
        if (qty == null) {
            BigDecimal orderQty = orderQty(bill, row);
            qty = orderQty == null ? entry.getBigDecimal("qty") : orderQty.subtract(shipped(bill, row, false)).max(BigDecimal.ZERO);
        }
        entry.set("qty", qty);
        // The base quantity is recomputed from the restored quantity with the default field names.
        updateEntryBasicQtyByLineIndex(entry);
    }

    private static BigDecimal orderQty(DynamicObject bill, int row) {
        Object poEntryId = bill.getDynamicObjectCollection("materialentry").get(row).get("poentryid");
        // The order quantity is looked up by order-entry id. A null poentryid skips the query and
        // gives null.
        DynamicObject order = poEntryId == null ? null : QueryServiceHelper.queryOne("pur_order", "materialentry.qty qty",
                new QFilter("materialentry.id", "=", poEntryId).toArray());
        return order == null ? null : order.getBigDecimal("qty");
    }

    /** 同一订单分录在其它单据上的发货数量，加上本单各行（不含本行时 withRow 为 false） */
    private static BigDecimal shipped(DynamicObject bill, int row, boolean withRow) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
        Object poEntryId = rows.get(row).get("poentryid");
        // Bills of the same entity, other than this one, that reference the same order entry.
        QFilter others = new QFilter("materialentry.poentryid", "=", poEntryId).and(new QFilter("id", "!=", bill.getPkValue()));
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject r : QueryServiceHelper.query(bill.getDataEntityType().getName(), "materialentry.qty qty", others.toArray())) {
            sum = sum.add(r.getBigDecimal("qty"));
        }
        for (int i = 0; i < rows.size(); i++) {
            // Rows of the current bill are matched by comparing poentryid as strings. withRow
            // false leaves out the row being reset, so its own quantity is not counted against
            // itself.
            if ((withRow || i != row) && String.valueOf(poEntryId).equals(rows.get(i).getString("poentryid"))) {
                sum = sum.add(rows.get(i).getBigDecimal("qty"));
            }
        }
        return sum;
    }
}
