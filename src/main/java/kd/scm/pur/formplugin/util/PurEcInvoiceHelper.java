/*
 * Requests invoices for e-commerce sub-orders from the platform's HTTPS invoice API, and builds
 * purchase invoices from sub-order data. invoiceSubmit sends one request per chosen row through
 * submit. submit builds a form-encoded body, posts it, and on success marks the matching
 * pbd_jdorder records as requested. PurEcInvoiceAllHelper reuses submit with a comma-joined id
 * list. autoCreatePurInvoice builds and saves one pur_invoice whose lines come from the purchase
 * order linked to the sub-order.
 */
package kd.scm.pur.formplugin.util;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;

/**
 * 电商（京东）子订单申请开票、生成采购发票。
 * 开票数据 dataMap：data（选中的报表行：jdchildorderid, invtype, invoiceamount, invoiceorg），platform，
 * 收票人 revname、revphone、wholeaddress（完整地址）、revaddress（行政区划id）、jdaddressnum（京东省_市_区id）
 */
public class PurEcInvoiceHelper {

    /** 每个子订单分别申请开票，返回申请失败的子订单号 */
    public List<String> invoiceSubmit(Map<String, Object> dataMap) {
        List<String> failList = new ArrayList<>();
        // One token is fetched per call and reused for every row.
        String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
        for (DynamicObject row : (DynamicObjectCollection) dataMap.get("data")) {
            String jdOrderId = row.getString("jdchildorderid");
            // Each row sends its own type, title and amount. A failed row is recorded and does not
            // stop the rows after it.
            if (!submit(token, dataMap, jdOrderId, row.getString("invtype"), row.getString("invoiceorg.ffirmname.zh_CN"),
                    row.getBigDecimal("invoiceamount"))) {
                failList.add(jdOrderId);
            }
        }
        return failList;
    }

    /** 向京东申请开票（jdOrderIds 以逗号分隔），成功时京东订单的开票状态改为已申请 */
    protected boolean submit(String token, Map<String, Object> dataMap, String jdOrderIds, String invType, String title, BigDecimal amount) {
        // jdaddressnum splits on underscores into province, city and county. Missing parts are
        // sent empty: "11_22" gives cityId 22 and an empty countyId.
        String[] areaIds = String.valueOf(dataMap.get("jdaddressnum")).split("_");
        // Title, name, phone and address go through encode. Token, ids, type, area ids and amount
        // are appended as they are.
        String body = "token=" + token + "&jdOrder=" + jdOrderIds + "&invoiceType=" + invType + "&title=" + encode(title)
                + "&name=" + encode(dataMap.get("revname")) + "&phone=" + encode(dataMap.get("revphone"))
                + "&provinceId=" + areaIds[0] + "&cityId=" + (areaIds.length > 1 ? areaIds[1] : "")
                + "&countyId=" + (areaIds.length > 2 ? areaIds[2] : "") + "&address=" + encode(dataMap.get("wholeaddress"))
                + "&amount=" + amount;
        // Only the response's success flag is read, and a missing flag reads as false.
        boolean success = JSON.parseObject(JDHttpsUtil.httpsJDPost("https://bizapi.jd.com/api/invoice/submit", body)).getBooleanValue("success");
        if (success) {
            // The joined ids are split back, so one load covers both single and combined requests.
            DynamicObject[] orders = BusinessDataServiceHelper.load("pbd_jdorder", "id,invoicestate",
                    new QFilter("number", "in", jdOrderIds.split(",")).toArray());
            for (DynamicObject order : orders) {
                order.set("invoicestate", PurEcInvoiceEnum.REQUESTED.getVal());
            }
            // Saving happens only after a successful request, so a failed request leaves
            // invoicestate unchanged.
            SaveServiceHelper.save(orders);
        }
        return success;
    }

    private static String encode(Object value) {
        // Null becomes an empty string before UTF-8 URL encoding, so missing fields are sent
        // blank.
        return URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8);
    }

    /**
     * 按子订单生成电商采购发票（来源为电商），收票人地址存为 完整地址&amp;行政区划id&amp;京东地址id。
     * 单据编号为子订单号；供应商、币别取子订单的采购订单（purno），订单上属于该子订单（jdorder 为它或为空）的每行生成一行发票明细，
     * 金额、税额合计到表头。invoiceMap：jdchildorderid, invtype（发票类型编码）, invdetail, invoiceamount
     */
    public void autoCreatePurInvoice(Map<String, Object> dataMap, Map<String, String> invoiceMap) {
        // The organisation comes from the first chosen row only.
        DynamicObject row = ((DynamicObjectCollection) dataMap.get("data")).get(0);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("pur_invoice");
        invoice.set("srcinvtype", "1");
        invoice.set("platform", dataMap.get("platform"));
        invoice.set("org", row.getDynamicObject("invoiceorg"));
        invoice.set("jdchildorderid", invoiceMap.get("jdchildorderid"));
        DynamicObject invType = QueryServiceHelper.queryOne("bd_invoicetype", "id", new QFilter("number", "=", invoiceMap.get("invtype")).toArray());
        // The type number is resolved to an id first. An unknown number leaves invtypeid null.
        invoice.set("invtypeid", invType == null ? null : BusinessDataServiceHelper.loadSingle(invType.get("id"), "bd_invoicetype"));
        invoice.set("invdetail", invoiceMap.get("invdetail"));
        // invoiceamount must be decimal text such as "120.50". Null or non-numeric text throws
        // before anything is saved.
        invoice.set("sumtaxamount", new BigDecimal(invoiceMap.get("invoiceamount")));
        invoice.set("revname", dataMap.get("revname"));
        invoice.set("revphone", dataMap.get("revphone"));
        // Three parts are joined with &: full address, region id, then the platform's area id
        // string.
        invoice.set("revaddress", dataMap.get("wholeaddress") + "&" + dataMap.get("revaddress") + "&" + dataMap.get("jdaddressnum"));
        invoice.set("creator", BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getUserId()), "bos_user"));
        invoice.set("billdate", TimeServiceHelper.now());
        invoice.set("billstatus", "A");
        invoice.set("billno", invoiceMap.get("jdchildorderid"));
        // The sub-order record links to its purchase order by bill number through purno.
        DynamicObject jdOrder = BusinessDataServiceHelper.loadSingle("pbd_jdorder", "id,number,purno",
                new QFilter("number", "=", invoiceMap.get("jdchildorderid")).toArray());
        DynamicObject order = jdOrder == null ? null : BusinessDataServiceHelper.loadSingle("pur_order", "id,supplier,curr,materialentry",
                new QFilter("billno", "=", jdOrder.getString("purno")).toArray());
        // If no sub-order or order is found, the invoice is still saved, but with no supplier,
        // currency, lines or sum amounts.
        if (order != null) {
            invoice.set("supplier", order.getDynamicObject("supplier"));
            invoice.set("curr", order.getDynamicObject("curr"));
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            for (DynamicObject orderRow : order.getDynamicObjectCollection("materialentry")) {
                // jdorder may hold a loaded object or a raw id, so both are reduced to a key
                // before they are compared.
                Object link = orderRow.get("jdorder") instanceof DynamicObject ? ((DynamicObject) orderRow.get("jdorder")).getPkValue() : orderRow.get("jdorder");
                // Rows linked to another sub-order are skipped. Rows with no link are kept, so
                // they appear on each invoice built from this order.
                if (link != null && !String.valueOf(link).equals(String.valueOf(jdOrder.getPkValue()))) {
                    continue;
                }
                DynamicObject line = invoice.getDynamicObjectCollection("entryentity1").addNew();
                // Pairs of invoice line field and order row field, copied unchanged.
                String[][] fields = {{"material1", "material"}, {"unit1", "unit"}, {"qty1", "qty"}, {"taxrate1", "taxrate"}, {"actcheckprice", "price"},
                    {"actchecktaxprice", "taxprice"}, {"actcheckamount", "amount"}, {"actchecktax", "tax"}, {"actchecktaxamount", "taxamount"}};
                for (String[] f : fields) {
                    line.set(f[0], orderRow.get(f[1]));
                }
                line.set("entryjdorder", jdOrder);
                line.set("entrychildorderid", jdOrder.getString("number"));
                line.set("pobillid1", order.getPkValue());
                line.set("poentryid1", orderRow.getPkValue());
                line.set("srcbilltype1", "pur_order");
                // Header sums add only the kept rows. Amounts of 100 and 40 give sumamount 140,
                // while sumtaxamount keeps the requested amount.
                amount = amount.add(orderRow.getBigDecimal("amount"));
                tax = tax.add(orderRow.getBigDecimal("tax"));
            }
            invoice.set("sumamount", amount);
            invoice.set("sumtax", tax);
        }
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }
}
