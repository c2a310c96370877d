/*
 * Lets a bill pick claim documents for its deduction entry and writes each claim as a row with a
 * negative amount. selectDeductData opens a modal multi-select lookup limited to the bill's
 * supplier and status "C". It leaves out claims whose ids are already in deductentry and registers
 * CALLBACK_ID for the close event. deductCallback takes the returned keys, reloads those claims
 * and appends a row for each one not already present. Both methods use deductedBillIds, so
 * duplicates are filtered in the lookup and checked again on return. setDeductInfo separately
 * fills a deduction row from a reconciliation entry line.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 扣款：选择索赔单加入扣款分录（deductentry），索赔金额以负数扣减
 */
public class PurInvoiceDeductionUtils {

    /** 扣款分录 */
    public static final String DEDUCT_ENTRY = "deductentry";

    /** 选择索赔单的回调标识 */
    public static final String CALLBACK_ID = "claimSelectCallback";

    /** 打开本单供应商已审核、尚未扣款的索赔单供选择 */
    public static void selectDeductData(String pluginClassName, IFormView view, DynamicObject bill, String claimEntity) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(claimEntity);
        param.setLookUp(true);
        param.setMultiSelect(true);
        param.getOpenStyle().setShowType(ShowType.Modal);
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        filters.add(new QFilter("supplier", "=", bill.get("supplier")));
        filters.add(new QFilter("billstatus", "=", "C"));
        // Ids already on the bill, collected before the list opens so the lookup can hide them.
        List<Object> added = deductedBillIds(bill);
        // The "not in" filter is added only when there is at least one id, so no filter is built
        // from an empty list.
        if (!added.isEmpty()) {
            filters.add(new QFilter("id", "not in", added));
        }
        param.setCloseCallBack(new CloseCallBack(pluginClassName, CALLBACK_ID));
        view.showForm(param);
    }

    /** 选中的索赔单写入扣款分录，已扣过的不重复加 */
    public static void deductCallback(ClosedCallBackEvent evt, IFormView view, DynamicObject bill, String claimEntity) {
        Object data = evt.getReturnData();
        // Accepts either the list's selected-row collection or a plain collection; any other
        // return value, including a closed dialog with no data, gives null and the method returns
        // without changing the bill.
        Object[] pks = data instanceof ListSelectedRowCollection ? ((ListSelectedRowCollection) data).getPrimaryKeyValues()
                : data instanceof Collection ? ((Collection<?>) data).toArray() : null;
        if (pks == null || pks.length == 0) {
            return;
        }
        List<Object> added = deductedBillIds(bill);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(DEDUCT_ENTRY);
        // Ordered by id, so new rows are appended in id order rather than in selection order.
        DynamicObject[] claims = BusinessDataServiceHelper.load(claimEntity, "id,billno,sumtaxamount",
                new QFilter("id", "in", pks).toArray(), "id");
        for (DynamicObject claim : claims) {
            // Compares ids by their string form, so a Long key and a String key with the same
            // digits count as the same claim.
            if (added.stream().anyMatch(id -> String.valueOf(id).equals(String.valueOf(claim.getPkValue())))) {
                continue;
            }
            DynamicObject row = rows.addNew();
            // seq is the 1-based position after addNew; with 2 existing rows the new row gets seq
            // 3.
            row.set("seq", rows.size());
            row.set("deductbilltype", claimEntity);
            row.set("deductbillid", claim.getPkValue());
            row.set("deductbillno", claim.getString("billno"));
            // The claim total is stored negated, so a claim of 100.00 becomes -100.00 and reduces
            // the bill.
            row.set("deducttaxamount", CommonUtil.getBigDecimalPro(claim.get("sumtaxamount")).negate());
        }
        // Refreshes only the deduction grid so the added rows appear.
        view.updateView(DEDUCT_ENTRY);
    }

    /** 对账单的索赔行（物料分录）写成扣款分录行 */
    public static void setDeductInfo(DynamicObject deductEntry, DynamicObject checkEntry, String suffix) {
        // suffix picks which set of source fields on the check entry is read, so one method serves
        // several field groups.
        deductEntry.set("deductbilltype", checkEntry.get("srcbilltype" + suffix));
        deductEntry.set("deductbillid", checkEntry.get("srcbillid" + suffix));
        deductEntry.set("deductentryid", checkEntry.get("srcentryid" + suffix));
        deductEntry.set("deductbillno", checkEntry.get("inbillno" + suffix));
        BigDecimal taxamount = CommonUtil.getBigDecimalPro(checkEntry.get("taxamount" + suffix));
        BigDecimal tax = CommonUtil.getBigDecimalPro(checkEntry.get("tax" + suffix));
        deductEntry.set("deducttax", tax);
        // Amount without tax is derived as total minus tax; with taxamount 113 and tax 13 it is
        // 100.
        deductEntry.set("deductamount", taxamount.subtract(tax));
        deductEntry.set("deducttaxamount", taxamount);
    }

    /**
     * Returns the non-null deductbillid of every row in row order; duplicates are kept as they
     * are.
     */
    private static List<Object> deductedBillIds(DynamicObject bill) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(DEDUCT_ENTRY)) {
            if (row.get("deductbillid") != null) {
                ids.add(row.get("deductbillid"));
            }
        }
        return ids;
    }
}
