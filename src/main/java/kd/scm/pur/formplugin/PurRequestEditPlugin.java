/*
 * Form plugin for purchase requisitions. Its one added behaviour runs after data binding: it locks
 * the content panel of cancelled or closed bills and passes the purchasing organization to a
 * helper that adjusts the operator-related fields. The other overrides only delegate to the parent
 * class.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pur.business.PurOpraterGroupPisolateHelper;

/**
 * 采购申请单插件
 *
 */
public class PurRequestEditPlugin extends PurCoreBillEditPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // A cancelled or closed requisition gets its whole content panel disabled, so no fields
        // can be edited on it.
        if (BillStatusEnum.CANCELED.getVal().equals(billStatus) || BillStatusEnum.CLOSED.getVal().equals(billStatus)) {
            this.getView().setEnable(false, "contentpanelflex");
        }

        // With no purchasing organization set, the operator-related fields are left as the parent
        // bound them; otherwise the helper gets the org id and four field keys, including person.
        DynamicObject org = (DynamicObject) getModel().getValue("purorg");
        if (org != null) {
            PurOpraterGroupPisolateHelper.hideEditUIOperatorFiled(this.getView(), org.getLong("id"), "dept", "operatorgroup",
                    "operator", "person");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

}
