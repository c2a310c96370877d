/*
 * Cancels opening this form when the system control parameter enable_new_eccheckinvoice is on, and
 * shows a localized message directing users to the shopping mall app.
 */
package kd.scm.pur.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.ParamUtil;

public class PurEcCheckOrderPlugIn extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        if (enableNewEcCheckInvoice()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("“购物商城”应用的系统参数“启用新版电商对账开票”已开启，请移步购物商城操作。",
                    "PurEcCheckOrderPlug_0", "scm-pur-formplugin", new Object[0]));
        }
    }

    private boolean enableNewEcCheckInvoice() {
        String paramValue = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "enable_new_eccheckinvoice");
        // parseBoolean yields true only for "true" in any case; null or other text keeps the form
        // open.
        return Boolean.parseBoolean(paramValue);
    }

}
