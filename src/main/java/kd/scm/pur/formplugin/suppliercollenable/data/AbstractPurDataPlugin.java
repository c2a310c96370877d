/*
 * Narrows a bill list on this form to completed bills of the suppliers passed in the form's custom
 * parameters, within a business-time window, and reloads it. The two final event handlers are the
 * only entry points: each calls refreshData, which adds the filters from executeCreateNewData to
 * the list control's existing query filters. refreshData then sets them as the list's filter
 * parameter and reloads. Subclasses may override executeCreateNewData to change the filters, but
 * they cannot change when the refresh happens.
 */
package kd.scm.pur.formplugin.suppliercollenable.data;

import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.common.constant.SupplierAssignConstants;

/***
 * 功能描述：协同开通单据列表数据插件基类
 */
abstract class AbstractPurDataPlugin extends AbstractFormPlugin {

    /**
     * Being final, this cannot be overridden, so a new form always loads the list with every row
     * selected.
     */
    @Override
    public final void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshData(true);
    }

    protected void executeCreateNewData(List<QFilter> qFilterList) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        Object supplierIds = customParams.get(SupplierAssignConstants.SUPPLIERIDS);
        if (supplierIds != null) {
            qFilterList.add(new QFilter("supplier.id", "in", SerializationUtils.fromJsonString(supplierIds.toString(), Collection.class)));
        } else {
            // Without the supplier-ids parameter the supplier filter is still applied, matching
            // only supplier.id equal to 0L.
            qFilterList.add(new QFilter("supplier.id", "=", 0L));
        }

        // The parameter must be a String in "yyyy-MM-dd HH:mm:ss" form; any other type falls back
        // to the default window.
        Object bizDateStart = customParams.get(SupplierAssignConstants.BILLDATERANGESTART);
        if (bizDateStart instanceof String) {
            qFilterList.add(new QFilter("biztime", ">=", DateUtil.string2date(bizDateStart.toString(), "yyyy-MM-dd HH:mm:ss")));
        } else {
            // The default lower bound is the start of the day twelve months before the current
            // server time.
            Date now = TimeServiceHelper.now();
            qFilterList.add(new QFilter("biztime", ">=", DateUtil.formatStartDate(DateUtil.addMonth(now, -12))));
        }
    }

    @Override
    public final void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // After a child form closes, the list is reloaded with the same filters but without
        // selecting all rows.
        refreshData(false);
    }

    protected final void refreshData(boolean selectAll) {
        BillList billlistap = this.getView().getControl("billlistap");
        if (billlistap != null) {
            // New filters are appended to the list the control already holds, so the existing
            // query filters are kept alongside them.
            List<QFilter> qFilterList = billlistap.getQueryFilterParameter().getQFilters();
            executeCreateNewData(qFilterList);
            FilterParameter filterParameter = new FilterParameter();
            filterParameter.setQFilters(qFilterList);
            billlistap.setFilterParameter(filterParameter);
            billlistap.setSelectedAll(selectAll);
            billlistap.refreshData();
        }
    }

}
