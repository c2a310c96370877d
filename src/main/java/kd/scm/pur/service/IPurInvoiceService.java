package kd.scm.pur.service;

import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;

/**
 * 采购发票服务
 */
public interface IPurInvoiceService {

    /** 发票生成对公报销单（已保存），返回转换结果 */
    ConvertOperationResult generatePublicReimburseBill(List<Long> invoiceIds);
}
