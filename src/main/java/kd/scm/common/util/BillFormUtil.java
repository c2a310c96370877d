/*
 * Builds show parameters for dynamic forms, lists and bills. Each builder sets the form id, show
 * type, custom params only when non-null, and the close callback. It also activates a tab when one
 * exists, normalises a list's customfilter into operator maps, and loads the first selected list
 * row.
 */
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;

/**
 * 单据界面工具
 */
public class BillFormUtil {

    /**
     * 组装动态表单的打开参数
     */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams,
                                                                 CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        // Null customParams leave the parameter's own defaults in place.
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        param.setCloseCallBack(closeCallBack);
        return param;
    }

    /**
     * 激活页签：界面上有该页签控件时才切换
     */
    public static void activeTab(IFormView view, String tabKey, String tabPageKey) {
        Control control = view.getControl(tabKey);
        // If the key is missing or names a non-tab control, nothing happens.
        if (control instanceof Tab) {
            ((Tab) control).activeTab(tabPageKey);
        }
    }

    /**
     * 把打开列表时传入的自定义参数 customfilter（字段 → 值，或字段 → {比较符 → 值}）转成 {字段 → {比较符 → 值}}。
     * 值为集合或数组时比较符为 in，否则为 =；customfilter 不是键值对象时（如订单id数组）不取。
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> getCustomParamsForList(Map<String, Object> customParams) {
        Map<String, Map<String, Object>> filterMap = new LinkedHashMap<>();
        // A null map, a missing customfilter or a non-map value such as an id array yields an
        // empty map.
        Object customFilter = customParams == null ? null : customParams.get("customfilter");
        if (!(customFilter instanceof Map)) {
            return filterMap;
        }
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) customFilter).entrySet()) {
            Object value = entry.getValue();
            Map<String, Object> condition = new LinkedHashMap<>();
            // Map values are copied unchanged, e.g. {"status": {"!=": "A"}} stays as given.
            if (value instanceof Map) {
                condition.putAll((Map<String, Object>) value);
            } else {
                // E.g. {"org": [1,2]} becomes {"org": {"in": [1,2]}} and {"billno": "X"} becomes
                // {"billno": {"=": "X"}}; a null value gets "=" null, and primitive arrays also
                // count as arrays.
                boolean many = value instanceof java.util.Collection || value != null && value.getClass().isArray();
                condition.put(many ? "in" : "=", value);
            }
            // LinkedHashMap keeps the input field order in the result.
            filterMap.put(entry.getKey(), condition);
        }
        return filterMap;
    }

    /**
     * 组装列表的打开参数（新页签）
     */
    public static ListShowParameter assembleShowListFormParam(String billFormId, Map<String, Object> customParams,
                                                              CloseCallBack closeCallBack) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        // The list form is always bos_list, showing the given bill form's data.
        param.setBillFormId(billFormId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        param.setCloseCallBack(closeCallBack);
        return param;
    }

    /**
     * 组装单据的打开参数
     */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
                                                              Object pkId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        param.setStatus(status);
        param.setPkId(pkId);
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        param.setCloseCallBack(closeCallBack);
        return param;
    }

    /** 列表选中的第一张单据（完整数据），没有选中时为 null */
    public static DynamicObject getSelectData(IFormView view, String entity) {
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        // The view must be an IListView or the cast throws; only the first selected row is loaded,
        // as a full object by its primary key.
        return rows == null || rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), entity);
    }
}
