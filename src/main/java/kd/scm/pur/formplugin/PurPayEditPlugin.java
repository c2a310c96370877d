/*
 * Opens the purchase order behind a clicked bill number in the material entry grid of a payable
 * bill. registerListener subscribes this plugin to hyperlink clicks on that grid. hyperLinkClick
 * then maps the clicked field to a target entity and reads the cell value. showBillForm looks the
 * bill up by number and opens it read-only in a new main tab.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;

/**
 * 应付单后台插件
 *
 */
public class PurPayEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * 物料明细
     */
    private static final String MATERIAL_ENTRY = "materialentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control is taken as an EntryGrid, so materialentry must be one; this plugin then
        // receives hyperlink clicks from that grid.
        final EntryGrid materialGrid = this.getView().getControl(MATERIAL_ENTRY);
        materialGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent hyperLinkEvent) {
        // The event source is cast straight to EntryGrid, so this handler assumes every hyperlink
        // it receives comes from an entry grid.
        final EntryGrid grid = (EntryGrid) hyperLinkEvent.getSource();
        final String property = hyperLinkEvent.getFieldName();
        final String gridKey = grid.getKey();
        Object val = null;
        String entityKey = null;
        if (gridKey.equals(MATERIAL_ENTRY)) {
            val = grid.getModel().getValue(property);
            // Only the pobillno column maps to an entity; any other hyperlink column leaves
            // entityKey null, so showBillForm returns without doing anything.
            if ("pobillno".equals(property)) {
                entityKey = "pur_order";
            }
            this.showBillForm(val, entityKey);
        }
    }

    public void showBillForm(final Object val, final String entityKey) {
        if (val == null || entityKey == null || entityKey.isEmpty()) {
            return;
        }
        // queryOne is used, so if several pur_order rows shared a bill number only one would be
        // opened; when none matches, nothing is shown.
        DynamicObject dynaObject = QueryServiceHelper.queryOne(entityKey, "id,billno", new QFilter[] {new QFilter("billno", "=", val)});
        if (dynaObject != null) {
            getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, OperationStatus.VIEW,
                    (Long) dynaObject.get("id"), null, null));
        }
    }
}
