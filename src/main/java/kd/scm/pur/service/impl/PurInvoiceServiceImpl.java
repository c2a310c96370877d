/*
 * Implements the invoice service by pushing the given invoices to er_publicreimbursebill and
 * saving the result through the shared invoice helper, which returns the convert result.
 */
package kd.scm.pur.service.impl;

import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.scm.pur.business.PurInvoiceHelper;
import kd.scm.pur.service.IPurInvoiceService;

/**
 * 采购发票服务
 */
public class PurInvoiceServiceImpl implements IPurInvoiceService {

    @Override
    public ConvertOperationResult generatePublicReimburseBill(List<Long> invoiceIds) {
        return PurInvoiceHelper.pushAndSave(invoiceIds, "er_publicreimbursebill");
    }
}
