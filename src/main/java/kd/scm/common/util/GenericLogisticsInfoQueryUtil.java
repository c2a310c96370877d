/*
 * Builds and sends logistics trace queries. Callers fill a parameter map and can add route
 * addresses from a row with putKuaidi100Maps. queryKuaidi100 then posts the map as JSON to the
 * configured service and returns the trace steps.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

/**
 * 物流轨迹查询：请求发往快递100查询服务（poll/query），地址取对接配置 pbd_apiconfig（type = KD100, enable, url）。
 */
public class GenericLogisticsInfoQueryUtil {

    /** 补充快递100查询需要的出发地、目的地（发货地址、收货地址） */
    public static void putKuaidi100Maps(Map<String, Object> queryMap, DynamicObject row) {
        String from = row.containsProperty("sendaddress") ? row.getString("sendaddress") : null;
        String to = row.containsProperty("recaddress") ? row.getString("recaddress") : null;
        // A blank or missing address leaves the map untouched, so a value the caller already set
        // for that key stays.
        if (from != null && !from.trim().isEmpty()) {
            queryMap.put("from", from);
        }
        if (to != null && !to.trim().isEmpty()) {
            queryMap.put("to", to);
        }
    }

    /** 查询物流轨迹，返回每一步的 {step, context}；服务拒绝时抛出其提示 */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> queryKuaidi100(Map<String, Object> queryMap) {
        // The service address comes from the KD100 configuration. Without one, the query stops
        // here with a business error.
        DynamicObject config = ApiConfigUtil.getConfig("KD100");
        if (config == null) {
            throw new KDBizException("未配置物流查询服务。");
        }
        // Posts to the configured url with /poll/query appended and no extra headers. The body is
        // the map serialized by fastjson.
        JSONObject answer = JSON.parseObject(HttpClientUtils.post(config.getString("url") + "/poll/query", new HashMap<>(), JSON.toJSONString(queryMap)));
        // Any status other than the string "200" counts as a refusal.
        if (!"200".equals(answer.getString("status"))) {
            throw new KDBizException(answer.getString("message"));
        }
        List<Map<String, Object>> traces = new ArrayList<>();
        for (Object step : answer.getJSONArray("data")) {
            // fastjson parses nested objects as JSONObject, which implements Map, so each step can
            // be cast.
            traces.add((Map<String, Object>) step);
        }
        return traces;
    }
}
