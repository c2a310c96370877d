/*
 * Revokes invoices in two stages. getData sorts the selected bills by status and invoice fields
 * into lists. revokeListBill runs unsubmit on the submitted list and unaudit on the audited list,
 * then merges both results into one. getData also returns malauditList and billnos, which
 * revokeListBill does not process.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 撤销（发票）单据：已提交的撤销提交，已审核的反审核
 */
public class PurBillRevokeHelper {

    /**
     * 把单据分为 submitList（已提交）、auditList（已审核）、malauditList（已审核的电商发票，电商开票状态为 4 或 6，
     * 撤销会清空发票明细）及 billnos（malauditList 的单据编号）
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, List> getData(Object[] pks, String entity) {
        List<Object> submitList = new ArrayList<>();
        List<Object> auditList = new ArrayList<>();
        List<Object> malauditList = new ArrayList<>();
        List<String> billnos = new ArrayList<>();
        // A bill whose status is neither "B" nor "C" is put in no list.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id,billno,billstatus,srcinvtype,ecinvoicestate",
                new QFilter("id", "in", pks).toArray())) {
            String status = bill.getString("billstatus");
            String srcinvtype = bill.getString("srcinvtype");
            String ecinvoicestate = bill.getString("ecinvoicestate");
            // The e-commerce audited case is tested before the plain audited case, so such bills
            // land only in malauditList.
            if ("B".equals(status)) {
                submitList.add(bill.getPkValue());
            } else if ("C".equals(status) && ("1".equals(srcinvtype) || "4".equals(srcinvtype))
                    && ("4".equals(ecinvoicestate) || "6".equals(ecinvoicestate))) {
                malauditList.add(bill.getPkValue());
                billnos.add(bill.getString("billno"));
            } else if ("C".equals(status)) {
                auditList.add(bill.getPkValue());
            }
        }
        Map<String, List> data = new HashMap<>();
        data.put("submitList", submitList);
        data.put("auditList", auditList);
        data.put("malauditList", malauditList);
        data.put("billnos", billnos);
        return data;
    }

    /** 撤销提交 submitList、反审核 auditList，返回合并的结果；都为空时为 null */
    @SuppressWarnings("rawtypes")
    public static OperationResult revokeListBill(List submitList, List auditList, String entity) {
        // Stays null when both lists are null or empty.
        OperationResult result = null;
        String[] operations = {"unsubmit", "unaudit"};
        List[] lists = {submitList, auditList};
        // unsubmit always runs before unaudit.
        for (int i = 0; i < operations.length; i++) {
            if (lists[i] == null || lists[i].isEmpty()) {
                continue;
            }
            OperationResult one = OperationServiceHelper.executeOperate(operations[i], entity, lists[i].toArray(), null);
            // The first result becomes the accumulator, and later results are merged into that
            // same object.
            if (result == null) {
                result = one;
                continue;
            }
            result.getSuccessPkIds().addAll(one.getSuccessPkIds());
            result.getBillNos().putAll(one.getBillNos());
            for (ValidateResult error : one.getValidateResult().getValidateErrors()) {
                result.getValidateResult().addValidateError(error);
            }
            // The merged result succeeds only if every operation run succeeded.
            result.setSuccess(result.isSuccess() && one.isSuccess());
        }
        return result;
    }
}
