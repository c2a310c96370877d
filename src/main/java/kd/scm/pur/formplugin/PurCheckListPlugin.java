/*
 * Drives the purchase check list. setFilter adds a fixed condition on origin and billstatus.
 * Before the "req_invoice" push, the code gathers the distinct materialentry.ecorderid values of
 * selected rows whose checksource is "3". It passes them to the push as the comma-joined variable
 * "corderids".
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: 采购对账列表界面
 */
public class PurCheckListPlugin extends PurFilterInitListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        // The chained and() and or() apply from left to right: (origin 1 and billstatus A to D)
        // or origin 2.
        super.setFilter(e);
        // The condition is appended to the list the superclass has already filled, so filters
        // added by super.setFilter stay in place.
        List<QFilter> qFilters = e.getQFilters();
        //来源为1时限定单据状态，来源为2时不限
        qFilters.add(new QFilter("origin", "=", "1")
                .and(new QFilter("billstatus", "in",  new String[]{"A", "B", "C", "D"}))
                .or(new QFilter("origin","=","2")));
    }

    /**
     * The override is empty and does not call super, so the superclass new-data handling does not
     * run for this list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Operations with an empty key return before the switch and get no extra handling.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if(key.isEmpty()) {
            return;
        }
        switch(key) {
            case "req_invoice":
                // setPushData casts the event source to Push, so "req_invoice" must be configured
                // as a push operation.
                setPushData(args);
                break;
            default:
                break;
        }
    }

    private void setPushData(BeforeDoOperationEventArgs e){
        Push pushOption  = (Push)e.getSource();
        BillList list = this.getView().getControl("billlistap");
        // The selection is read from the "billlistap" control rather than from the event
        // arguments.
        Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
        // An empty selection cancels the push with a message. Any number of selected rows above
        // zero is accepted.
        if (primaryKeyValues.length == 0){
            this.getView().showMessage(ResManager.loadKDString("请选中一条数据，否则无法申请开票。","PurCheckListPlugin_0","scm-pur-formplugin",new Object[0]));
            e.setCancel(true);
            return;
        }
        // Selecting the entry field materialentry.ecorderid makes the query return rows per entry,
        // so each entry's order id is checked.
        DynamicObjectCollection checkDynCol = QueryServiceHelper.query("pur_check", "id,materialentry.ecorderid,checksource" ,new QFilter[] { new QFilter("id", "in", primaryKeyValues) });
        // The HashSet drops repeated ids, and its iteration order is not fixed. For ids "a", "a",
        // "b", the result is "a,b" or "b,a".
        Set<String> ecChildOrderIds = new HashSet<>();
        for (DynamicObject checkDyn : checkDynCol) {
            String checksource = checkDyn.getString("checksource");
            if(null!=checksource && "3".equals(checksource)  &&   checkDyn.getString("materialentry.ecorderid") !=null){
                ecChildOrderIds.add(checkDyn.getString("materialentry.ecorderid"));
            }
        }
        // The variable is set even when no row qualifies, in which case the join has no ids.
        pushOption.getOption().setVariableValue("corderids",String.join(",",ecChildOrderIds));
    }
}
