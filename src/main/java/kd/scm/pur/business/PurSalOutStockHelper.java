/*
 * Reads the purchasing parameters that delivery bills depend on, and builds the parameters for
 * viewing one or more delivery bills.
 */
package kd.scm.pur.business;

import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 发货单助手
 */
public class PurSalOutStockHelper {

    /** 自动生成收货单时带过去的扩展字段：发货明细列 → 收货单字段（应用参数 autoextentrypro，JSON） */
    public static Map<String, String> assembleAutoExtEntryPro() {
        // The mapping is delegated to PurBatchStockHelper.configured under the parameter key
        // autoextentrypro.
        return PurBatchStockHelper.configured("autoextentrypro");
    }

    /** 子件消耗时点（采购应用参数 consumemoment）：order 为订单行 */
    public static String getConsumeMoment() {
        // Returns null when the parameter has no value. Otherwise it returns the value's string
        // form.
        Object moment = kd.scm.common.util.ParamUtil.getParam("eae607fb000143ac", "consumemoment");
        return moment == null ? null : moment.toString();
    }

    /** 查看发货单：一张时打开该单据，多张时打开只含这些单据的列表 */
    public static FormShowParameter assembleShowParameter(String formId, String entityKey, Set<Long> billIds) {
        FormShowParameter param;
        // A single id opens that bill read-only. An empty or multi-id set takes the list branch,
        // filtered to those ids.
        if (billIds.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(billIds.iterator().next());
            bill.setStatus(OperationStatus.VIEW);
            param = bill;
        } else {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(entityKey);
            list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", billIds));
            param = list;
        }
        // formId applies only to the single-bill case. Lists always open through "bos_list", with
        // entityKey as the bill form shown inside it.
        param.setFormId(billIds.size() == 1 ? formId : "bos_list");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }
}
