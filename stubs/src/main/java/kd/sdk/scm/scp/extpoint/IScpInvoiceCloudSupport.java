// Stand-in for the platform SDK's extension point: extra entry values for an invoice taken from the invoice cloud.
package kd.sdk.scm.scp.extpoint;

import java.util.Map;

import kd.sdk.scm.scp.bean.InvoiceDataVo;

public interface IScpInvoiceCloudSupport {
    Map<String, Object> getExtensionData(InvoiceDataVo invoiceData);
}
