/*
 * Keeps the summary configuration form's multi-select option lists in line with the chosen summary
 * plan. After binding, and whenever summaryplan changes, initData reads the plan's source bill
 * number and source entry key and passes them to PurSummaryConfigUtils to rebuild the lists.
 * Choosing a new plan first clears the previously selected dimension and field values.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.PurSummaryConfigUtils;

/**
 * 汇总配置编辑插件
 *
 */
public final class PurSummaryConfigEditPlugin extends AbstractFormPlugin {

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        initData(model, view);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        final String key = e.getProperty().getName();
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        switch (key) {
            case "summaryplan":
                // Only the first change set entry is read, so a batch change affecting several
                // rows would only check the first one's new value.
                final Object newValue = e.getChangeSet()[0].getNewValue();
                // The old selections are cleared only when a plan is chosen; clearing the plan
                // keeps them, and initData then returns early without rebuilding.
                if (newValue != null) {
                    view.getModel().setValue("summarydimension", null);
                    view.getModel().setValue("summaryfield", null);
                }
                initData(model, view);
                break;
            default:
                break;
        }
    }

    private void initData(final IDataModel model, final IFormView view) {
        final DynamicObject summaryplan = model.getDataEntity().getDynamicObject("summaryplan");
        if (summaryplan == null) {
            return;
        }
        // The source bill's number is taken as the entity key, and the entry key narrows which
        // entry of that bill the option lists are built from.
        final DynamicObject sourcebill = summaryplan.getDynamicObject("sourcebill");
        final String sourceentrykey = summaryplan.getString("sourceentrykey");
        String entityKey = sourcebill.getString("number");
        PurSummaryConfigUtils.bulidMulComboList(view, summaryplan, entityKey, sourceentrykey);
    }
}
