/*
 * Backs the dialog that saves a new summary configuration record straight to the database. On new
 * data it reads the sourcebill, sourcebillentrykey and ecommerce custom parameters, sets the
 * ecommerce flag and, when a summary dimension record exists for the bill and entry, preselects it
 * and fills the multi-select lists. The OK button checks the summary plan, dimension, value field
 * and name in that order, copies them into a new pur_summary_config object and runs its save
 * operation. Only a successful save returns a success flag to the parent view and closes the
 * dialog.
 */
package kd.scm.pur.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.PurSummaryConfigUtils;

/**
 * 保存汇总方案（直接保存）
 */
public final class PurSummaryCreatePlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object sourcebill = customParams.get("sourcebill");
		Object sourcebillentrykey = customParams.get("sourcebillentrykey");
		// 界面是否启用了电商组织标识
		String ecommerce = (String) customParams.get("ecommerce");
		// Any value other than "0" turns the flag on, including a missing parameter: null gives
		// true.
		if ("0".equals(ecommerce)) {
			model.setValue("ecommerce", false);
		} else {
			model.setValue("ecommerce", true);
		}
		// Both parameters are needed to look up the dimension; if either is missing or no record
		// is found, summaryplan stays empty and OK later stops with the "not configured" tip.
		if (sourcebill != null && sourcebillentrykey != null) {
			DynamicObject purSummaryDimension = PurSummaryConfigUtils
					.getPurSummaryDimension((String) sourcebill, (String) sourcebillentrykey);
			if (purSummaryDimension != null) {
				model.setValue("summaryplan", purSummaryDimension.getLong("id"));
				PurSummaryConfigUtils.bulidMulComboList(this.getView(), purSummaryDimension, (String) sourcebill,
						(String) sourcebillentrykey);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Only btnok is registered, so click only ever sees that key.
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control ctlSource = (Control) evt.getSource();
		String key = ctlSource.getKey();
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		switch (key) {
		case "btnok": {
			DynamicObject summaryplan = dataEntity.getDynamicObject("summaryplan");
			// Each check shows a tip and returns on the first failure, so the dialog stays open
			// for the user to correct the input.
			if (summaryplan == null) {
				this.getView().showTipNotification(ResManager.loadKDString("汇总明细维度未配置，请联系管理员。",
						"PurSummaryCreatePlugin_1", "scm-pur-formplugin", new Object[0]));
				return;
			}
			String summarydimension = dataEntity.getString("summarydimension");
			if (StringUtils.isEmpty(summarydimension)) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入“汇总维度”。",
						"PurSummaryCreatePlugin_2", "scm-pur-formplugin", new Object[0]));
				return;
			}
			String summaryfield = dataEntity.getString("summaryfield");
			if (StringUtils.isEmpty(summaryfield)) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入“汇总值”。",
						"PurSummaryCreatePlugin_3", "scm-pur-formplugin", new Object[0]));
				return;
			}
			Object name = dataEntity.get("name");
			// The name is checked for both null and empty text; the save path lives in the else
			// branch, so no return is needed here.
			if ((name == null) || (StringUtils.isEmpty(name.toString()))) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入“汇总名称”。",
						"PurSummaryCreatePlugin_4", "scm-pur-formplugin", new Object[0]));
			} else {
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				customParams.get("sourcebill");
				Object sourcebillentrykey = customParams.get("sourcebillentrykey");
				Boolean global = dataEntity.getBoolean("global");
				Boolean ecommerce = dataEntity.getBoolean("ecommerce");
				Boolean defaultBol = dataEntity.getBoolean("default");

				DynamicObject summaryConfig = BusinessDataServiceHelper.newDynamicObject("pur_summary_config");
				summaryConfig.set("summaryplan", Long.valueOf(summaryplan.getLong("id")));
				summaryConfig.set("name", name);
				summaryConfig.set("summarydimension", summarydimension);
				summaryConfig.set("summaryfield", summaryfield);
				summaryConfig.set("summarybillentrykey", sourcebillentrykey);
				// The three checkbox values are stored as the strings "1" and "0", e.g. true
				// becomes "1".
				summaryConfig.set("global", global.booleanValue() ? "1" : "0");
				summaryConfig.set("ecommerce", ecommerce.booleanValue() ? "1" : "0");
				summaryConfig.set("default", defaultBol.booleanValue() ? "1" : "0");
				// Every record created here gets isenable "1" and isperset "0", whatever the form
				// shows.
				summaryConfig.set("isenable", "1");
				summaryConfig.set("isperset", "0");
				// Creator and modifier are both the current user; the two timestamps come from
				// separate Date objects and may differ by a few milliseconds.
				summaryConfig.set("creator", RequestContext.get().getCurrUserId());
				summaryConfig.set("createtime", new Date());
				summaryConfig.set("modifier", RequestContext.get().getCurrUserId());
				summaryConfig.set("modifytime", new Date());

				OperateOption option = OperateOption.create();
				option.setVariableValue("isStrict", "false");
				option.setVariableValue("ishasright", "true");
				// The entity name is taken from the new object's own type, so it matches the
				// "pur_summary_config" it was created from.
				OperationResult result = OperationServiceHelper.executeOperate("save",
						summaryConfig.getDataEntityType().getName(), new DynamicObject[] { summaryConfig }, option);
				// A failed save shows its result and keeps the dialog open.
				if (!result.isSuccess()) {
					this.getView().showOperationResult(result);
					return;
				}
				// The parent receives a map holding success=true, and only after the save
				// succeeded.
				Map<String, Object> returnData = new HashMap<String, Object>();
				returnData.put("success", Boolean.valueOf(true));
				this.getView().returnDataToParent(returnData);
				this.getView().close();
			}
			break;
		}
		}
	}
}
