/*
 * Customizes the purchase accept-apply list so it shows only records whose tarbilltype is "2".
 * After a failed acceptapplyunconfirm operation, the platform's own result message is replaced by
 * one dialog. Before acceptapplyconfirm runs, the batch size is set so each bill is processed
 * alone.
 */
package kd.scm.pur.formplugin.list;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pur.formplugin.PurCoreListPlugin;

/**
 * @program: scm-pur-formplugin
 * @description: 受理申请列表插件
 **/
public final class PurAcceptApplyListPlugin extends PurCoreListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterArrayList = e.getQFilters();
        // The condition is appended to the filters the base class has already set up, so it
        // narrows the list rather than replacing the inherited filtering.
        QFilter qf = new QFilter("tarbilltype", "=", "2");
        filterArrayList.add(qf);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only a failed unconfirm with a non-null result gets the custom dialog; successes and all
        // other operations keep the default behaviour.
        if ("acceptapplyunconfirm".equals(operateKey) && null != args.getOperationResult() &&
                !args.getOperationResult().isSuccess()) {
            OperationResult operationResult = args.getOperationResult();
            int billCount = operationResult.getBillCount();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // This is a partial failure: more bills were submitted than have error entries. For
            // example, with 5 bills and 2 errors, the two messages are joined with line separators
            // and shown under one title, and setShowMessage(false) stops the default message from
            // also appearing.
            if (allErrorOrValidateInfo != null && billCount > allErrorOrValidateInfo.size()) {
                StringBuilder messageError = new StringBuilder();
                operationResult.setShowMessage(false);
                operationResult.getAllErrorOrValidateInfo().forEach(row ->messageError.append(row.getMessage()).append(System.lineSeparator()));
                this.getView().showMessage(ResManager.loadKDString("撤销申请失败", "PurAcceptApplyListPlugin_1", "scm-pur-formplugin"), messageError.toString(), MessageTypes.Default);
            } else if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                StringBuilder messageError = new StringBuilder();
                messageError.append(operationResult.getMessage());
                operationResult.setShowMessage(false);
                this.getView().showMessage(ResManager.loadKDString("撤销申请失败", "PurAcceptApplyListPlugin_1", "scm-pur-formplugin"), messageError.toString(), MessageTypes.Default);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("acceptapplyconfirm".equals(operateKey)) {
            // The batchop_batchsize option is passed as the string "1", so confirm is batched one
            // bill at a time.
            formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1));
        }
    }
}
