/*
 * Small lookups for mall orders: whether a business type is the goods type by its number "210",
 * and reading the platform or the number of an e-commerce order (pbd_ecorder) by its id.
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城订单工具
 */
public class MalNewOrderUtils {

    /** 商品类采购的业务类型编码 */
    public static final String GOODS_BIZTYPE = "210";

    public static boolean checkIsGoodsBizType(DynamicObject businesstype) {
        return businesstype != null && GOODS_BIZTYPE.equals(businesstype.getString("number"));
    }

    public static boolean checkIsGoodsBizTypeId(Long businesstypeId) {
        // A null id returns false without loading anything; otherwise the business type is read
        // through the cache and checked by number.
        return businesstypeId != null && checkIsGoodsBizType(BusinessDataServiceHelper.loadSingleFromCache(businesstypeId, "bd_biztype"));
    }

    /** 电商订单（pbd_ecorder）所属的电商平台编码，订单不存在时为 null */
    public static String getPlatformByEcOrderPk(Long ecOrderPk) {
        DynamicObject order = QueryServiceHelper.queryOne("pbd_ecorder", "id,platform", new QFilter("id", "=", ecOrderPk).toArray());
        return order == null ? null : order.getString("platform");
    }

    /** 电商平台的子订单号：该平台电商订单（pbd_ecorder，id 为 ecOrderPk）的单号，不是该平台的订单时为 null */
    public static String getSubOrderId(String source, String ecOrderPk) {
        // Long.valueOf throws NumberFormatException for a non-numeric ecOrderPk. The platform
        // filter makes an order of a different platform return null, just like a missing order.
        DynamicObject order = QueryServiceHelper.queryOne("pbd_ecorder", "id,number",
                new QFilter("id", "=", Long.valueOf(ecOrderPk)).and("platform", "=", source).toArray());
        return order == null ? null : order.getString("number");
    }
}
