/*
 * Adds purchase-specific behaviour to a list on top of PurFilterInitListPlugin. setFilter appends
 * an origin/status filter, filters built from the form's custom parameters, and an optional
 * comma-separated billno restriction. beforeCreateListDataProvider swaps in
 * MateriaListDataProvider. A toolbar click on tbllogquery, or a successful sendlogquery operation,
 * opens pur_logquery in a new main tab. It passes the selected primary keys as pkidcoll and the
 * list's form id as ENTRY_KEY. For pur_saloutstock, toolbar clicks open nothing and the status
 * filter also admits A and B.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.scm.common.provider.MateriaListDataProvider;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;

/**
 * 采购业务类单据列表界面插件
 *
 */
public class PurCoreListPlugin extends PurFilterInitListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Map<String, Object> objectMap = new HashMap<>();
        String clickKey = evt.getItemKey();
        IListView listView = (IListView) getView();
        Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
        String entryId = listView.getBillFormId();
        objectMap.put("pkidcoll", primaryKeyValues);
        objectMap.put("ENTRY_KEY", entryId);
        FormShowParameter param = null;
        // The return comes after super.itemClick, so the parent's click handling still runs for
        // pur_saloutstock; only the log query form is skipped.
        if(entryId.equals("pur_saloutstock")){
            return;
        } 
        switch (clickKey) {
            case "tbllogquery":
                param = BillFormUtil.assembleShowDynamicFormParam("pur_logquery", objectMap, null, ShowType.MainNewTabPage);
                break;
            default:
                break;
        }
        // Only tbllogquery assigns param, so any other item key leaves it null and no form is
        // shown.
        if (param != null) {
            this.getView().showForm(param);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A missing operation result is treated like a failure, so no form opens.
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Map<String, Object> objectMap = new HashMap<>(2);
            IListView listView = (IListView) this.getView();
            Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
            String entryId = listView.getBillFormId();
            objectMap.put("pkidcoll", primaryKeyValues);
            objectMap.put("ENTRY_KEY", entryId);
            FormShowParameter param = null;
            switch (operateKey) {
                case "sendlogquery":
                    param = BillFormUtil.assembleShowDynamicFormParam("pur_logquery", objectMap, null, ShowType.MainNewTabPage);
                    this.getView().showForm(param);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        IListView listView = (IListView) this.getView();
        String entryId = listView.getBillFormId();
        if(entryId.equals("pur_saloutstock")){
            // The chain reads (origin 1 AND billstatus in A–D) OR origin 2. For example, an
            // origin-1 bill in status B appears in this list but is filtered out on every other
            // form, where origin 1 needs C or D.
            qFilters.add(new QFilter("origin", "=", "1").and(new QFilter("billstatus", "in", new String[]{"A", "B", "C", "D"}))
                    .or(new QFilter("origin", "=", "2")));
        }else {
            //来源为1的单据只取状态为C、D的，来源为2的单据不限状态
            qFilters.add(new QFilter("origin", "=", "1").and(new QFilter("billstatus", "in", new String[]{"C", "D"}))
                    .or(new QFilter("origin", "=", "2")));
        }
        /*
         * 按界面自定义参数追加过滤条件
         */
        Map<String, Map<String, Object>> filterMap = BillFormUtil.getCustomParamsForList(
                this.getView().getFormShowParameter().getCustomParams());
        // An empty parameter map adds no filters.
        if (filterMap.size() > 0) {
            qFilters.addAll(CommonUtil.getQueryListFilter(filterMap));
        }

        FormShowParameter showParam = this.getView().getFormShowParameter();
        if (null != showParam) {
            Map<String, Object> customParams = showParam.getCustomParams();
            Object billNo = customParams.get("billno");
            if (null != billNo) {
                // With comma as separator, a billno value such as "P001,P002" becomes two values
                // in one "in" filter.
                Object[] billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
                qFilters.add(new QFilter("billno", "in", billNoObjs));
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // This replaces the data provider on every list using this plugin, without calling the
        // parent method.
        args.setListDataProvider(new MateriaListDataProvider());
    }


}
