/*
 * Maintains a summary entry, summentryentity, built from the detail rows of entryentity1 according
 * to the selected summary plan. The plan is cleared and re-initialized on bind, when the summary
 * tab is selected, and after the summary configuration dialog reports success. Changing the plan
 * by hand only recalculates the rows. An e-commerce flag derived from srcinvtype is passed both to
 * plan initialization and to the configuration dialog. closeCheckStatus runs on the plan and
 * summary entry after each bind and again before the form closes.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.scm.common.PurSummaryConfigUtils;

/**
 * 采购发票编辑插件（汇总单编辑）
 * 
 */
public final class PurInvoiceSumEditPlugin extends AbstractBillPlugIn implements TabSelectListener {

    @Override
    public void afterBindData(final EventObject e) {
        // The base bind runs first, then the plan is reset and the rows rebuilt, and only then is
        // closeCheckStatus applied to the rebuilt summary.
        super.afterBindData(e);
        IFormView view = getView();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 给内置汇总方案赋值
        this.updateSummaryPlan(view, dataEntity);
        PurSummaryConfigUtils.closeCheckStatus(dataEntity, "summaryplan", "summentryentity");

    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // 注册TabSelect事件
        Tab tab = getView().getControl("invoicetabap");
        // The tab may be absent from the layout; the null check lets registration continue without
        // it.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        // 注册点击事件
        this.addClickListeners("summaryconfig");
    }

    /**
     * 是否支持电商
     * 
     * @param dataEntity
     * @return
     */
    private String isEcommerce(final DynamicObject dataEntity) {
        // 1或者4为电商
        String srcinvtype = dataEntity.getString("srcinvtype");
        // For example, srcinvtype "4" gives "1", while "2", an empty value or null gives "0",
        // since "1".equals(null) is false.
        String ecommerce = "0";
        if ("1".equals(srcinvtype) || "4".equals(srcinvtype)) {
            ecommerce = "1";
        }
        return ecommerce;
    }
    /**
     * 是否支持电商
     * 
     * @param dataEntity
     * @return
     */
    private Boolean isEcommerceBool(final DynamicObject dataEntity) {
        Boolean ecommerce = false;
        String isEcommerce = this.isEcommerce(dataEntity);
        // Wraps the string flag as a Boolean, for example "1" gives true and "0" gives false, for
        // callers such as initSummaryPlan that take a Boolean.
        if ("1".equals(isEcommerce)) {
            ecommerce = true;
        } 
        return ecommerce;
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "summaryconfig":
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // 配置汇总
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pur_summary_create");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("sourcebill", "pur_invoice");
                paramMap.put("sourcebillentrykey", "entryentity1");
                // 是否支持电商
                String ecommerce = this.isEcommerce(dataEntity);
                paramMap.put("ecommerce", ecommerce);
                showParameter.setCustomParams(paramMap);
                showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "summaryconfig"));
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("summaryconfig".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only a Map whose success value is true re-initializes the plan; closing without
            // data, or with success false or missing, leaves the current plan and summary
            // untouched.
            if (returnData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) returnData;
                Object success = map.get("success");
                if (success != null && (boolean) success) {
                    IFormView view = getView();
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    // 给内置汇总方案赋值
                    this.updateSummaryPlan(view, dataEntity);
                }
            }
        } 
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = getView();
        // Only a change to summaryplan recalculates the summary; every other property change is
        // ignored here.
        switch (propertyName) {
            case "summaryplan":
                this.summEntryEntityCal(view, dataEntity);
                break;
            default:
                break;
        }
    }

    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = getView();
        String tabKey = tabSelectEvent.getTabKey();
        switch (tabKey) {
            // Selecting the summary tab rebuilds the plan and rows, so the summary reflects detail
            // rows edited on other tabs.
            case "tabpageapsum":
                this.updateSummaryPlan(view, dataEntity);
                break;
            default:
                break;
        }
    }
    
    @Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		DynamicObject dyo = this.getModel().getDataEntity(true);
		// The same closeCheckStatus call as after binding is repeated here on the final plan and
		// summary before the form closes.
		PurSummaryConfigUtils.closeCheckStatus(dyo, "summaryplan", "summentryentity");
	}

    /**
     * 给内置汇总方案赋值
     * 
     * @param view
     * @param dataEntity
     */
    private void updateSummaryPlan(final IFormView view, final DynamicObject dataEntity) {
    	/** 是否电商 */
    	Boolean ecommerce = this.isEcommerceBool(dataEntity);
    	// The plan is cleared first so initSummaryPlan starts from an empty value; the
    	// recalculation that follows reads whatever plan it set.
    	view.getModel().getDataEntity().set("summaryplan", null);
        PurSummaryConfigUtils.initSummaryPlan(view, "pur_invoice", "entryentity1", "summaryplan", ecommerce);
        this.summEntryEntityCal(view, dataEntity);
    }

    /**
     * 重新计算汇总分录的汇总数据
     * 
     * @param view
     * @param dataEntity
     */
    private void summEntryEntityCal(final IFormView view, final DynamicObject dataEntity) {
        // A null or empty plan skips both the recalculation and the view refresh, so existing
        // summary rows stay as they are.
        Object summaryplan = dataEntity.getString("summaryplan");
        if (summaryplan != null && !"".equals(summaryplan)) {
            this.summEntryEntityCal(dataEntity, view, summaryplan);
            // The refresh comes after the rows are rebuilt so the grid shows the new summary.
            view.updateView("summentryentity");
        }
    }

    /**
     * 重新计算汇总分录的汇总数据
     * 
     * @param dataEntity
     * @param view
     * @param summaryplan
     */
    private void summEntryEntityCal(final DynamicObject dataEntity, final IFormView view, final Object summaryplan) {
        List<String> summarydimensionList = new ArrayList<>(8);
        List<String> summaryfieldList = new ArrayList<>(8);
        // The two empty lists are filled in place with the plan's dimension keys and summed field
        // keys.
        PurSummaryConfigUtils.getPurSummaryConfig(summaryplan, summarydimensionList, summaryfieldList);
        DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("entryentity1");
        DynamicObjectCollection summentryentity = dataEntity.getDynamicObjectCollection("summentryentity");
        // 每次汇总前清空之前的汇总分录
        summentryentity.clear();
        // The order matters: columns are shown or hidden for the chosen keys with the prefix summ,
        // rows are then computed from the detail entries, and deductSummary runs last on the
        // finished rows.
        PurSummaryConfigUtils.setVisiable(view, summarydimensionList, summaryfieldList, "pur_invoice",
            "summentryentity", "summ");
        PurSummaryConfigUtils.calSummaryData(summentryentity, summarydimensionList, summaryfieldList, materialentrys,
            "summ");
        PurSummaryConfigUtils.deductSummary(dataEntity, summentryentity);
    }

}
