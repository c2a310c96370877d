/*
 * Supports the problem notice bill form: beforeF7Select limits the contacter lookup to the bill's
 * business partner and the person lookup to the bill's org, afterCreateNewData fills an empty
 * person from PurBizPersonUtil, and propertyChanged reacts to supplier, materialid and qty. A qty
 * change recomputes the row's baseqty through the public static updateEntryBasicQtyByLineIndex,
 * which works on a row entity alone and needs no form.
 */
package kd.scm.pur.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.PurBizPersonUtil;
import kd.scm.pur.formplugin.util.PurSupplierContacterUtil;

/**
 * @Desc 问题通知
*/
public final class PurProblemNoticeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener{
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 供应商联系人
		BasedataEdit contacter = this.getControl("contacter");
		// Both lookups route to beforeF7Select, which tells them apart by property name.
		if(contacter != null) {
			contacter.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit person = this.getControl("person");
		if(person != null) {
			person.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String proName = beforeF7SelectEvent.getProperty().getName();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		switch(proName) {
		case "contacter":
			DynamicObject supplier = dataEntity.getDynamicObject("supplier");
			DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
			FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
			// 是否采购方联系人
			formShowParameter.setCustomParam("isPurchaser", "true");
			Long bizpartnerId=null;
			// 如果值没有就采用供应商的统一供应商
			if (bizpartner!=null){
				bizpartnerId=bizpartner.getLong("id");
			}
			if (bizpartnerId==null&&supplier!=null){
				bizpartnerId= supplier.getLong("bizpartner_id");
			}
			// The bill's bizpartner comes first and the supplier's bizpartner_id is the fallback;
			// a null or zero id cancels the picker with a tip to fill in the supplier first.
			if (bizpartnerId!=null&&!Objects.equals(bizpartnerId,0L))
				beforeF7SelectEvent.getCustomQFilters().add(new QFilter("bizpartner", "=", bizpartnerId));
			else {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写供应商数据。",
						"PurProblemNoticeEdit_0", "scm-pur-formplugin"));
				beforeF7SelectEvent.setCancel(true);
			}
			break;
		case "person":
			DynamicObject org = dataEntity.getDynamicObject("org");
			// With no org the person list is not filtered.
			if(org != null)
				beforeF7SelectEvent.getCustomQFilters().add(new QFilter("createorg","=", org.getLong("id")));
			break;
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject person = dataEntity.getDynamicObject("person");
		// Only an empty person is filled, so a value already present on the new bill is kept; the
		// field is then redrawn to show the default.
		if(person == null) {			
			this.getModel().setValue("person", PurBizPersonUtil.getBizPerson());
			this.getView().updateView("person");
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		 super.propertyChanged(e);
		 e.getProperty();
		 String propertyName = e.getProperty().getName();
		 IDataModel model = this.getModel();
		 int rowIndex=0;
		 Object modelValue=null;
		 switch (propertyName) {
			case "supplier":
				rowIndex = e.getChangeSet()[0].getRowIndex();
				// The supplier is read back from the model rather than the change set;
				// supplierChange runs only for a non-empty supplier, yet contacter is redrawn
				// either way.
				modelValue = model.getValue(propertyName, rowIndex);
				if (modelValue instanceof DynamicObject) {
					PurSupplierContacterUtil.supplierChange(model,(DynamicObject)modelValue);
				}
				this.getView().updateView("contacter");
				break;
			case "materialid":
				rowIndex = e.getChangeSet()[0].getRowIndex();
				modelValue = model.getValue(propertyName, rowIndex);
				if(modelValue instanceof DynamicObject) {
					// MaterialUtil.materialChanged fills the row from the material, then the
					// material's base unit, when present, is copied into baseunitid.
					MaterialUtil.materialChanged(model, propertyName,(DynamicObject) modelValue, "materialentry", rowIndex);
					DynamicObject baseunit = ((DynamicObject) modelValue).getDynamicObject("baseunit");
					if(null!=baseunit) {
						model.setValue("baseunitid", null == baseunit ? 0L : baseunit.getPkValue(), rowIndex);
					}
				}
				break;
			case "qty":
				rowIndex = e.getChangeSet()[0].getRowIndex();
				// baseqty is written directly on the row entity, so the whole materialentry grid
				// is redrawn to show it.
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
				updateEntryBasicQtyByLineIndex(entryRowEntity);
				this.getView().updateView("materialentry");
				break;
		 }
	}
	/**
	 * 基本数量
	 */
	public static void updateEntryBasicQtyByLineIndex(DynamicObject dynamicObject) {
		// Recomputes one materialentry row's baseqty by converting qty from unit to baseunitid for
		// its materialid; a null row returns at once.
		if (dynamicObject == null) {
			return;
		}
		BigDecimal basicQty;
		BigDecimal newQty = dynamicObject.getBigDecimal("qty");
		DynamicObject materialObj = dynamicObject.getDynamicObject("materialid");
		DynamicObject unitObj = dynamicObject.getDynamicObject("unit");
		DynamicObject basicUnitObj = dynamicObject.getDynamicObject("baseunitid");
		// If material, unit or base unit is missing, baseqty keeps its old value; a null
		// conversion result is stored as zero.
		if (null != materialObj && null != unitObj && null != basicUnitObj) {
			basicQty = CommonUtil.getDesQtyConv(materialObj, unitObj, newQty, basicUnitObj);
			basicQty = null == basicQty ? BigDecimal.ZERO : basicQty;
			dynamicObject.set("baseqty", basicQty);
		}
	}
}
