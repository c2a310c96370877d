/*
 * Both list events find the same tab config row from the custom parameters wobenchbill and
 * invoiceCfgNumber; setFilter narrows the list with the tab's bill condition, and afterBindData
 * hides the columns and operations whose show flag is off.
 */
package kd.scm.common.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.checkmapping.PurInvoiceCfgUtils;

/**
 * 工作台页签中的单据列表：按工作台列表配置（pur_wobench_list_config）中该页签的行，
 * 只列出满足单据条件的单据，隐藏不显示的列表字段和列表操作。
 */
public class PurWobenchListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // A null result, meaning no config row or no saved condition, leaves the list with only
        // the filters the base class set.
        QFilter filter = PurInvoiceCfgUtils.getBillFilter(tabConfig());
        if (filter != null) {
            e.getQFilters().add(filter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject tabConfig = tabConfig();
        if (tabConfig == null) {
            return;
        }
        // Column rows and operation rows use different field names, so the same helper runs once
        // for each sub-entry.
        hide(tabConfig, "subentryentity", "targetobjcol", "isshow");
        hide(tabConfig, "opsubentryentity", "optargetobjcol", "opisshow");
    }

    private void hide(DynamicObject tabConfig, String subEntry, String keyField, String showField) {
        for (DynamicObject row : tabConfig.getDynamicObjectCollection(subEntry)) {
            String key = row.getString(keyField);
            // Rows with a blank key are skipped, and only rows whose show flag is false cause a
            // change; nothing is made visible here.
            if (StringUtils.isNotBlank(key) && !row.getBoolean(showField)) {
                this.getView().setVisible(Boolean.FALSE, key);
            }
        }
    }

    private DynamicObject tabConfig() {
        String wobenchBill = this.getView().getFormShowParameter().getCustomParam("wobenchbill");
        // The tab key arrives under invoiceCfgNumber; a missing tab gives no row, and both events
        // then skip their work.
        String tab = this.getView().getFormShowParameter().getCustomParam("invoiceCfgNumber");
        return PurInvoiceCfgUtils.findTabConfig(wobenchBill, tab);
    }
}
