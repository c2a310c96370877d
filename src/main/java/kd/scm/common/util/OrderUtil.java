/*
 * Sends purchase orders to an external ERP in one HTTP POST and applies the ERP's answer for each
 * order. The orders are loaded by id and turned into an ordered JSON body, which is posted to the
 * configured url. Each result in the reply is matched back to an order by bill number. Accepted
 * orders are flagged and optionally saved before refused ones are reported, so in a partly
 * accepted batch the accepted orders keep their flag.
 */
package kd.scm.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 订单同步：把采购订单发布到外部ERP（接口 purOrderCreate），地址取外部ERP的对接配置（ApiConfigUtil.getEasConfig 的 url）。
 */
public class OrderUtil {

    /**
     * 在外部ERP创建这些订单。ERP 逐张回复；创建成功的订单在 markSynced 为 true 时标记为已同步（issyn）。
     * 有订单被拒时抛出 ERP 的提示；接口调不通时抛出 UncheckedIOException（IO 失败）。返回 ERP 的回复。
     */
    public static Object synCreateEasOrder(List<Object> pks, String entityKey, boolean markSynced) {
        // Without the integration record there is no url to post to, so the call stops before
        // loading anything.
        DynamicObject config = ApiConfigUtil.getEasConfig();
        if (config == null) {
            throw new KDBizException("未配置外部ERP的对接信息。");
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load(entityKey, "billno,supplier,org,issyn,materialentry",
                new QFilter("id", "in", pks).toArray());
        JSONArray sent = new JSONArray();
        for (DynamicObject order : orders) {
            // The true flag keeps keys in insertion order, so each order lists billno, supplier
            // and org before entries.
            JSONObject json = new JSONObject(true);
            json.put("billno", order.getString("billno"));
            json.put("supplier", order.getString("supplier.number"));
            json.put("org", order.getString("org.number"));
            JSONArray entries = new JSONArray();
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                JSONObject line = new JSONObject(true);
                line.put("entryid", row.getString("id"));
                line.put("material", row.getString("material.number"));
                line.put("qty", row.getBigDecimal("qty"));
                line.put("price", row.getBigDecimal("price"));
                line.put("taxprice", row.getBigDecimal("taxprice"));
                entries.add(line);
            }
            json.put("entries", entries);
            sent.add(json);
        }
        JSONObject body = new JSONObject(true);
        body.put("entity", entityKey);
        body.put("orders", sent);
        JSONObject answer;
        try {
            // The body has the shape {"entity": entityKey, "orders": [{billno, supplier, org,
            // entries: [...]}]} and is posted with an empty header map.
            answer = JSON.parseObject(HttpClientUtils.post(config.getString("url") + "/purOrderCreate", new HashMap<>(), body.toJSONString()));
        } catch (IllegalStateException e) {
            throw new UncheckedIOException("外部ERP接口调用失败。", new IOException(e.getMessage(), e));
        }
        List<String> refused = new ArrayList<>();
        List<DynamicObject> created = new ArrayList<>();
        for (Object o : answer.getJSONArray("results")) {
            JSONObject result = (JSONObject) o;
            // Matching is by bill number. A result whose billno matches no loaded order is
            // ignored, and a result matching several orders applies to each of them.
            for (DynamicObject order : orders) {
                if (order.getString("billno").equals(result.getString("billno"))) {
                    if (result.getBooleanValue("success")) {
                        order.set("issyn", Boolean.TRUE);
                        created.add(order);
                    } else {
                        refused.add(result.getString("message"));
                    }
                }
            }
        }
        if (markSynced && !created.isEmpty()) {
            // The save comes before the refusal check below, so accepted orders are persisted even
            // when the method then throws.
            SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        }
        if (!refused.isEmpty()) {
            // Refusal messages are joined with no separator, in the order the results arrived.
            throw new KDBizException(String.join("", refused));
        }
        return answer;
    }
}
