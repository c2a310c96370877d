/*
 * Drives the delivery schedule bill form. It blocks copying of bills that
 * PurDeliveryScheduleHelper.verifyIsDraw reports, both when the form opens with checkcopyop set
 * and when a Copy operation runs. The lookups registered in registerListener are narrowed by
 * permission org, business partner, org, material units or receiving org. Supplier contact,
 * material name, units and basicqty follow header and entry changes, the promise columns of
 * materialentry are coloured after binding, and clicking sumoutstockqty opens the linked sales
 * outbound bills.
 */
package kd.scm.pur.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.Copy;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.helper.SRMSetRowColorHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.pur.business.PurDeliveryScheduleHelper;
import kd.scm.pur.business.PurOpraterGroupPisolateHelper;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.formplugin.util.PurSupplierContacterUtil;

/**
 * @Desc 交付计划
*/
public final class PurDeliveryScheduleEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {
	
	/**
	 * Entry columns handed to SRMSetRowColorHelper together with the materialentry row count to
	 * build the cell styles applied in setRowColor.
	 */
	private static String[] colorFields = new String[]{"promiseqty","promisedate","supplierremark"};

	@Override
    public void preOpenForm(PreOpenFormEventArgs e){
    	super.preOpenForm(e);
    	FormShowParameter showParameter = e.getFormShowParameter();
    	Object checkcopyop = showParameter.getCustomParam("checkcopyop");
    	// The flag is compared as text ignoring case, so both the string "true" and a Boolean true
    	// pass; any other value lets the form open normally.
    	if(checkcopyop != null && "true".equalsIgnoreCase(checkcopyop.toString())) {
    		Object pkId = ((BillShowParameter) showParameter).getPkId();
    		// Without a primary key there is nothing to check and the form opens; otherwise
    		// opening is cancelled with the copy message when verifyIsDraw reports the bill.
    		if(pkId != null && PurDeliveryScheduleHelper.verifyIsDraw(Long.parseLong(pkId.toString()))) {
    			e.setCancel(true);
    			e.setCancelMessage(getDrawMessage());
    		}
    	}
    }
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each lookup is hooked to this plugin's beforeF7Select only when its control exists on
		// the form, so a layout without the field does not hit a null control.
		BasedataEdit org = this.getControl("org");
		if(org!=null){
			org.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit person = this.getControl("person");
		if(person != null) {
			person.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit supplier = this.getControl("supplier");
		if(supplier != null) {
			supplier.addBeforeF7SelectListener(this);
		}

		// 供应商联系人
		BasedataEdit supplierlink = this.getControl("supplierlink");
		if(supplierlink != null) {
			supplierlink.addBeforeF7SelectListener(this);
		}
		
		// 物料
		BasedataEdit material = this.getControl("material");
		if(material != null) {
			material.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit unit = this.getControl("unit");
		if(unit != null) {
			unit.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit entryrcvorg = this.getControl("entryrcvorg");
		if(entryrcvorg != null) {
			entryrcvorg.addBeforeF7SelectListener(this);
		}
		
		// 仓库
		BasedataEdit warehouse = this.getControl("warehouse");
		if(warehouse != null) {
			warehouse.addBeforeF7SelectListener(this);
		}
		
		// The entry grid also sends hyperlink clicks here; hyperLinkClick acts only on
		// sumoutstockqty.
		EntryGrid grid = this.getView().getControl("materialentry");
		if(grid != null) {
			grid.addHyperClickListener(this);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		// Operator field visibility depends on the organization id, so with no org the helper is
		// not called and the fields keep their state.
		if (org != null) {
			PurOpraterGroupPisolateHelper.hideEditUIOperatorFiled(this.getView(), org.getLong("id"), "dept", "operatorgroup","operator", "person");
		}
		// Colouring runs after binding because the style list is sized by the entry row count,
		// which is known only once the rows are loaded.
		setRowColor();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
    	Object source = args.getSource();
    	// Same check as preOpenForm, applied when Copy runs from an open bill; cancelling stops
    	// the copy and the error appears on the copying view.
    	if(source instanceof Copy) {
        	Long billId =  Long.parseLong(((Copy)source).getView().getModel().getDataEntity().getPkValue().toString());
            if(PurDeliveryScheduleHelper.verifyIsDraw(billId)) {
            	args.setCancel(true);
            	((Copy)source).getView().showErrorNotification(getDrawMessage());
            }
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		IDataModel model = this.getModel();
		Object newValue;
		switch (proName) {
		case "supplier":
			// Supplier is a header field with a single value, so only the first change is read.
			newValue = e.getChangeSet()[0].getNewValue();
			if (newValue instanceof DynamicObject) {
				DynamicObject supplierObj = (DynamicObject) newValue;
				Long bizpartnerId = supplierObj.getLong("bizpartner_id");
				// Only when the supplier carries a business partner is the old contact cleared and
				// a contact of that partner filled in by PurSupplierContacterUtil; the field is
				// then redrawn.
				if (bizpartnerId != null) {
					model.setValue("supplierlink", null);
					PurSupplierContacterUtil.setContacter(model, bizpartnerId, "supplierlink");
					this.getView().updateView("supplierlink");
				}
			}			
			break;
		case "material":
			
			// Each change in the set is handled at its own row index, so changing material on
			// several rows updates each of them.
			ChangeData[] changes = e.getChangeSet();
			for (ChangeData change : changes) {
				Object changeDataNewValue = change.getNewValue();
				int rowIndex = change.getRowIndex();
				if (changeDataNewValue instanceof DynamicObject) {
					DynamicObject materialObj = (DynamicObject) changeDataNewValue;
					// Copies the material's name, its base unit into basicunit and, from the
					// cached bd_materialpurchaseinfo record whose masterid is the material id, its
					// purchase unit into unit, then recomputes basicqty for that row.
					if(materialObj.getLocaleString("name") != null)
						model.setValue("materialname",
								materialObj.getLocaleString("name").toString(), rowIndex);
					// 根据物料的基本单位，设置计量单位。
					if (materialObj.getDynamicObject("baseunit") != null)
						model.setValue("basicunit", materialObj.getDynamicObject("baseunit").getPkValue(), rowIndex);
					DynamicObject materialsPurchase=BusinessDataServiceHelper.loadSingleFromCache("bd_materialpurchaseinfo",
							new QFilter[]{ new QFilter("masterid","=", materialObj.getLong("id"))});
					if (materialsPurchase != null && materialsPurchase.getDynamicObject("purchaseunit") != null)
						model.setValue("unit", materialsPurchase.getDynamicObject("purchaseunit").getPkValue(), rowIndex);
					// 换算基本数量
					setBaseQty(model, rowIndex, changeDataNewValue);
				}
			}
		// There is no break before this label, so after a material change control continues here
		// and recomputes basicqty for the first changed row once more; qty and unit changes come
		// straight here.
		case "qty":
		case "unit":
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			newValue = e.getChangeSet()[0].getNewValue();
			setBaseQty(model, rowIndex, newValue);
			break;
		}

	}

	/**
	 * Writes basicqty for one entry row: zero when the changed value is null or when material,
	 * unit or basic unit is missing, otherwise qty converted from unit to basic unit by
	 * CommonUtil.getDesQtyConv. Example: clearing unit on row 2 passes null and sets row 2's
	 * basicqty to 0.
	 */
	private void setBaseQty(IDataModel model, int rowIndex, Object newValue) {
		// 数量转化
		BigDecimal baseQty = BigDecimal.ZERO;
		if (null != newValue) {
			// An empty qty counts as 0; any other value is rebuilt through its string form so
			// whatever numeric type the model returns becomes a BigDecimal.
			BigDecimal qty = model.getValue("qty", rowIndex) == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(model.getValue("qty", rowIndex)));
			DynamicObject materialObj = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject unitObj = (DynamicObject) model.getValue("unit", rowIndex);
			DynamicObject baseUnitObj = (DynamicObject) model.getValue("basicunit", rowIndex);
			if (null != materialObj && null != unitObj && null != baseUnitObj) {
				baseQty = CommonUtil.getDesQtyConv(materialObj, unitObj, qty, baseUnitObj);
			}
		}
		model.setValue("basicqty", baseQty, rowIndex);
	}

	private void setRowColor(){
		AbstractGrid grid = this.getView().getControl("materialentry");
		ArrayList<CellStyle> csList =SRMSetRowColorHelper.assmbleCellStyle(
				this.getModel().getEntryRowCount("materialentry"),colorFields);
		grid.setCellStyle(csList);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String proName = beforeF7SelectEvent.getProperty().getName();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		// The focused materialentry row, used by the unit and warehouse lookups, which read
		// row-level values.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
		
		switch(proName) {
		case "org":
			// Only organizations the user may view under purchase permission for this bill's
			// entity type are offered.
			beforeF7SelectEvent.getCustomQFilters()
				.add(new QFilter("id", "in", OrgUtil.getAllPurViewPermissionOrgs(getModel().getDataEntityType().getName())));
			break;
		case "supplierlink":
			DynamicObject supplier = dataEntity.getDynamicObject("supplier");
			DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
			FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
			// 是否采购方联系人
			formShowParameter.setCustomParam("isPurchaser", "true");
			Long bizpartnerId=null;
			// 优先取商务伙伴，没有时取供应商上的商务伙伴，兼容旧的数据
			if (bizpartner!=null){
				bizpartnerId=bizpartner.getLong("id");
			}
			if (bizpartnerId==null&&supplier!=null){
				bizpartnerId = supplier.getLong("bizpartner_id");
			}
			// A null or zero partner id counts as no partner: the picker is cancelled with a tip
			// asking for supplier data first.
			if (bizpartnerId != null && !Objects.equals(bizpartnerId,0L)) {
				beforeF7SelectEvent.getCustomQFilters()
						.add(new QFilter("bizpartner", "=", bizpartnerId));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写供应商数据。",
						"PurDeliveryScheduleEdit_0", "scm-pur-formplugin"));
				beforeF7SelectEvent.setCancel(true);
			}
			break;
		case "person":
			DynamicObject org = dataEntity.getDynamicObject("org");
			// Without an org the person list opens unfiltered.
			if (org != null)
				beforeF7SelectEvent.getCustomQFilters().add(new QFilter("createorg", "=", org.getLong("id")));
			break;
		case "entryrcvorg":
			// Receiving orgs are limited to those visible under inventory permission for this
			// bill's entity type.
			beforeF7SelectEvent.getCustomQFilters()
				.add(new QFilter("id", "in", OrgUtil.getAllInvViewPermissionOrgs(getModel().getDataEntityType().getName())));
			break;
		case "unit":
			Object masterMaterial = this.getModel().getValue("material", rowIndex);
			if(masterMaterial == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择物料信息。",
						"PurDeliveryScheduleEdit_1", "scm-pur-formplugin"));
				beforeF7SelectEvent.setCancel(true);
			} else {
				// Units are limited to the ids getAssistMUListResult returns for the row's
				// material and basic unit, with 0 passed as basic unit id when basicunit is empty;
				// this filter goes on the list filter parameter, not the custom QFilters.
				DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("basicunit", rowIndex);
				long srcmuId = (baseUnit == null)?0:((Long)baseUnit.getPkValue()).longValue();
				
				DynamicObject material = (DynamicObject)masterMaterial;
				Long masterMaterialId = (Long)material.getPkValue();
				List<Long> unitIds = BaseDataServiceHelper
						.getAssistMUListResult(masterMaterialId, srcmuId, "1");
				QFilter qFilter = new QFilter("id", "in", unitIds);
		        showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
			break;
		case "warehouse":
			Object entryrcvorg = this.getModel().getValue("entryrcvorg", rowIndex);
			if(entryrcvorg != null) {
				QFilter qFilter = null;
				try {
					// Builds the bd_warehouse base data filter for the row's receiving org; if
					// that throws, the exception is stored by SRMStoreExceptionTraceHelper and the
					// picker still opens without the filter.
					qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse",
							((DynamicObject) entryrcvorg).getLong("id"));
					showParameter.getListFilterParameter().getQFilters().add(qFilter);
				} catch (Exception e) {
					SRMStoreExceptionTraceHelper.saveExceptionData(e);
				}		        
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择收货组织。",
						"PurDeliveryScheduleEdit_2", "scm-pur-formplugin"));
				beforeF7SelectEvent.setCancel(true);
			}
			break;
		}
	}
	
	/**
	 * 
	 * @Desc 获取提示信息
	 */
	private String getDrawMessage(){
		// Shared by preOpenForm and beforeDoOperation so both copy paths show the same localized
		// text.
		return ResManager.loadKDString("关联生成的单据不支持复制。","PurDeliveryScheduleEdit_3", "scm-pur-formplugin");
    }
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		// Only the sumoutstockqty column opens a form: the clicked row's entry id is turned by
		// PurDeliveryScheduleHelper into linked pur_saloutstock bill ids, for which
		// PurSalOutStockHelper builds the show parameter.
		if ("sumoutstockqty".equals(fieldName)) {
			DynamicObject dynamicObject = this.getModel().getEntryRowEntity("materialentry",
					hyperLinkClickEvent.getRowIndex());
			Object entryPrimaryKeyValue = dynamicObject.get("id");
			FormShowParameter formShowParameter =
					PurSalOutStockHelper.assembleShowParameter("pur_saloutstock", "pur_saloutstock",
							PurDeliveryScheduleHelper.assembleLinkSalOutBillIds(entryPrimaryKeyValue));
			this.getView().showForm(formShowParameter);
		}
	}
}
