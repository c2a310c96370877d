/*
 * Edit plugin for a receipt bill. On binding it hides operator fields according to the org, and it
 * hides the save, delete, submit and audit buttons unless the bill comes from the self platform
 * with business type number "140". Each edit of qty is checked for a positive value, copied into
 * the basic and unmatched quantity fields, and followed by a recalculation of the row and the
 * materialentry totals.
 */
package kd.scm.pur.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.caldynamic.CalDynamicImpl;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.pur.business.PurOpraterGroupPisolateHelper;

public class PurReceiptEditPlugin extends AbstractBillPlugIn {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org != null) {
			PurOpraterGroupPisolateHelper.hideEditUIOperatorFiled(getView(), org.getLong("id"), "purdept", "operatorgroup", "operator", null);
		}

		DynamicObject businesstype = (DynamicObject) model.getValue("businesstype");
		String platform = (String) model.getValue("platform");
		// The buttons are hidden when any condition fails: a different platform, a missing
		// business type, or a business type number other than "140".
		if(!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform) || businesstype == null|| !"140".equals(businesstype.getString("number"))){
			getView().setVisible(false, "bar_save", "bardelete", "bar_submit", "bar_audit");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ICalDynamic calDynamicImpl = new CalDynamicImpl();
		IDataModel model =  this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);

		String fieldKey = e.getProperty().getName();
		ChangeData[] changedData = e.getChangeSet();
		// Only the first entry of the change set is used.
		ChangeData changeData = changedData[0];
		if(StringUtils.equals("qty", fieldKey)){

			int rowIndex = changeData.getRowIndex();
			BigDecimal newValue = (BigDecimal) changeData.getNewValue();
			BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
			// 验证正零负数，数量->大于0
			if(newValue == null || newValue.compareTo(BigDecimal.ZERO) <= 0){
				this.getView().showMessage(ResManager.loadKDString("数量必须输入正数。", "PurReceiptEditPlugin_0", "scm-pur-formplugin", new Object[0]));
				// beginInit and endInit wrap the reset, which is meant to keep it from re-entering
				// this handler. For example, old 5 and new -2 restore 5, while an old value of
				// null or 0 clears qty.
				model.beginInit();
				model.setValue("qty",oldValue != null && oldValue.compareTo(BigDecimal.ZERO) > 0 ? oldValue : null,rowIndex);
				model.endInit();
			}else{
				//基本数量
				model.setValue("basicqty",newValue,rowIndex);
				//未匹配数量
				model.setValue("unmatchqty",newValue,rowIndex);
				//未匹配基本数量
				model.setValue("unmatchbaseqty",newValue,rowIndex);
			}
			// Recalculation runs even after a rejected value, so the row and the materialentry
			// totals reflect the restored or cleared qty. The view is then refreshed as a whole.
			calDynamicImpl.proChanged(dataEntity, "materialentry", "qty", rowIndex);
			calDynamicImpl.calSum(dataEntity, "materialentry");
			this.getView().updateView();
		}

	}

}
