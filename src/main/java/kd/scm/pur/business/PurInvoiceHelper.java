/*
 * Pushes purchase invoice lines to downstream bills through conversion. Both public methods go
 * through push, which selects each invoice line whose isentrypay is not "1" and runs the default
 * conversion. It then copies extension fields onto the targets and saves them, marks every line of
 * the loaded invoices as "1", and saves the invoices. singleToApBill targets ap_finapbill and
 * returns either the conversion message or the new bill numbers.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购发票生成下游单据
 */
public class PurInvoiceHelper {

    /** 发票生成应付单（本系统），extFields 为要带到应付单的扩展字段（发票字段 → 应付单字段）；返回结果信息 */
    public static String singleToApBill(DynamicObject bill, Map<String, String> extFields) {
        // The primary key is cast to Long.
        ConvertOperationResult result = push(Collections.singletonList((Long) bill.getPkValue()), "ap_finapbill", extFields);
        // On failure the conversion message is returned, and nothing was saved or marked.
        if (!result.isSuccess()) {
            return result.getMessage();
        }
        List<String> billnos = new ArrayList<>();
        for (DynamicObject target : result.loadTargetDataObjects(null, null)) {
            billnos.add(target.getString("billno"));
        }
        return ResManager.loadKDString("生成应付单成功：", "PurInvoiceHelper_0", "scm-pur-business") + String.join(",", billnos);
    }

    /** 发票中未生成下游单据的行（isentrypay 不为 1）按默认转换规则生成目标单并保存，这些行记为已生成下游单据 */
    public static ConvertOperationResult pushAndSave(List<Long> invoiceIds, String targetEntity) {
        return push(invoiceIds, targetEntity, Collections.emptyMap());
    }

    private static ConvertOperationResult push(List<Long> invoiceIds, String targetEntity, Map<String, String> extFields) {
        DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice", "id,entryentity1.isentrypay",
                new QFilter("id", "in", invoiceIds).toArray());
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("pur_invoice");
        args.setTargetEntityNumber(targetEntity);
        // Each unmarked line becomes a selected row identified by invoice key, entry key and line
        // key.
        for (DynamicObject invoice : invoices) {
            for (DynamicObject line : invoice.getDynamicObjectCollection("entryentity1")) {
                if (!"1".equals(line.getString("isentrypay"))) {
                    ListSelectedRow row = new ListSelectedRow(invoice.getPkValue());
                    row.setEntryEntityKey("entryentity1");
                    row.setEntryPrimaryKeyValue(line.getPkValue());
                    args.getSelectedRows().add(row);
                }
            }
        }
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        // On conversion failure the method returns before any save, so no line is marked.
        if (!result.isSuccess()) {
            return result;
        }
        List<DynamicObject> targets = result.loadTargetDataObjects(null, null);
        for (DynamicObject target : targets) {
            for (Map.Entry<String, String> ext : extFields.entrySet()) {
                // Extension values are always read from the first loaded invoice, so with several
                // invoices every target gets that invoice's values.
                target.set(ext.getValue(), invoices[0].get(ext.getKey()));
            }
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        // Every line is marked "1", including lines that were already marked.
        for (DynamicObject invoice : invoices) {
            for (DynamicObject line : invoice.getDynamicObjectCollection("entryentity1")) {
                line.set("isentrypay", "1");
            }
        }
        SaveServiceHelper.save(invoices);
        return result;
    }
}
