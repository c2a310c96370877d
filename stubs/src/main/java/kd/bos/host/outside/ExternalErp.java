// Stand-in for the external ERP's receiving interface, reached over kd.bos.util.HttpClientUtils (which answers only
// on this machine) at the address set in pbd_apiconfig.url. Its own data: the order lines it still expects goods for,
// store entity erp_poentry {entryid, openqty}. Each group of delivery rows becomes one receipt or inbound bill;
// a row fails when its order line is unknown or its quantity is not above 0 or exceeds what is still open.
// A negative quantity, or any row of "doIerp2InStock" / "doIerp2Receive", is a return against a line it took in,
// erp_inentry {entryid, qty}; a return row must name its base unit. Its conversion rules are erp_botprule
// {number, name, target}.
// The answer is keyed by delivery line id: {error, billnumber, billtype, billstatus}.
// "purOrderCreate" takes published purchase orders: their lines become erp_poentry lines.
package kd.bos.host.outside;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class ExternalErp {

    private ExternalErp() {
    }

    public static synchronized String post(String url, String body) {
        String service = url.substring(url.lastIndexOf('/') + 1);
        JSONObject request = JSON.parseObject(body);
        if ("purOrderCreate".equals(service)) {
            return createOrders(request.getJSONArray("orders"));
        }
        if ("botpQuery".equals(service)) {
            return rules(request.getJSONObject("data").getString("targetBillType"));
        }
        JSONObject data = request.getJSONObject("data");
        String prefix = "purSaloutToInware".equals(service) || "doIerp2InStock".equals(service) ? "INW-" : "REC-";
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String group : data.keySet()) {
            if (!(data.get(group) instanceof JSONArray)) {
                continue;
            }
            String billNumber = prefix + Store.newId();
            for (Object o : data.getJSONArray(group)) {
                JSONObject row = (JSONObject) o;
                Map<String, Object> result = new LinkedHashMap<>();
                String error = service.startsWith("doIerp2") || row.getBigDecimal("qty") != null && row.getBigDecimal("qty").signum() < 0 ? giveBack(row)
                        : receive(row.getString("entryId"), row.getBigDecimal("qty"));
                result.put("error", error);
                result.put("billnumber", error.isEmpty() ? billNumber : null);
                result.put("billtype", request.getString("action"));
                result.put("billstatus", error.isEmpty() ? data.getString("billstatus") : null);
                answer.put(row.getString("srcEntryId"), result);
            }
        }
        return JSON.toJSONString(answer);
    }

    /** Published purchase orders {billno, entries: [{entryid, qty}]}: each new order's lines become lines it expects
     *  goods for (erp_poentry, open quantity = qty); an order with a line it already has, or without lines, is refused.
     *  The answer: {results: [{billno, success, message}]}. */
    private static String createOrders(JSONArray orders) {
        JSONArray results = new JSONArray();
        for (Object o : orders) {
            JSONObject order = (JSONObject) o;
            JSONArray lines = order.getJSONArray("entries");
            boolean known = false;
            for (Object l : lines) {
                known |= Store.all("erp_poentry").stream().anyMatch(e -> e.getString("entryid").equals(((JSONObject) l).getString("entryid")));
            }
            String error = known ? "订单" + order.getString("billno") + "已存在。" : lines.isEmpty() ? "订单" + order.getString("billno") + "没有分录。" : "";
            for (Object l : error.isEmpty() ? lines : new JSONArray()) {
                DynamicObject line = new DynamicObject(kd.bos.host.Metadata.entityType("erp_poentry"));
                line.set("entryid", ((JSONObject) l).getString("entryid"));
                line.set("openqty", ((JSONObject) l).getBigDecimal("qty"));
                Store.put(line);
            }
            results.add(new JSONObject(true).fluentPut("billno", order.get("billno")).fluentPut("success", error.isEmpty()).fluentPut("message", error));
        }
        return new JSONObject().fluentPut("results", results).toJSONString();
    }

    /** Its conversion rules, erp_botprule {number, name, target: inware|receive}; without any, one default rule. */
    private static String rules(String target) {
        JSONArray rules = new JSONArray();
        for (DynamicObject rule : Store.all("erp_botprule")) {
            if (rule.getString("target").equals(target)) {
                rules.add(new JSONObject(true).fluentPut("number", rule.get("number")).fluentPut("name", rule.get("name")).fluentPut("error", ""));
            }
        }
        if (rules.isEmpty()) {
            rules.add(Store.all("erp_botprule").isEmpty() ? new JSONObject(true).fluentPut("number", "default").fluentPut("error", "")
                    : new JSONObject().fluentPut("error", "没有可用的转换规则。"));
        }
        return rules.toJSONString();
    }

    /** A return goes back against a line it took in, erp_inentry {entryid, qty}, booked in the base unit. */
    private static String giveBack(JSONObject row) {
        BigDecimal qty = row.getBigDecimal("qty").abs();
        if (row.getString("basicUnit") == null || row.getString("basicUnit").isEmpty()) {
            return "基本单位不能为空。";
        }
        for (DynamicObject line : Store.all("erp_inentry")) {
            if (line.getString("entryid").equals(row.getString("entryId"))) {
                if (qty.compareTo(line.getBigDecimal("qty")) > 0) {
                    return "退货数量超出可退数量。";
                }
                line.set("qty", line.getBigDecimal("qty").subtract(qty));
                return "";
            }
        }
        return "入库分录不存在。";
    }

    private static String receive(String orderEntryId, BigDecimal qty) {
        for (DynamicObject line : Store.all("erp_poentry")) {
            if (line.getString("entryid").equals(orderEntryId)) {
                BigDecimal open = line.getBigDecimal("openqty");
                if (qty == null || qty.signum() <= 0 || qty.compareTo(open) > 0) {
                    return "数量超出订单未收数量。";
                }
                line.set("openqty", open.subtract(qty));
                return "";
            }
        }
        return "订单分录不存在。";
    }
}
