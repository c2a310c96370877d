/*
 * After data binding, passes the bill org's id and the dept, operatorgroup, operator and person
 * field keys to PurOpraterGroupPisolateHelper.hideEditUIOperatorFiled; with no org nothing
 * happens.
 */
package kd.scm.pur.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pur.business.PurOpraterGroupPisolateHelper;

/**
 * 采购订单- 负责人修改
 * 
 */
public class PurOrderOperatorEditPlugin extends AbstractBillPlugIn {
	
	/**
	 * 界面数据加载后执行
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			PurOpraterGroupPisolateHelper.hideEditUIOperatorFiled(this.getView(), org.getLong("id"), "dept", "operatorgroup", "operator", "person");
		}
	}
}
