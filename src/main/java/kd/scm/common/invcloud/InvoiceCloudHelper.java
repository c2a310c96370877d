/*
 * Looks up an organisation's enabled invoice-cloud endpoint in pbd_apiconfig. It then either posts
 * a request body to an API path on that endpoint or opens the invoice-list page in a modal form.
 * getUrl does the lookup, and hasInvCloudConfig, post and showInvoiceList each call it, so every
 * call runs its own query. showInvoiceList takes the org from the model's "org" field and passes
 * the list URL and the serial numbers as custom params. When the page closes, control returns to
 * the plugin under callBackId.
 */
package kd.scm.common.invcloud;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.scm.common.util.BillFormUtil;

/**
 * 发票云：组织的发票云对接配置存于 pbd_apiconfig（type 为 INVCLOUD，enable，org，url）
 */
public class InvoiceCloudHelper {
    /** 发票云页面（选择发票、查看发票列表）所在的表单 */
    public static final String PAGE_FORM = "scm_invcloudpage";

    /**
     * True only when getUrl returns a url, so a config row whose url is null also counts as
     * unconfigured.
     */
    public static boolean hasInvCloudConfig(DynamicObject org) {
        return getUrl(org) != null;
    }

    /** 组织的发票云地址，未配置时为 null */
    public static String getUrl(DynamicObject org) {
        if (org == null) {
            return null;
        }
        // All three conditions must hold: type INVCLOUD, enabled, and this org's primary key;
        // queryOne gives a single row or null.
        QFilter filter = new QFilter("type", "=", "INVCLOUD").and(new QFilter("enable", "=", Boolean.TRUE))
                .and(new QFilter("org", "=", org.getPkValue()));
        DynamicObject config = QueryServiceHelper.queryOne("pbd_apiconfig", "id,url", filter.toArray());
        return config == null ? null : config.getString("url");
    }

    /** 调用组织的发票云接口 */
    public static String post(DynamicObject org, String api, String body) {
        return HttpClientUtils.post(getUrl(org) + api, new HashMap<>(), body);
    }

    /** 打开发票云的发票列表，查看这些流水号的发票 */
    public static void showInvoiceList(AbstractFormPlugin plugin, IDataModel model, Set<String> serialNos, String callBackId) {
        Map<String, Object> params = new HashMap<>();
        params.put("url", getUrl((DynamicObject) model.getValue("org")) + "/invoice/list");
        // Serial numbers are comma-joined, e.g. {"A1","B2"} becomes "A1,B2" in the set's iteration
        // order; an empty set gives an empty string.
        params.put("serialnos", String.join(",", serialNos));
        plugin.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(PAGE_FORM, params,
                new CloseCallBack(plugin, callBackId), ShowType.Modal));
    }
}
