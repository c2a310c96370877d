/*
 * After data binding, the confirm, revoke, reimbursement-generation, log-query, wechat and close
 * items are hidden on this to-submit invoice list.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

public class PurInvoiceListToSubmitForMalPlugin extends AbstractListPlugin  {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false,"tblconfirminvoice","bar_revoke","tb_confirm","tb_itemap","generate_reimburse","tbllogquery","wechat","tblclose");
    }
}
