package kd.scm.pur.common;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;

/**
 * 采购发票工具
 */
public class PurInvoiceUtil {

    /** 打开京东子订单的发票物流，电商平台取子订单（pbd_jdorder）的平台 */
    public static void showJdInvoiceLogistics(List<String> jdChildOrderIds, IFormView view) {
        DynamicObject order = QueryServiceHelper.queryOne("pbd_jdorder", "id,platform",
                new QFilter("number", "in", jdChildOrderIds).toArray());
        Map<String, Object> params = new HashMap<>();
        params.put("ecChildOrderids", new LinkedHashSet<>(jdChildOrderIds));
        params.put("LOGISTICS_TYPE", "invoice");
        params.put("platform", order == null ? null : order.getString("platform"));
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("pbd_logistics", params, null, ShowType.Modal));
    }
}
