/*
 * Implements the invoice-cloud import extension point by contributing no extension fields.
 */
package kd.scm.common.invcloud;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.scm.scp.bean.InvoiceDataVo;
import kd.sdk.scm.scp.extpoint.IScpInvoiceCloudSupport;

/**
 * 发票云导入发票的扩展字段：标准产品不带扩展字段
 */
public class PurInvoiceCloudSupportImpl implements IScpInvoiceCloudSupport {
    /**
     * A new empty mutable map is built on every call, so a caller's additions never carry over to
     * another invoice.
     */
    @Override
    public Map<String, Object> getExtensionData(InvoiceDataVo invoiceData) {
        return new HashMap<>();
    }
}
