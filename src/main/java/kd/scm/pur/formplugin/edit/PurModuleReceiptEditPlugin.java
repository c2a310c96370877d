/*
 * Chains operations on a bill form: after a successful agree it invokes confirm on the same view.
 */
package kd.scm.pur.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public final class PurModuleReceiptEditPlugin extends AbstractBillPlugIn{
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e){
		super.afterDoOperation(e);
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		
		switch (operateKey) {
		case "agree":
			// 同意后执行确认操作
			if (null != e.getOperationResult() && e.getOperationResult().isSuccess()) {
				this.getView().invokeOperation("confirm");
			}
			break;
		}
	}
}
