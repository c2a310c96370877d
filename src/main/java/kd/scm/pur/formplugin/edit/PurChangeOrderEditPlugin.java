/*
 * Once data is bound, passes the selected org's id and the dept, operatorgroup, operator and
 * person field keys to a helper acting on the view's operator fields; skipped when org is empty.
 */
package kd.scm.pur.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pur.business.PurOpraterGroupPisolateHelper;

/**
 * 采购变更申请单
 *
 */
public class PurChangeOrderEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            PurOpraterGroupPisolateHelper.hideEditUIOperatorFiled(this.getView(), org.getLong("id"), "dept", "operatorgroup", "operator", "person");
        }
    }


}
