/*
 * After data binding, the log-query, wechat and close buttons are hidden on this invoice list.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

public class PurInvoiceListAllForMalPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false, "tbllogquery","wechat","tblclose");
    }
}
