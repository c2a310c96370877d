/*
 * Turns bill rows into plain maps, groups them by a channel field and passes each group to
 * JointReceiver for the given scene, then merges the replies into one result. Reference values are
 * reduced to their primary keys by plain(), so the maps hold only simple values. Empty input
 * returns early with only an error text set; otherwise success is set and the outcome lives in the
 * JSON message. keyField and customParam must not be null.
 */
package kd.scm.common.helper.multisystemjoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.outside.JointReceiver;

/**
 * 多系统协同：按数据渠道把行交给接收系统的手工下推场景
 */
public class ScMultiDataHandleServiceHelper {

    /**
     * 行按渠道字段分组，每组交给接收系统执行场景；customParam 带转换规则、源/目标实体和透传字段（列名不含后缀 → 目标字段）。
     * 消息为 {succed, data: 新单据id, message}。
     */
    public static MultiDataHandleResult executeManualSceneHandle(String scene, List<DynamicObject> rows, String keyField,
                                                                 String channelField, Map<String, String> customParam) {
        MultiDataHandleResult result = new MultiDataHandleResult();
        // On either early return, success stays false and message stays null.
        if (scene == null || scene.isEmpty()) {
            result.setExceptionMessage("未找到下推场景。");
            return result;
        }
        if (rows == null || rows.isEmpty()) {
            result.setExceptionMessage("没有可下推的数据。");
            return result;
        }
        // The suffix is every digit in keyField, e.g. "billentry1" gives "1", so "material1" and
        // "entryid1" are read; a key with no digits gives an empty suffix and the bare names.
        String suffix = keyField.replaceAll("\\D", "");
        Map<String, String> transfer = new LinkedHashMap<>();
        // A missing transferPropertyMap parses to null, and then no extra fields are copied.
        JSONObject transferJson = JSON.parseObject(customParam.get("transferPropertyMap"));
        if (transferJson != null) {
            transferJson.forEach((k, v) -> transfer.put(k, String.valueOf(v)));
        }
        Map<String, List<Map<String, Object>>> byChannel = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("key", plain(row.get(keyField)));
            data.put("billno", plain(row.get(customParam.get("billNoField"))));
            data.put("srcentryid", plain(row.get("entryid" + suffix)));
            data.put("poentryid", plain(row.get("poentryid" + suffix)));
            data.put("material", plain(row.get("material" + suffix)));
            for (Map.Entry<String, String> t : transfer.entrySet()) {
                // A transfer key is read as-is when the row has that property, otherwise with the
                // suffix appended.
                Object value = row.containsProperty(t.getKey()) ? row.get(t.getKey()) : row.get(t.getKey() + suffix);
                data.put(t.getValue(), plain(value));
            }
            // The group key is the channel value as text, so a null channel forms a group named
            // "null"; groups keep the order of their first row.
            byChannel.computeIfAbsent(String.valueOf(plain(row.get(channelField))), c -> new ArrayList<>()).add(data);
        }
        List<Object> ids = new ArrayList<>();
        StringBuilder messages = new StringBuilder();
        boolean succeed = true;
        for (Map.Entry<String, List<Map<String, Object>>> channel : byChannel.entrySet()) {
            // One JointReceiver call per channel, each given the full customParam and only that
            // channel's rows.
            JSONObject answer = JSON.parseObject(JointReceiver.handle(scene, channel.getKey(), customParam, channel.getValue()));
            // AND-ed over all channels, so one false or missing succed makes the merged flag
            // false.
            succeed &= answer.getBooleanValue("succed");
            // Each reply must carry a data array, since its ids are appended to the merged list.
            ids.addAll(answer.getJSONArray("data"));
            if (answer.getString("message") != null && !answer.getString("message").isEmpty()) {
                // Messages from all channels are joined with no separator.
                messages.append(answer.getString("message"));
            }
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("succed", succeed);
        message.put("data", ids);
        message.put("message", messages.toString());
        result.setSuccess(true);
        result.setMessage(JSON.toJSONString(message));
        return result;
    }

    /**
     * Reference values become their primary key; every other value, null included, passes through
     * unchanged.
     */
    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
