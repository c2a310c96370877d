/*
 * Adjusts the receipt list: in the "mal" app with the default version flag it renames the caption.
 * It hides tblclose whenever a "status" custom parameter is passed, and filters the rows.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.pur.formplugin.PurCoreListPlugin;

/**
 * 收货单动态表单列表插件
 */
public class PurReceiptList extends PurCoreListPlugin{

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if("mal".equals(this.getView().getFormShowParameter().getAppId()) && MalOrderParamUtil.getDefaultMalVersion()){
            this.getView().executeClientCommand("setCaption",new Object[]{ResManager.loadKDString("收货查询", "PurReceiptList_0", "scm-pur-formplugin", new Object[0])});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if(null!=fsp.getCustomParam("status")){
            this.getView().setVisible(Boolean.FALSE, "tblclose");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added on every load, so bills flagged as returns never appear in this list.
        e.getQFilters().add(new QFilter("isreturn", "=", "0"));
        if("mal".equals(this.getView().getFormShowParameter().getAppId())){
            // For the "mal" app, the remote MalGenericService builds an authority filter from the
            // current user id, the org field path and the entity key; its result is cast to
            // QFilter and added.
            QFilter malFilter = (QFilter) DispatchServiceHelper.invokeBizService("scm", "mal", "MalGenericService", "getMalAuthorityFilter", new Object[] {
                RequestContext.get().getUserId(), "org.id", "pur_receipt" });
            e.getQFilters().add(malFilter);
        }
    }
}
