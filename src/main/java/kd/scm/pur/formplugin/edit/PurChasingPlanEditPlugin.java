/*
 * Fills the plan's materialentry_deliver grid with the delivery rows of the purchase order entry
 * linked to the selected materialentry row. After binding, row 0 is selected and shown, and each
 * later click on a material row repeats the same steps for that row. Each refresh clears the
 * delivery grid, reads the row's poentryid, loads the pur_order bills holding that order entry and
 * copies its delivery rows across. Only fields present in both bills' materialentry_deliver
 * metadata are copied. After each refresh the model is marked unchanged.
 */
package kd.scm.pur.formplugin.edit;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurChasingPlanEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((EntryGrid) this.getControl("materialentry")).addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        EntryGrid grid = this.getControl("materialentry");
        // Row 0 is selected so the highlighted material row matches the delivery rows loaded for
        // it just below.
        grid.selectRows(0, true);
       // Cleared before refilling so that delivery rows never pile up across repeated loads.
       this.getModel().deleteEntryData("materialentry_deliver");
        String orderEntryId =  (String) this.getModel().getValue("poentryid", 0);

        setDeliverEntry(model, orderEntryId);

        // The delivery rows came from the order rather than from the user, so the model is reset
        // to unchanged after filling them.
        getModel().setDataChanged(false);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        int row = evt.getRow();
        if ("materialentry".equals(entryKey)) {
            // A row index of -1 falls back to the first row, the same row that afterBindData
            // shows.
            if (row == -1){
                row = 0;
            }

            // Emptied first because setDeliverEntry only appends rows.
            this.getModel().deleteEntryData("materialentry_deliver");
            String orderEntryId = (String) this.getModel().getValue("poentryid", row);
            setDeliverEntry(model, orderEntryId);

            getModel().setDataChanged(false);
        }
    }

    /**
     * Returns without adding rows when the id is null, no order is found, the order has no
     * entries, or no entry matches. Only the first loaded order and its first matching entry are
     * used. For example, a field such as planqty in both entry definitions is copied, while a
     * field only in the plan's entry stays at its default.
     */
    private void setDeliverEntry(IDataModel model, String orderEntryId) {
        if(null == orderEntryId)
            return;
        DynamicObject[] orderInfo = getOrderInfo(Collections.singleton(orderEntryId));
        if(orderInfo == null || orderInfo.length == 0){
            return;
        }
        DynamicObject order = orderInfo[0];
        DynamicObjectCollection orderEntries = order.getDynamicObjectCollection("materialentry");
        if (null == orderEntries || orderEntries.isEmpty()) {
            return;
        }
        // A loaded order carries all its material entries, so only the one whose poentryid equals
        // the selected row's id is kept.
        List<DynamicObject> matchedEntries = orderEntries.stream().filter(e -> orderEntryId.equals(e.getString("poentryid"))).collect(Collectors.toList());
        if (null != matchedEntries && !matchedEntries.isEmpty()) {
            DynamicObjectCollection deliverEntries = matchedEntries.get(0).getDynamicObjectCollection("materialentry_deliver");
            if (deliverEntries != null && !deliverEntries.isEmpty()) {
                //订单字段
                Set<String> orderFields = this.getFields("pur_order", "materialentry_deliver");
                //计划字段
                Set<String> planFields = this.getFields("pur_chasing_plan", "materialentry_deliver");
                for (int i = 0; i < deliverEntries.size(); i++) {
                    DynamicObject orderDeliverRow = deliverEntries.get(i);
                    // The index of the newly appended row is the target of every setValue for this
                    // copied row.
                    int index = model.createNewEntryRow("materialentry_deliver");
                    for (String planField : planFields) {
                        // Copying only the shared keys keeps setValue from being called with a
                        // field the plan's entry does not define.
                        if (orderFields.contains(planField)) {
                            model.setValue(planField, orderDeliverRow.get(planField), index);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads every pur_order bill with any material entry whose poentryid is in the set, selecting
     * only the listed header and delivery sub-entry properties.
     */
    private DynamicObject[] getOrderInfo(Set<String> poentryIds) {
        return BusinessDataServiceHelper.load("pur_order",
                "id,billno,materialentry.poentryid,materialentry_deliver.id,materialentry_deliver.seq,"
                + " materialentry_deliver.chasedeliverdate, materialentry_deliver.plandeliverdate,"
                + " materialentry_deliver.planunit, materialentry_deliver.planqty,"
                + " materialentry_deliver.planbasicunit,materialentry_deliver.planbasicqty,"
                + " materialentry_deliver.planaddress, materialentry_deliver.planlocation,"
                + " materialentry_deliver.plancomment, materialentry_deliver.delentrycreator,"
                + " materialentry_deliver.delentrycreatetime,materialentry_deliver.delentrymodifier,"
                + " materialentry_deliver.delentrymodifytime, materialentry_deliver.planpoentryid,"
                + " materialentry_deliver.planentryid, materialentry_deliver.planentryseq",
                new QFilter[] { new QFilter("materialentry.poentryid", "in", poentryIds) });
    }

    /**
     * Looks up the named entry among all entities in the cached metadata and returns the keys of
     * its field map.
     */
    private Set<String> getFields(String entityName, String entryKey) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        EntityType entityType = allEntities.get(entryKey);
        return entityType.getFields().keySet();
    }
}
