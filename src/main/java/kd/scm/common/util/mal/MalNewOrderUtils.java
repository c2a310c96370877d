package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        return businesstypeId != null && checkIsGoodsBizType(BusinessDataServiceHelper.loadSingleFromCache(businesstypeId, "bd_biztype"));
    }
}
