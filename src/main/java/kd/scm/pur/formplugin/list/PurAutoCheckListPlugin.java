/*
 * Guards and extends operations on the list of automatic-check schemes. Before execute runs, the
 * selection is checked so only one scheme runs at a time. After querylog or unlock, it opens the
 * check-log list or releases the distributed lock that check runs hold.
 */
package kd.scm.pur.formplugin.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.BillFormUtil;

/**
 * @program: scm-pur-formplugin
 * @description: 自动校验方案列表插件
 **/
public final class PurAutoCheckListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            // 执行校验
            case "execute":
                // A missing key array or two or more selected schemes cancels execute with a tip,
                // and the return skips the rest of the switch.
                if (primaryKeyValues == null || primaryKeyValues.length > 1) {
                    getView().showTipNotification(ResManager.loadKDString("一次只能执行一个方案。", "PurAutoCheckListPlugin_1", "scm-pur-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "querylog":
                // No filter parameters are passed, so the log list opens with its default content.
                Map<String, Object> params = new HashMap<>(8);
                ListShowParameter listParam = BillFormUtil
                        .assembleShowListFormParam("pur_autocheck_log", params, null);
                getView().showForm(listParam);
                break;
            case "unlock":
                // The lock is force-released only if lock info exists for this fixed path. With no
                // lock present, unlock does nothing.
                DLockInfo lockInfo = DLock.getLockInfo("/scm/pur/serivce/purautocheck/");
                if (lockInfo != null) {
                    DLock.forceUnlock("/scm/pur/serivce/purautocheck/");
                }
                break;
            default:
                break;
        }
    }
}
