/*
 * Applies rejection quantities from receipt records to shipping bills in pur_saloutstock. For each
 * bill row with a matching record, it adjusts rejectqty and appends a log row to rejectentry. It
 * then saves all loaded bills in one call.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 回写工具
 */
public class WriteBackUtil {

    /**
     * 部分拒收回写到发货单：记录按发货单分录id（或订单分录id）对应分录；"add" 时累加分录的拒收数量，否则扣减，
     * 并在发货单的拒收记录（rejectentry）上记下这一笔。
     */
    public static void partRejWriteBack(List<Object> poEntryIds, List<Object> saloutBillIds,
                                        HashMap<String, HashMap<String, Object>> records, Object receipts, String mode) {
        // Empty bill ids or empty records end the call before any load or save.
        if (saloutBillIds == null || saloutBillIds.isEmpty() || records == null || records.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("pur_saloutstock", "id,materialentry.rejectqty,rejectentry",
                new QFilter("id", "in", saloutBillIds).toArray());
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                // Records are looked up by bill entry id first and by order entry id second; a row
                // matching neither is left unchanged.
                Map<String, Object> record = records.get(entry.getString("id"));
                if (record == null) {
                    record = records.get(entry.getString("poentryid"));
                }
                if (record == null) {
                    continue;
                }
                BigDecimal qty = CommonUtil.getBigDecimalPro(record.get("rejectqty_rej"));
                BigDecimal old = CommonUtil.getBigDecimalPro(entry.get("rejectqty"));
                // With an old value of 5 and a rejected 2, mode add gives 7 and any other mode
                // gives 3.
                entry.set("rejectqty", "add".equals(mode) ? old.add(qty) : old.subtract(qty));
                // A log row is added in both modes, so a reversal adds a second log entry rather
                // than deleting the first.
                DynamicObject log = bill.getDynamicObjectCollection("rejectentry").addNew();
                log.set("srcentryid", entry.getPkValue());
                for (Map.Entry<String, Object> field : record.entrySet()) {
                    // Record keys lose their "_rej" part, so rejectqty_rej is written to the log
                    // row's rejectqty field.
                    log.set(field.getKey().replace("_rej", ""), field.getValue());
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}
