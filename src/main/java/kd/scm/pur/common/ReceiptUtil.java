/*
 * Filters delivery-detail rows down to those whose purchase-order entry is still open. It queries
 * the order status and entry status once for all rows, then keeps the rows whose entry id was not
 * found closed.
 */
package kd.scm.pur.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 收货工具
 */
public class ReceiptUtil {

    /** 可下推的明细行：去掉订单行或订单已关闭的行（poentryid+后缀 为订单核心分录id） */
    public static List<DynamicObject> getAvailableData(List<DynamicObject> rows, String suffix) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            // Ids are compared as strings on both sides, so numeric and string id values still
            // match.
            ids.add(String.valueOf(row.get("poentryid" + suffix)));
        }
        Set<String> closed = new HashSet<>();
        QFilter filter = new QFilter("materialentry.poentryid", "in", ids);
        for (DynamicObject order : QueryServiceHelper.query("pur_order", "billstatus,materialentry.poentryid poentryid,materialentry.entrystatus entrystatus", filter.toArray())) {
            // An entry counts as closed if either the whole order or that entry is closed. Ids not
            // found by the query are treated as open.
            if (BillStatusEnum.CLOSED.getVal().equals(order.getString("billstatus")) || BillEntryStatusEnum.CLOSED.getVal().equals(order.getString("entrystatus"))) {
                closed.add(order.getString("poentryid"));
            }
        }
        List<DynamicObject> available = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Rows keep their input order. Example: with rows for entries 11 and 12 where only 12
            // is closed, just the row for 11 is returned.
            if (!closed.contains(String.valueOf(row.get("poentryid" + suffix)))) {
                available.add(row);
            }
        }
        return available;
    }
}
