/*
 * Copies currency, payment terms and business partner from a supplier onto the bill being edited,
 * one field at a time.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 供应商变更：带出单据上依赖供应商的字段
 */
public class SupplierChangeUtil {

    /** 单据字段 ← 供应商字段 */
    private static final String[][] FIELDS = {{"curr", "currency"}, {"paycond", "paycond"}, {"bizpartner", "bizpartner"}};

    /**
     * 单据上有该字段、且供应商设置了值时带出：结算币别、付款条件、商务伙伴。
     */
    public static void supplierChange(IDataModel model, DynamicObject supplier) {
        if (supplier == null) {
            return;
        }
        for (String[] field : FIELDS) {
            Object value = supplier.get(field[1]);
            // A null supplier value leaves the bill value as it was. A bill type without the field
            // is skipped instead of being passed to setValue.
            if (value != null && model.getDataEntityType().getProperty(field[0]) != null) {
                model.setValue(field[0], value);
            }
        }
    }
}
