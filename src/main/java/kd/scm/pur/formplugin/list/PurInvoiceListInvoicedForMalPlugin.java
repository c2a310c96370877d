/*
 * After data binding, the delete, log-query, wechat, close and submit buttons are hidden on this
 * invoiced list.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

public class PurInvoiceListInvoicedForMalPlugin extends AbstractListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false, "tbldel","tbllogquery","wechat","tblclose","tblsubmit");
    }
}
