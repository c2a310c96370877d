/*
 * Prefills a dialog with ordernum, orgnum and settleamt taken from the custom parameters passed by
 * its opener. On a confirm or agree operation it logs those parameters, returns the same map to
 * the parent form and closes itself.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PurInvoicePushPlugin extends AbstractFormPlugin {
    
    private static Log log = LogFactory.getLog(PurOrderCheckPushPlugin.class);

	@Override
	public void afterCreateNewData(final EventObject e) {
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String, Object> params = parameter.getCustomParams();
		IDataModel model = this.getModel();
		// A key the opener did not pass yields null, which leaves that field empty.
		model.setValue("ordernum", params.get("ordernum"));
		model.setValue("orgnum", params.get("orgnum"));
		model.setValue("settleamt", params.get("settleamt"));
		
    }

    @Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if("confirm".equals(e.getOperateKey()) || "agree".equals(e.getOperateKey())){
			FormShowParameter parameter = getView().getFormShowParameter();
			Map<String, Object> params = parameter.getCustomParams();
			log.info("@@params:"+params);
			// The original custom parameter map is returned, not the model values, so edits made
			// in the dialog fields do not reach the parent.
			getView().returnDataToParent(params);
			getView().close();
		}
    }

}
