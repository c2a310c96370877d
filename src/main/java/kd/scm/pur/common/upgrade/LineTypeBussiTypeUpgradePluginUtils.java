/*
 * Fills a missing header business type and missing row line types with the default records. Each
 * public method applies the same rule to one bill entity and its entry key, through the shared
 * helpers in DataUpgradePluginUtils.
 */
package kd.scm.pur.common.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 行类型、业务类型升级：没有业务类型的单据取默认业务类型（bd_biztype），没有行类型的行取默认行类型（bd_linetype）。
 */
public class LineTypeBussiTypeUpgradePluginUtils {

    public static boolean upgradeOrderData(StringBuilder info, String dbKey) {
        return upgrade(info, "pur_order", "materialentry");
    }

    public static boolean upgradeReceiptData(StringBuilder info, String dbKey) {
        return upgrade(info, "pur_receipt", "materialentry");
    }

    public static boolean upgradeInstockData(StringBuilder info, String dbKey) {
        return upgrade(info, "pur_instock", "materialentry");
    }

    public static boolean upgradePurReturnData(StringBuilder info, String dbKey) {
        return upgrade(info, "pur_return", "materialentry");
    }

    public static boolean upgradeCheckData(StringBuilder info, String dbKey) {
        return upgrade(info, "pur_check", "materialentry");
    }

    public static boolean upgradeInvioceData(StringBuilder info, String dbKey) {
        return upgrade(info, "pur_invoice", "entryentity1");
    }

    private static boolean upgrade(StringBuilder info, String entity, String entryKey) {
        // The defaults are loaded once per call, and that same record is set on every bill and
        // row.
        DynamicObject bizType = defaultOf("bd_biztype");
        DynamicObject lineType = defaultOf("bd_linetype");
        // If either default is missing, nothing is upgraded. A message is appended and the method
        // returns false.
        if (bizType == null || lineType == null) {
            info.append("没有默认的业务类型或行类型，不能升级。");
            return false;
        }
        DataUpgradePluginUtils.report(info, entity, DataUpgradePluginUtils.upgradeBills(entity, null, bill -> {
            // The header change is remembered but not returned yet, so that the rows below are
            // still processed.
            boolean changed = bill.get("businesstype") == null;
            if (changed) {
                bill.set("businesstype", bizType);
            }
            // eachRow is the left operand of ||, so it always runs. Putting changed first would
            // skip the rows whenever the header was set.
            return DataUpgradePluginUtils.eachRow(bill, entryKey, row -> {
                if (row.get("linetype") != null) {
                    return false;
                }
                row.set("linetype", lineType);
                return true;
            }) || changed;
        }));
        return true;
    }

    private static DynamicObject defaultOf(String entity) {
        // When several records are marked default, the first one returned is used.
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id,number,name", new QFilter("isdefault", "=", Boolean.TRUE).toArray());
        return found.length == 0 ? null : found[0];
    }
}
