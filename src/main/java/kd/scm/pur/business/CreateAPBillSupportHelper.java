/*
 * Gives the map of extra invoice fields to carry onto payable bills; the map returned here is
 * always empty, whatever bills are passed.
 */
package kd.scm.pur.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票生成应付单（苍穹方式）时需带到应付单的扩展字段：字段标识 → 应付单字段标识
 */
public class CreateAPBillSupportHelper {

    /** 标准产品没有扩展字段 */
    public static Map<String, String> getAllExtendCQFields(DynamicObject[] bills) {
        return new HashMap<>();
    }
}
