/*
 * Sends all chosen sub-orders in one invoice request instead of one request each. Ids are joined,
 * amounts summed and the title taken from the first data row. The inherited submit then posts the
 * request and updates status.
 */
package kd.scm.pur.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.jd.util.JDAccessTokenUtil;

/**
 * 电商（京东）子订单合并开票：选中的子订单一次申请一张发票。
 * dataMap 另有 amountmap（子订单号 → 开票金额）、invoceTypeMap（子订单号 → 发票类型）
 */
public class PurEcInvoiceAllHelper extends PurEcInvoiceHelper {

    /** 合并申请开票（发票类型取第一个子订单的），失败时返回全部子订单号 */
    @Override
    @SuppressWarnings("unchecked")
    public List<String> invoiceSubmit(Map<String, Object> dataMap) {
        Map<String, BigDecimal> amountMap = (Map<String, BigDecimal>) dataMap.get("amountmap");
        Map<String, String> typeMap = (Map<String, String>) dataMap.get("invoceTypeMap");
        List<String> jdOrderIds = new ArrayList<>(amountMap.keySet());
        // Sorting fixes the joined id string and the source of the invoice type. Ids B and A
        // become "A,B", and A's type is used.
        Collections.sort(jdOrderIds);
        BigDecimal amount = BigDecimal.ZERO;
        // Sums every sub-order amount: 100 and 50.5 give 150.5.
        for (BigDecimal value : amountMap.values()) {
            amount = amount.add(value);
        }
        String title = ((DynamicObjectCollection) dataMap.get("data")).get(0).getString("invoiceorg.ffirmname.zh_CN");
        String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
        boolean success = submit(token, dataMap, String.join(",", jdOrderIds), typeMap.get(jdOrderIds.get(0)), title, amount);
        // All or nothing: one failed request returns every sub-order id.
        return success ? new ArrayList<>() : jdOrderIds;
    }
}
