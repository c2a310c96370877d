/*
 * Looks up a business type's number in bd_biztype from its id, and compares numbers with the goods
 * and fee constants. Callers turn an id into a number first, then pass that number to the two
 * checks.
 */
package kd.scm.pur.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 业务类型：业务类型（bd_biztype）按编码区分，商品采购（商城）的编码同 MalNewOrderUtils，120 为费用协议。
 */
public class PurBizTypeUtil {
    public static final String GOODS = MalNewOrderUtils.GOODS_BIZTYPE;
    public static final String FEE = "120";

    /** 业务类型id对应的编码；id 为空或找不到时为 null */
    public static String getBizTypeByBizTypeId(String bizTypeId) {
        // Only digit strings reach the query. Null, empty, signed or spaced ids return null
        // without a lookup.
        if (bizTypeId == null || !bizTypeId.matches("\\d+")) {
            return null;
        }
        DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "number", new QFilter("id", "=", Long.valueOf(bizTypeId)).toArray());
        return bizType == null ? null : bizType.getString("number");
    }

    /**
     * The constant is the receiver, so a null number returns false instead of throwing.
     */
    public static boolean checkIsGoodsBizType(String bizTypeNumber) {
        return GOODS.equals(bizTypeNumber);
    }

    public static boolean checkIsFeeBizType(String bizTypeNumber) {
        return FEE.equals(bizTypeNumber);
    }
}
