/*
 * After data binding, shows eight quantity and amount columns of each material entry row on a
 * purchase return bill as absolute values. It also hands the organization to a helper that adjusts
 * the operator-related fields. Values go to the client through the view proxy, so the model keeps
 * the signed numbers it was bound with.
 */
package kd.scm.pur.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.scm.pur.business.PurOpraterGroupPisolateHelper;

/**
 * 采购退货单插件
 *
 */
public class PurReturnEditPlugin extends PurCoreBillEditPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection cols = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
        // The index follows the order of the entity collection and must match the grid row order
        // for the values to land on the right rows.
        int i = 0;
        AbstractGrid grid = getView().getControl("materialentry");
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        for (DynamicObject col : cols) {
            BigDecimal qty = col.getBigDecimal("qty");
            BigDecimal asstqty = col.getBigDecimal("asstqty");
            BigDecimal basicqty = col.getBigDecimal("basicqty");
            BigDecimal unmatchqty = col.getBigDecimal("unmatchqty");
            BigDecimal unmatchbaseqty = col.getBigDecimal("unmatchbaseqty");
            BigDecimal locamount = col.getBigDecimal("locamount");
            BigDecimal loctax = col.getBigDecimal("loctax");
            BigDecimal loctaxamount = col.getBigDecimal("loctaxamount");
            // Fields are checked one by one: a qty of -3 is sent as 3, and a null field is
            // skipped, leaving that cell as bound.
            if (Objects.nonNull(qty)) {
                proxy.setEntryFieldValue(grid, "qty", i, qty.abs());
            }
            if (Objects.nonNull(asstqty)) {
                proxy.setEntryFieldValue(grid, "asstqty", i, asstqty.abs());
            }
            if (Objects.nonNull(basicqty)) {
                proxy.setEntryFieldValue(grid, "basicqty", i, basicqty.abs());
            }
            if (Objects.nonNull(unmatchqty)) {
                proxy.setEntryFieldValue(grid, "unmatchqty", i, unmatchqty.abs());
            }
            if (Objects.nonNull(unmatchbaseqty)) {
                proxy.setEntryFieldValue(grid, "unmatchbaseqty", i, unmatchbaseqty.abs());
            }
            if (Objects.nonNull(locamount)) {
                proxy.setEntryFieldValue(grid, "locamount", i, locamount.abs());
            }
            if (Objects.nonNull(loctax)) {
                proxy.setEntryFieldValue(grid, "loctax", i, loctax.abs());
            }
            if (Objects.nonNull(loctaxamount)) {
                proxy.setEntryFieldValue(grid, "loctaxamount", i, loctaxamount.abs());
            }
            // Incremented for every row, whatever its fields held, so the index never falls behind
            // the collection.
            i++;
        }

        // This form reads the org field, where the requisition plugin reads purorg; the fourth
        // field key is null here, so only dept, operatorgroup and operator are passed to the
        // helper.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            PurOpraterGroupPisolateHelper.hideEditUIOperatorFiled(this.getView(), org.getLong("id"), "dept", "operatorgroup",
                    "operator", null);
        }
    }
}
