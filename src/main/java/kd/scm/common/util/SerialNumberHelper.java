/*
 * Opens the serial-number form as a modal window from a toolbar click. It passes the bill entity,
 * the bill id, the id of the current material row and an operation taken from the clicked item
 * key. No close callback is registered.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 序列号：录入（entersnnumber）、校验（checksnnumber）、引入（importsnnumber）都打开序列号界面 pbd_serialnumber，
 * 带上单据实体、单据id、当前分录行id和操作。
 */
public class SerialNumberHelper {

    public static void handleSNNumber(AbstractFormPlugin plugin, ItemClickEvent evt) {
        IDataModel model = plugin.getModel();
        Map<String, Object> params = new HashMap<>();
        // Stripping "snnumber" turns entersnnumber into enter, checksnnumber into check and
        // importsnnumber into import.
        params.put("operate", evt.getItemKey().replace("snnumber", ""));
        params.put("entity", plugin.getView().getEntityId());
        params.put("billid", model.getDataEntity().getPkValue());
        int row = model.getEntryCurrentRowIndex("materialentry");
        // With no current row the index is negative, and entryid is sent as null.
        params.put("entryid", row < 0 ? null : model.getEntryRowEntity("materialentry", row).getPkValue());
        plugin.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pbd_serialnumber", params, null, ShowType.Modal));
    }
}
