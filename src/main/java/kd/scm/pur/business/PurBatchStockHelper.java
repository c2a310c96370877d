/*
 * Works out how much is still receivable on delivery lines and order lines, and reads JSON field
 * maps that pass extension fields to an external system. In both calculations the remainder is
 * quantity minus the larger of the received and stocked quantities. The assembleBatchExt methods
 * read application parameters through configured, and assembleExtStockData applies such a map to
 * one row.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ParamUtil;

/**
 * 批量收货：可收货数量、订单可收数量和传给外部系统的扩展字段
 */
public class PurBatchStockHelper {

    /**
     * Application id passed to ParamUtil when reading the extension-field parameters.
     */
    private static final String APP = "eae607fb000143ac";

    /** 发货单分录id → {qty: 仍可收货数量 = 发货数量 − 已收货/已入库中较大者} */
    public static Map<Long, Map<String, BigDecimal>> assembleSalOutStcokData(DynamicObject[] bills) {
        Map<Long, Map<String, BigDecimal>> data = new HashMap<>();
        // A null array returns an empty map.
        if (bills == null) {
            return data;
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                // Uses the larger of the two quantities, not their sum: qty 10, received 6 and
                // stocked 4 leaves 4. Over-receipt gives a negative value.
                BigDecimal done = CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty")).max(CommonUtil.getBigDecimalPro(entry.get("suminstockqty")));
                Map<String, BigDecimal> row = new HashMap<>();
                row.put("qty", CommonUtil.getBigDecimalPro(entry.get("qty")).subtract(done));
                // Keyed by entry id; a repeated id overwrites the earlier value.
                data.put(entry.getLong("id"), row);
            }
        }
        return data;
    }

    /** 订单分录（按核心分录id过滤）：poentryid, entrystatus, billstatus, acceptance, businesstype 与基本数量 */
    public static List<DynamicObject> queryOrderDataCoreEntryIds(QFilter filter, Map<String, String> customParams) {
        // One row per order material entry; filter must not be null.
        return new ArrayList<>(QueryServiceHelper.query("pur_order", "id,billstatus,businesstype,materialentry.poentryid poentryid,"
                + "materialentry.entrystatus entrystatus,materialentry.acceptance acceptance,materialentry.basicqty basicqty,"
                + "materialentry.sumreceiptbaseqty sumreceiptbaseqty,materialentry.suminstockbaseqty suminstockbaseqty", filter.toArray()));
    }

    /** 核心分录id → 仍可收货基本数量 = 基本数量 − 已收货/已入库基本数量中较大者 */
    public static Map<String, BigDecimal> modifyOrderData(List<DynamicObject> orderRows) {
        Map<String, BigDecimal> available = new HashMap<>();
        for (DynamicObject row : orderRows) {
            BigDecimal done = CommonUtil.getBigDecimalPro(row.get("sumreceiptbaseqty")).max(CommonUtil.getBigDecimalPro(row.get("suminstockbaseqty")));
            // With basicqty 50, received 20 and stocked 30, the larger value 30 is subtracted,
            // leaving 20; the key is poentryid as a string.
            available.put(row.getString("poentryid"), CommonUtil.getBigDecimalPro(row.get("basicqty")).subtract(done));
        }
        return available;
    }

    /** 分录扩展字段：明细列 → 外部字段（应用参数 batchextentrypro，JSON） */
    public static Map<String, String> assembleBatchExtEntryPro() {
        return configured("batchextentrypro");
    }

    /** 表头扩展字段：明细列 → 外部字段（应用参数 batchextheadpro，JSON） */
    public static Map<String, String> assembleBatchExtHeadPro() {
        return configured("batchextheadpro");
    }

    /** 按扩展字段取明细行的值：外部字段 → 文本 */
    public static Map<String, String> assembleExtStockData(DynamicObject row, Map<String, String> properties) {
        return SDKTransferHelper.executeTransfer(row, properties);
    }

    /**
     * A missing or blank parameter gives an empty map; each JSON value is stored as
     * String.valueOf, and invalid JSON makes the parse throw.
     */
    static Map<String, String> configured(String key) {
        Object value = ParamUtil.getParam(APP, key);
        Map<String, String> map = new LinkedHashMap<>();
        if (value != null && !value.toString().trim().isEmpty()) {
            JSON.parseObject(value.toString()).forEach((k, v) -> map.put(k, String.valueOf(v)));
        }
        return map;
    }
}
