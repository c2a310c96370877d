// Stand-in for the receiving system a data channel joins (here the "self" kind: bills of this platform's
// receiving applications). A manual scene names the target bill; each delivery (row key) becomes one target bill
// in the store with one billentry row per delivery line {mainbillentryid: order line, srcsysbillentryid: delivery
// line, material, transferred fields}, and the delivery line's received (or stocked) quantity grows by the row's
// qty. An unknown scene or a row without an order line is refused. Answer: {succed, data: [new ids], message}.
package kd.bos.host.outside;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public final class JointReceiver {
    private static final Map<String, String> SCENES = new LinkedHashMap<>();

    static {
        SCENES.put("manualtoreceive", "im_purreceivebill");
        SCENES.put("manualtoreceivebypmom", "im_purreceivebill");
        SCENES.put("manualtoinbill", "im_purinbill");
        SCENES.put("manualtoinbillbyom", "im_mdc_omcmplinbill");
        SCENES.put("manualtoreceivebyxkqjsfc", "sfc_outreceive");
    }

    private JointReceiver() {
    }

    public static synchronized String handle(String scene, String channel, Map<String, String> customParam, List<Map<String, Object>> rows) {
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Object> ids = new ArrayList<>();
        answer.put("data", ids);
        String target = SCENES.get(scene);
        if (target == null) {
            answer.put("succed", false);
            answer.put("message", "场景" + scene + "不存在。");
            return JSON.toJSONString(answer);
        }
        for (Map<String, Object> row : rows) {
            if (row.get("poentryid") == null || row.get("poentryid").toString().trim().isEmpty()) {
                answer.put("succed", false);
                answer.put("message", "发货单" + row.get("billno") + "的分录没有对应的订单分录。");
                return JSON.toJSONString(answer);
            }
        }
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            DynamicObject bill = bills.computeIfAbsent(row.get("key"), k -> {
                DynamicObject b = new DynamicObject(Metadata.entityType(target));
                b.set("billno", target.substring(target.indexOf('_') + 1).toUpperCase() + "-" + (Store.newId() % 10000));
                b.set("billstatus", "A");
                b.set("botpnumber", customParam.get("botpNumber"));
                return b;
            });
            DynamicObject line = bill.getDynamicObjectCollection("billentry").addNew();
            line.set("mainbillentryid", row.get("poentryid"));
            line.set("srcsysbillentryid", row.get("srcentryid"));
            for (Map.Entry<String, Object> field : row.entrySet()) {
                if (!"key".equals(field.getKey()) && !"poentryid".equals(field.getKey()) && !"srcentryid".equals(field.getKey())) {
                    line.set(field.getKey(), field.getValue());
                }
            }
            writeBack(row.get("srcentryid"), target.contains("inbill") ? "suminstockqty" : "sumreceiptqty", row.get("qty"));
        }
        for (DynamicObject bill : bills.values()) {
            ids.add(Store.put(bill));
        }
        answer.put("succed", true);
        answer.put("message", "");
        return JSON.toJSONString(answer);
    }

    private static void writeBack(Object deliveryLineId, String field, Object qty) {
        for (DynamicObject bill : Store.all("pur_saloutstock")) {
            for (DynamicObject line : bill.getDynamicObjectCollection("materialentry")) {
                if (String.valueOf(line.getPkValue()).equals(String.valueOf(deliveryLineId)) && qty != null) {
                    BigDecimal old = line.getBigDecimal(field) == null ? BigDecimal.ZERO : line.getBigDecimal(field);
                    line.set(field, old.add(new BigDecimal(qty.toString())));
                }
            }
        }
    }
}
