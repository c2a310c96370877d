/*
 * Tests whether a business type record is the product or the process outsourcing type by comparing
 * its number field with the two code constants; a null record never matches.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务类型（bd_biztype，按编码）
 */
public class BussinessTypeUtils {

    /** 产品委外 */
    public static final String CP_OM = "130";
    /** 工序委外 */
    public static final String PM_OM = "140";

    public static boolean checkIsPmOmBussinessType(DynamicObject businesstype) {
        return businesstype != null && PM_OM.equals(businesstype.getString("number"));
    }

    public static boolean checkIsCpOmBussinessType(DynamicObject businesstype) {
        return businesstype != null && CP_OM.equals(businesstype.getString("number"));
    }
}
