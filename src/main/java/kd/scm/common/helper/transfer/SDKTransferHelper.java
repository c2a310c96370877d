/*
 * Copies row values into a map keyed by each rule's target name, turning values into strings as
 * the class comment describes.
 */
package kd.scm.common.helper.transfer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展字段转换：按规则（源字段 → 目标字段）取行上的值，基础资料取编码，日期 yyyy-MM-dd，空为 ""
 */
public class SDKTransferHelper {

    public static Map<String, String> executeTransfer(DynamicObject row, Map<String, String> rules) {
        Map<String, String> data = new LinkedHashMap<>();
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            Object value = row.get(rule.getKey());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get("number");
            } else if (value instanceof Date) {
                // A new formatter is made for each date value.
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            // Keys follow rule order; two rules with the same target leave only the later value.
            data.put(rule.getValue(), value == null ? "" : value.toString());
        }
        return data;
    }
}
