/*
 * Keeps a summary grid (summentryentity) on the check bill in step with its material lines,
 * grouped by a chosen summary plan. Each time data is bound, the summary tab is selected or the
 * summary-config dialog closes with success, updateSummaryPlan clears and re-initialises the plan
 * for this bill type and recomputes the grid. Picking a different plan only recomputes the grid.
 * The recompute reads the plan's dimension and field lists, empties the grid, sets column
 * visibility and refills it from materialentry. After binding and before closing, the plan and
 * grid fields are handed to closeCheckStatus.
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

public final class PurCheckSumEditPlugin extends AbstractBillPlugIn implements TabSelectListener {

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		// The plan and grid are rebuilt first, so closeCheckStatus runs on freshly filled data.
		updateSummaryPlan(view, dataEntity);
		PurSummaryConfigUtils.closeCheckStatus(dataEntity, "summaryplan", "summentryentity");
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getView().getControl("tabap");
		// The tab container may be absent from a layout, so the listener is attached only when the
		// control is found; selecting the summary page then reaches tabSelected.
		if (tab != null) {
			tab.addTabSelectListener(this);
		}
		// Clicking this button runs the summaryconfig operation, which afterDoOperation handles.
		addClickListeners(new String[] { "summaryconfig" });
	}

	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		switch (key) {
		// Opens the summary-config form modally and passes it the source bill, its entry key and
		// the e-commerce flag. The close callback tagged summaryconfig returns control to
		// closedCallBack.
		case "summaryconfig": {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("pur_summary_create");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("sourcebill", "pur_check");
			paramMap.put("sourcebillentrykey", "materialentry");
			DynamicObject dataEntity = getModel().getDataEntity(true);
			String ecommerce = this.isEcommerce(dataEntity);
			paramMap.put("ecommerce", ecommerce);
			showParameter.setCustomParams(paramMap);
			CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "summaryconfig");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
			break;
		}
		default:
			break;
		}
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only a Map result whose success entry is true triggers a rebuild; a cancelled dialog or
		// any other return value leaves the grid as it is.
		if ("summaryconfig".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) returnData;
				Object success = map.get("success");
				if (success != null && (Boolean) success) {
					IFormView view = this.getView();
					IDataModel model = this.getModel();
					DynamicObject dataEntity = model.getDataEntity(true);
					this.updateSummaryPlan(view, dataEntity);
				}
			}
		}
	}

	/**
	 * Returns the flag as a string: checksource "3" gives "1", and every other value, null
	 * included, gives "0".
	 */
	private String isEcommerce(DynamicObject dataEntity) {
		String checksource = dataEntity.getString("checksource");
		String ecommerce = "0";
		if ("3".equals(checksource)) {
			ecommerce = "1";
		}
		return ecommerce;
	}
	/**
	 * Boolean form of the same flag, as initSummaryPlan expects.
	 */
	private Boolean isEcommerceBool(DynamicObject dataEntity) {
		Boolean ecommerce = false;
		String isEcommerce = this.isEcommerce(dataEntity);
		if("1".equals(isEcommerce)){
			ecommerce = true;
		}
		return ecommerce;
	}
	/**
	 * Only the summaryplan field is handled here; unlike tab selection, the grid is recomputed
	 * without resetting the plan.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		IFormView view = this.getView();
		switch (propertyName) {
		case "summaryplan": {
			this.summEntryEntityCal(view, dataEntity);
			break;
		}
		default:
			break;
		}
	}

	public void tabSelected(TabSelectEvent tabSelectEvent) {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		IFormView view = this.getView();
		String tabKey = tabSelectEvent.getTabKey();
		switch (tabKey) {
		case "tabpageapsum": {
			this.updateSummaryPlan(view, dataEntity);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Clears the current plan before initSummaryPlan so the plan is chosen again for this bill's
	 * e-commerce flag, then recomputes the grid from whatever plan results.
	 */
	private void updateSummaryPlan(IFormView view, DynamicObject dataEntity) {
		Boolean ecommerce = this.isEcommerceBool(dataEntity);
		view.getModel().getDataEntity().set("summaryplan", null);
		PurSummaryConfigUtils.initSummaryPlan(view, "pur_check", "materialentry", "summaryplan",ecommerce);
		summEntryEntityCal(view, dataEntity);
	}

	private void summEntryEntityCal(IFormView view, DynamicObject dataEntity) {
		Object summaryplan = dataEntity.getString("summaryplan");
		// With no plan there is nothing to group by, so the grid and its view are left untouched.
		if (summaryplan == null || "".equals(summaryplan)) {
			return;
		}
		this.summEntryEntityCal(dataEntity, view, summaryplan);
		// Redraws the grid after its rows were replaced in the model.
		view.updateView("summentryentity");
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		PurSummaryConfigUtils.closeCheckStatus(dataEntity, "summaryplan", "summentryentity");
	}

	/**
	 * The two lists start empty and are filled by getPurSummaryConfig. The grid is cleared before
	 * calSummaryData, so rows are rebuilt from scratch on every call instead of being appended.
	 */
	private void summEntryEntityCal(DynamicObject dataEntity, IFormView view, Object summaryplan) {
		List<String> summarydimensionList = new ArrayList<>(8);
		List<String> summaryfieldList = new ArrayList<>(8);
		PurSummaryConfigUtils.getPurSummaryConfig(summaryplan, summarydimensionList, summaryfieldList);
		DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("materialentry");
		DynamicObjectCollection summentryentity = dataEntity.getDynamicObjectCollection("summentryentity");
		summentryentity.clear();
		PurSummaryConfigUtils.setVisiable(view, summarydimensionList, summaryfieldList, "pur_check", "summentryentity",
				"summ");
		PurSummaryConfigUtils.calSummaryData(summentryentity, summarydimensionList, summaryfieldList, materialentrys,
				"summ");
	}
}
