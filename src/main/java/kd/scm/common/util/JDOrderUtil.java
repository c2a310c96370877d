/*
 * Keeps local pbd_jdorder records in step with the JD order API. Each public operation first gets
 * a tenant token through token(). It then calls one endpoint per order id, either through post()
 * or through call(), which throws on an unsuccessful reply. Replies are written back through
 * update(), which loads a record by order number and saves it. Child orders are created as copies
 * of the parent header, one save per child.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;

/**
 * 京东订单（pbd_jdorder，number 为京东订单号，jdorderid 为父单号）与京东订单接口
 */
public class JDOrderUtil {
    private static final String API = "https://bizapi.jd.com/api";

    /** 京东订单的子单：isHasChildOrder（"true"/"false"），有子单时 cOrder 为子单列表（jdOrderId, orderPrice, skus） */
    public static Map<String, Object> getJdChildOrderIdMap(String token, String jdOrderId) {
        // selectJdOrder returns the order under result. An unsuccessful reply throws before the
        // child list is read.
        JSONObject order = call(token, "/order/selectJdOrder", "jdOrderId=" + jdOrderId).getJSONObject("result");
        JSONArray children = order.getJSONArray("cOrder");
        Map<String, Object> map = new HashMap<>();
        // The flag is text: it is "true" only when cOrder exists and has elements. cOrder itself
        // may be null.
        map.put("isHasChildOrder", String.valueOf(children != null && !children.isEmpty()));
        map.put("cOrder", children);
        return map;
    }

    /** 按父单保存子单（带汇款码），返回商品编码 → 子单id */
    public static Map<String, Long> saveChildOrder(Map<String, Object> childMap, String remittanceCode, DynamicObject jdOrder) {
        Map<String, Long> skuOrderIds = new HashMap<>();
        // Expects cOrder to be a non-null JSONArray, which holds for a map from
        // getJdChildOrderIdMap whose flag is "true".
        for (Object item : (JSONArray) childMap.get("cOrder")) {
            JSONObject child = (JSONObject) item;
            DynamicObject childOrder = BusinessDataServiceHelper.newDynamicObject("pbd_jdorder");
            // The child starts as a copy of every parent header field except id, so it gets its
            // own key on save. Entries are not copied.
            for (IDataEntityProperty p : jdOrder.getDataEntityType().getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    childOrder.set(p.getName(), jdOrder.get(p.getName()));
                }
            }
            // number becomes the child's JD order id, and jdorderid points back to the parent's
            // number.
            childOrder.set("number", child.getString("jdOrderId"));
            childOrder.set("jdorderid", jdOrder.getString("number"));
            childOrder.set("taxamount", child.getBigDecimal("orderPrice"));
            childOrder.set("paycode", remittanceCode);
            SaveServiceHelper.save(new DynamicObject[]{childOrder});
            // skus is read as comma-separated text. Each code maps to the saved child's id, and a
            // code that appears in two children keeps the later one.
            for (String sku : String.valueOf(child.get("skus")).split(",")) {
                skuOrderIds.put(sku, childOrder.getLong("id"));
            }
        }
        return skuOrderIds;
    }

    /** 从京东更新订单状态（state） */
    public static void updateJdStateInfo(Set<String> jdOrderIds) {
        // One token is fetched and reused for every order in the set.
        String token = token();
        for (String jdOrderId : jdOrderIds) {
            // call throws on the first failed reply. Orders after it are not updated, while the
            // ones before it stay saved.
            JSONObject order = call(token, "/order/selectJdOrder", "jdOrderId=" + jdOrderId).getJSONObject("result");
            update(jdOrderId, "state", order.getString("state"), null, null);
        }
    }

    /** 在京东确认收货，返回失败订单的原因，全部成功时为空 */
    public static String confirmRecieve(Set<String> jdOrderIds) {
        String token = token();
        StringBuilder errors = new StringBuilder();
        for (String jdOrderId : jdOrderIds) {
            // post is used instead of call, so a failed order is recorded and the loop goes on.
            // Each failure adds a line made of the order id, a full-width colon and the message.
            JSONObject json = post(token, "/order/confirmReceived", "jdOrderId=" + jdOrderId);
            if (!json.getBooleanValue("success")) {
                errors.append(jdOrderId).append('：').append(json.getString("resultMessage")).append('\n');
            }
        }
        return errors.toString();
    }

    /** 从京东更新开票状态（invoicestate）和电子发票地址（invaddress） */
    public static void updateJdInvoiceInfo(Set<String> jdOrderIds) {
        String token = token();
        for (String jdOrderId : jdOrderIds) {
            JSONObject invoice = call(token, "/invoice/select", "jdOrderId=" + jdOrderId).getJSONObject("result");
            update(jdOrderId, "invoicestate", invoice.getString("invoiceState"), "invaddress", invoice.getString("invoiceUrl"));
        }
    }

    /**
     * Finds the record by number; when none exists, the reply is dropped without error. Passing
     * null for field2 sets one field only.
     */
    private static void update(String jdOrderId, String field, Object value, String field2, Object value2) {
        DynamicObject order = BusinessDataServiceHelper.loadSingle("pbd_jdorder", "id,number," + field,
                new QFilter("number", "=", jdOrderId).toArray());
        if (order != null) {
            order.set(field, value);
            if (field2 != null) {
                order.set(field2, value2);
            }
            SaveServiceHelper.save(new DynamicObject[]{order});
        }
    }

    static String token() {
        // The token is looked up for the tenant of the current request.
        return JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
    }

    static JSONObject post(String token, String api, String body) {
        // The body is form-encoded, with the token first and then the caller's parameters, e.g.
        // token=…&jdOrderId=123.
        return JSON.parseObject(JDHttpsUtil.httpsJDPost(API + api, "token=" + token + "&" + body));
    }

    /** 调用接口，失败时抛出京东返回的原因 */
    static JSONObject call(String token, String api, String body) {
        JSONObject json = post(token, api, body);
        // success is read with getBooleanValue, so a reply without the flag counts as a failure.
        if (!json.getBooleanValue("success")) {
            throw new KDBizException(json.getString("resultMessage"));
        }
        return json;
    }
}
