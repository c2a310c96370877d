/*
 * Rebuilds the order reconciliation documents from purchase orders. For each order matching the
 * filters, it finds the reconciliation record with the same bill number or creates one, copies the
 * header, replaces every entry row with the order's current rows, and saves the record. Row
 * statuses are carried over by order row id, so a reconciled row keeps its state across refreshes.
 */
package kd.scm.common.util.check;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 订单对账数据
 */
public class OrderCheckUtil {

    private static final String[] HEAD_FIELDS = {"billno", "billdate", "org", "supplier", "settleorg", "curr", "billstatus"};
    private static final String[] ENTRY_FIELDS = {"material", "qty", "price", "taxamount"};

    /**
     * 按条件（单据日期、供应商、结算组织、对账状态、单据状态）取采购订单，刷新各订单的订单对账数据（与订单同编号）：表头取订单表头，
     * 分录每个订单行一行（poentryid 为订单行id），保留已有行的对账状态 status，新行为 A。
     */
    public static void updateOrderCheckentry(String entity, Map<String, Map<String, Object>> filterMap) {
        // The filter map has the same field → comparator → value shape that Icheck implementations
        // build.
        QFilter[] filters = CommonUtil.getQueryListFilter(filterMap).toArray(new QFilter[0]);
        for (DynamicObject order : BusinessDataServiceHelper.load("pur_order", "id", filters)) {
            DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter("billno", "=", order.getString("billno")).toArray());
            // When several records share the bill number, only the first one is refreshed.
            DynamicObject check = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(entity);
            // Statuses are captured before the rows are cleared; order rows removed since the last
            // refresh disappear along with their status.
            Map<Object, Object> statuses = new HashMap<>(16);
            DynamicObjectCollection rows = check.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                statuses.put(row.get("poentryid"), row.get("status"));
            }
            for (String field : HEAD_FIELDS) {
                check.set(field, order.get(field));
            }
            rows.clear();
            for (DynamicObject orderRow : order.getDynamicObjectCollection("materialentry")) {
                DynamicObject row = rows.addNew();
                row.set("poentryid", orderRow.getPkValue());
                for (String field : ENTRY_FIELDS) {
                    row.set(field, orderRow.get(field));
                }
                Object status = statuses.get(orderRow.getPkValue());
                row.set("status", status == null ? "A" : status);
            }
            // Each order's record is saved separately.
            SaveServiceHelper.save(new DynamicObject[]{check});
        }
    }
}
