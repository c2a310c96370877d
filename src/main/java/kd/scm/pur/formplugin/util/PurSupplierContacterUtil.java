/*
 * Writes a supplier's default contact into a form field: the first enabled admin supplier user of
 * the supplier's business partner.
 */
package kd.scm.pur.formplugin.util;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 供应商联系人：取商务伙伴的默认联系人（首个启用的管理员供应商用户）
 */
public class PurSupplierContacterUtil {

    /** 供应商变更：联系人 contacter 取供应商商务伙伴的默认联系人 */
    public static void supplierChange(IDataModel model, DynamicObject supplier) {
        // A null supplier leaves the field untouched, whereas setContacter clears the field when
        // no user is found.
        if (supplier != null) {
            setContacter(model, supplier.getLong("bizpartner_id"), "contacter");
        }
    }

    /** 把商务伙伴的默认联系人写入字段，没有时清空 */
    public static void setContacter(IDataModel model, Long bizpartnerId, String contacterKey) {
        // A null partner id skips the lookup. A partner missing from the result map gives null.
        List<Long> users = bizpartnerId == null ? null
                : BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(Collections.singleton(bizpartnerId)).get(bizpartnerId);
        // Only the first user id is written. A null or empty list clears the field.
        model.setValue(contacterKey, users == null || users.isEmpty() ? null : users.get(0));
    }
}
