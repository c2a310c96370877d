/*
 * When new data is created, the list hides several toolbar items, including new, delete, submit,
 * check and confirm.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

public class PurCheckListInvoicedForMalPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, "baritemap","tblnew", "tbldel", "tblsubmit", "tblcheck", "tblconfirm1");
    }
}
