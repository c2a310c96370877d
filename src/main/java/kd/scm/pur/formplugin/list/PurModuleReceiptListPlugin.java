/*
 * Extends the base purchase list for supplier receipt feedback. When an agree operation succeeds,
 * the list immediately runs confirm on the same view, chaining the two steps.
 */
package kd.scm.pur.formplugin.list;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pur.formplugin.PurCoreListPlugin;

/**
 * 供应商收货反馈单列表插件
 */
public final class PurModuleReceiptListPlugin extends PurCoreListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The operation key is read from the operation source, so the source must be an
        // AbstractOperate.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "agree":
                // Agreeing triggers confirm straight away, only when agree succeeded.
                if (null != e.getOperationResult() && e.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("confirm");
                }
                break;

            default:
                break;
        }

    }
}
