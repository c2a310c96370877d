/*
 * Reads mall settings and pushes source entries into new target bills. doAutoPushAndAudit loads
 * the source bills and creates one single-row target bill for each delivery-info object given for
 * a requested entry. It saves each target, then calls writeBackSalOut to add the received quantity
 * to the matching pur_saloutstock entry.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 商城订单工具
 */
public class MalOrderUtil {

    /** 商城默认币别（id）：应用参数 mal.defaultcurrency，未设时为 null */
    public static String getDefaultCurrency() {
        Object currency = ParamUtil.getParamObj("mal", "defaultcurrency");
        return currency == null ? null : currency.toString();
    }

    /**
     * 把源单分录自动下推为目标单并审核。customParams 按源分录id 给出一组发货信息（JSON：qty_, lot_, suplot_,
     * proddate_, duedate_, saloutNo_, saloutId_, saloutEntryId_ 加源分录id 后缀）；按行拆单时每组信息生成一张目标单，
     * 并回写发货单分录的已收货数量。返回生成的目标单。
     */
    public static List<DynamicObject> doAutoPushAndAudit(String srcEntity, String targetEntity, String entryKey, List<String> srcEntryIds,
                                                         String selectFields, boolean audit, Map<String, String> customParams) {
        List<DynamicObject> targets = new ArrayList<>();
        // selectFields must cover org and supplier, plus the entry's id, material and unit,
        // because these are read below.
        DynamicObject[] sources = BusinessDataServiceHelper.load(srcEntity, selectFields, new QFilter(entryKey + ".id", "in", srcEntryIds).toArray());
        for (DynamicObject source : sources) {
            for (DynamicObject srcEntry : source.getDynamicObjectCollection(entryKey)) {
                String id = srcEntry.getString("id");
                // A loaded bill may carry entries that were not requested; those, and entries
                // without delivery info, are skipped. Ids are compared as text.
                if (!srcEntryIds.contains(id) || customParams.get(id) == null) {
                    continue;
                }
                // Each element of this entry's JSON array becomes its own target bill. Keys carry
                // the entry id as a suffix, e.g. qty_101 for entry 101.
                for (Object o : JSON.parseArray(customParams.get(id))) {
                    JSONObject info = (JSONObject) o;
                    DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
                    target.set("org", source.get("org"));
                    target.set("supplier", source.get("supplier"));
                    // The status field is written directly from the audit flag.
                    target.set("billstatus", audit ? BillStatusEnum.AUDIT.getVal() : BillStatusEnum.SAVE.getVal());
                    // The counter runs across the whole call: two infos for entry 101 followed by
                    // one for 102 give RC-101-1, RC-101-2 and RC-102-3.
                    target.set("billno", "RC-" + id + "-" + (targets.size() + 1));
                    DynamicObject row = target.getDynamicObjectCollection(entryKey).addNew();
                    row.set("material", srcEntry.get("material"));
                    row.set("unit", srcEntry.get("unit"));
                    row.set("qty", info.getBigDecimal("qty_" + id));
                    row.set("basicqty", info.getBigDecimal("basicqty_" + id));
                    row.set("poentryid", id);
                    row.set("pobillid", source.getPkValue());
                    row.set("lot", info.getString("lot_" + id));
                    row.set("saloutentryid", info.getString("saloutEntryId_" + id));
                    SaveServiceHelper.save(new DynamicObject[]{target});
                    // The write-back runs after the target is saved, so a failure here leaves that
                    // target saved.
                    writeBackSalOut(info.getString("saloutId_" + id), info.getString("saloutEntryId_" + id), info.getBigDecimal("qty_" + id));
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    private static void writeBackSalOut(String saloutId, String saloutEntryId, BigDecimal qty) {
        // No delivery bill is found for the id, so there is no write-back.
        DynamicObject salout = BusinessDataServiceHelper.loadSingle(saloutId, "pur_saloutstock");
        if (salout == null) {
            return;
        }
        for (DynamicObject entry : salout.getDynamicObjectCollection("materialentry")) {
            // The received quantity accumulates, and a null running total counts as zero: 5
            // already received plus 3 gives 8.
            if (entry.getString("id").equals(saloutEntryId)) {
                entry.set("sumreceiptqty", CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty")).add(qty));
            }
        }
        // The whole bill is saved once per call, even when no entry matched.
        SaveServiceHelper.save(new DynamicObject[]{salout});
    }
}
