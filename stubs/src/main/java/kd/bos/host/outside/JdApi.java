// Stand-in for the outside e-commerce platform's API, reached over kd.bos.util.HttpClientUtils at the address its
// setting gives (pbd_apiconfig type JD). Requests are form bodies (a=1&b=2); answers are
// {"success": bool, "resultMessage": text, "result": ...}. Its own data, from the run file's data:
//   jdapi_area  {id, name}                                          areas by name
//   jdapi_order {jdOrderId, pOrder, orderPrice, state, invoiceState, invoiceUrl, skus: "sku1,sku2"}   orders
// APIs: /oauth2/accessToken (username) -> {access_token}; the others need token=tok-<username>:
//   /api/area/getJDAddressFromAddress (address "P_C_D")   -> {provinceId, cityId, countyId}
//   /api/order/selectJdOrder (jdOrderId)                  -> {jdOrderId, state, orderPrice, cOrder: [children]}
//   /api/order/selectRemittanceCode (jdOrderId, amount)   -> "RC<jdOrderId>"
//   /api/order/confirmReceived (jdOrderId)                -> ok unless the order is unknown or already received (state 2)
//   /api/invoice/submit (jdOrder: ids, comma-separated, amount, title, ...) -> ok when every order is known and the
//        amount equals the sum of their prices; their invoiceState becomes 2 (requested)
//   /api/invoice/select (jdOrderId)                       -> {invoiceState, invoiceUrl}
package kd.bos.host.outside;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class JdApi {
    private JdApi() {
    }

    public static String handle(String path, String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                p.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        if ("/oauth2/accessToken".equals(path)) {
            String user = p.get("username");
            return user == null || user.isEmpty() ? fail("username required") : ok(new JSONObject().fluentPut("access_token", "tok-" + user));
        }
        if (p.get("token") == null || !p.get("token").startsWith("tok-")) {
            return fail("token invalid");
        }
        DynamicObject order = order(p.get("jdOrderId"));
        switch (path) {
            case "/api/area/getJDAddressFromAddress":
                String[] names = p.getOrDefault("address", "").split("_");
                JSONObject ids = new JSONObject(true);
                String[] keys = {"provinceId", "cityId", "countyId"};
                for (int i = 0; i < keys.length; i++) {
                    ids.put(keys[i], i < names.length ? area(names[i]) : "");
                }
                return "".equals(ids.getString("provinceId")) ? fail("address not found") : ok(ids);
            case "/api/order/selectJdOrder":
                if (order == null) {
                    return fail("order not found");
                }
                JSONObject result = json(order);
                JSONArray children = new JSONArray();
                for (DynamicObject o : Store.all("jdapi_order")) {
                    if (p.get("jdOrderId").equals(o.getString("pOrder"))) {
                        children.add(json(o));
                    }
                }
                return ok(result.fluentPut("cOrder", children));
            case "/api/order/selectRemittanceCode":
                return order == null ? fail("order not found") : ok("RC" + p.get("jdOrderId"));
            case "/api/order/confirmReceived":
                if (order == null || "2".equals(order.getString("state"))) {
                    return fail(order == null ? "order not found" : "order already received");
                }
                order.set("state", "2");
                return ok(true);
            case "/api/invoice/submit":
                BigDecimal sum = BigDecimal.ZERO;
                for (String id : p.getOrDefault("jdOrder", "").split(",")) {
                    if (order(id) == null) {
                        return fail("order not found: " + id);
                    }
                    sum = sum.add(order(id).getBigDecimal("orderPrice"));
                }
                if (sum.compareTo(new BigDecimal(p.getOrDefault("amount", "0"))) != 0) {
                    return fail("amount differs from the orders: " + sum);
                }
                for (String id : p.get("jdOrder").split(",")) {
                    order(id).set("invoiceState", "2");
                }
                return ok(true);
            case "/api/invoice/select":
                return order == null ? fail("order not found") : ok(new JSONObject(true)
                        .fluentPut("invoiceState", order.getString("invoiceState")).fluentPut("invoiceUrl", order.getString("invoiceUrl")));
            default:
                return fail("404 " + path);
        }
    }

    private static JSONObject json(DynamicObject o) {
        return new JSONObject(true).fluentPut("jdOrderId", o.getString("jdOrderId")).fluentPut("state", o.getString("state"))
                .fluentPut("orderPrice", o.getBigDecimal("orderPrice")).fluentPut("skus", o.getString("skus"));
    }

    private static DynamicObject order(String id) {
        for (DynamicObject o : Store.all("jdapi_order")) {
            if (id != null && id.equals(o.getString("jdOrderId"))) {
                return o;
            }
        }
        return null;
    }

    private static String area(String name) {
        for (DynamicObject a : Store.all("jdapi_area")) {
            if (name.equals(a.getString("name"))) {
                return a.getString("id");
            }
        }
        return "";
    }

    private static String ok(Object result) {
        return new JSONObject(true).fluentPut("success", true).fluentPut("resultMessage", "").fluentPut("result", result).toJSONString();
    }

    private static String fail(String message) {
        return new JSONObject(true).fluentPut("success", false).fluentPut("resultMessage", message).toJSONString();
    }
}
