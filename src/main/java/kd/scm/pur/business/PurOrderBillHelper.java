/*
 * Checks whether selected purchase-order rows can be shipped on the supplier's behalf, and builds
 * the forms that open delivery bills. verifyOrderRowCanStock first looks for unsubmitted delivery
 * bills that point at the rows, then checks the order status and the quantity still to ship. The
 * remaining helper subtracts a done quantity from the ordered quantity and is shared with check.
 * getShowParam and assembleDraftBillConfirm build the parameters for opening those delivery bills
 * or the confirmation form.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 采购订单发货（代供应商推单）前的校验，以及相关发货单的打开参数。
 * 订单行：qty 订货数量，sumoutstockqty 已发货数量，sumreceiptqty 已收货数量；
 * 发货单（pur_saloutstock）行的 poentryid 指向订单行，暂存（A）的发货单是未提交的草稿。
 */
public class PurOrderBillHelper {

    /** 未提交发货单的确认页面 */
    private static final String DRAFT_CONFIRM_FORM = "pur_draftbillconfirm";

    /**
     * 校验订单行能否发货。返回 data：这些订单行已有的未提交发货单id（有则应先处理它们）；succed：能否继续发货
     * （订单须已审核）；message：给用户的提示（不能发货的原因，或已全部发货、将不再发货的行）。
     */
    public static Map<String, Object> verifyOrderRowCanStock(Map<Long, Collection<Long>> orderRows) {
        Map<String, Object> result = new HashMap<>(4);
        // The row ids of every selected order are merged into one set, so a single draft query
        // covers all of the orders.
        Set<Long> rowIds = new LinkedHashSet<>();
        orderRows.values().forEach(rowIds::addAll);
        Set<Long> drafts = new LinkedHashSet<>();
        List<String> draftNos = new ArrayList<>();
        QFilter draftFilter = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getVal()).and(new QFilter("materialentry.poentryid", "in", rowIds));
        for (DynamicObject draft : QueryServiceHelper.query("pur_saloutstock", "id,billno", draftFilter.toArray())) {
            // add returns false for an id already seen, so each draft's bill number is listed only
            // once even if several of its rows match.
            if (drafts.add(draft.getLong("id"))) {
                draftNos.add(draft.getString("billno"));
            }
        }
        result.put("data", drafts);
        // Drafts take priority: the order status and quantity checks are skipped, and the caller
        // receives the draft ids under "data". On every later path, "data" is an empty set.
        if (!drafts.isEmpty()) {
            result.put("succed", Boolean.FALSE);
            result.put("message", "订单已有未提交的发货单：" + String.join("、", draftNos) + "，请先处理这些发货单。");
            return result;
        }
        List<String> errors = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        // Orders are loaded fully here, with their material entries, because the per-row
        // quantities are needed. The draft query above only needed ids and bill numbers.
        for (DynamicObject order : BusinessDataServiceHelper.load("pur_order", "billno,billstatus,materialentry",
                new QFilter("id", "in", orderRows.keySet()).toArray())) {
            String billno = order.getString("billno");
            if (!BillStatusEnum.AUDIT.getVal().equals(order.getString("billstatus"))) {
                errors.add("订单“" + billno + "”未审核，不能发货。");
                continue;
            }
            // Only rows that were selected for this order are checked. Other rows on the same
            // order are ignored.
            Collection<Long> chosen = orderRows.get(order.getLong("id"));
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                // Example: qty 10 and sumoutstockqty 10 leave 0, so the row is reported as fully
                // shipped. A remaining quantity of 2 adds no note.
                if (chosen.contains(row.getLong("id")) && remaining(row, "sumoutstockqty").signum() <= 0) {
                    notes.add("订单“" + billno + "”第" + row.getInt("seq") + "行已全部发货，不再发货。");
                }
            }
        }
        // Errors win over notes. If one order is unaudited and another has a fully shipped row,
        // succed is false and only the unaudited message is returned. message is null when there
        // is nothing to say.
        result.put("succed", errors.isEmpty());
        List<String> message = errors.isEmpty() ? notes : errors;
        result.put("message", message.isEmpty() ? null : String.join("", message));
        return result;
    }

    /** 这些订单行是否都已全部发货或全部收货（没有可再发货的行） */
    public static boolean check(BeforeDoOperationEventArgs args, List<Long> entryIds) {
        // A null or empty id list returns false, meaning "not all shipped".
        if (entryIds == null || entryIds.isEmpty()) {
            return false;
        }
        for (DynamicObject row : QueryServiceHelper.query("pur_order",
                "materialentry.id id,materialentry.qty qty,materialentry.sumoutstockqty sumoutstockqty,materialentry.sumreceiptqty sumreceiptqty",
                new QFilter("materialentry.id", "in", entryIds).toArray())) {
            // A single row that still has quantity left both to ship and to receive makes the
            // result false. The method is true only when every returned row is fully shipped or
            // fully received.
            if (remaining(row, "sumoutstockqty").signum() > 0 && remaining(row, "sumreceiptqty").signum() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Quantity still left for a row: ordered qty minus the given cumulative field, which may be
     * negative when more has been done than ordered.
     */
    private static BigDecimal remaining(DynamicObject row, String doneQty) {
        return row.getBigDecimal("qty").subtract(row.getBigDecimal(doneQty));
    }

    /** 打开发货单：一张时打开单据，多张时打开这些单据的列表 */
    public static FormShowParameter getShowParam(List<Long> salOutStockBillIds) {
        // Only exactly one id opens the bill itself, in edit mode. Zero ids and several ids both
        // fall through to the list branch.
        if (salOutStockBillIds.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId("pur_saloutstock");
            bill.setPkId(salOutStockBillIds.get(0));
            bill.setStatus(OperationStatus.EDIT);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            return bill;
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("pur_saloutstock");
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list is limited to the given ids through an "id in" filter on the delivery-bill
        // list.
        list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", salOutStockBillIds));
        return list;
    }

    /** 未提交发货单的确认页面：显示 message，带上 param；确认后返回 "enter" */
    public static FormShowParameter assembleDraftBillConfirm(Map<String, Object> customMap, CloseCallBack closeCallBack) {
        // The confirmation opens as a modal. customMap is passed through unchanged as custom
        // parameters, and closeCallBack receives the result when the form closes.
        FormShowParameter param = new FormShowParameter();
        param.setFormId(DRAFT_CONFIRM_FORM);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParams(customMap);
        param.setCloseCallBack(closeCallBack);
        return param;
    }
}
