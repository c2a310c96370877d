/*
 * Adapts the data-object calculator to a form model. It handles entries where a row holds several
 * copies of the price and amount fields, told apart by a suffix, or holds actual-check fields.
 * Plain changes go straight to ICalDynamic on the model's bill. Other changes copy the row's
 * fields into an unsuffixed row of a scratch bill, run the calculation there, and write the
 * results back to the original fields. This way suffixed and actual-check fields follow the same
 * rules as the plain ones.
 */
package kd.scm.common.util.calmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 按单据数据包的联动计算（caldynamic）计算界面数据；带后缀的分录字段先去掉后缀计算，再写回；
 * 实际对账（开票）的单价、金额字段（actcheck*）按单价、金额计算。
 */
public class CalModelImpl implements ICalModel {
    /**
     * One calculator per instance; CalDynamicImpl keeps no per-call state, so it can be reused
     * across calls.
     */
    private final ICalDynamic cal = new CalDynamicFactory().createCal();

    /** 实际对账（开票）的单价、金额字段（不带后缀）→ 计算用的字段 */
    private static final Map<String, String> ACTCHECK = new LinkedHashMap<>();

    static {
        ACTCHECK.put("actchecktaxprice", "taxprice");
        ACTCHECK.put("actcheckprice", "price");
        ACTCHECK.put("actchecktaxamount", "taxamount");
        ACTCHECK.put("actcheckamount", "amount");
        ACTCHECK.put("actchecktax", "tax");
    }

    @Override
    public void proChanged(IDataModel model, String entryKey, String propName, String suffix, int row) {
        DynamicObject bill = model.getDataEntity(true);
        // A suffix counts only when the changed field carries it.
        String sfx = suffix != null && propName.endsWith(suffix) ? suffix : "";
        DynamicObject changedRow = model.getEntryRowEntity(entryKey, row);
        // on rows that carry actual-check prices (check bills), a quantity change recalculates those
        boolean actRow = changedRow != null && changedRow.getDynamicObjectType().getProperty("actchecktaxprice") != null;
        // The plain path needs three things: no suffix, a field that is not an actual-check field,
        // and not a quantity change on a row that has actual-check fields.
        if (sfx.isEmpty() && !ACTCHECK.containsKey(propName) && !(actRow && "qty".equals(propName))) {
            cal.proChanged(bill, entryKey, propName, row);
            return;
        }
        String fieldSfx = suffix == null ? "" : suffix;
        DynamicObject entry = model.getEntryRowEntity(entryKey, row);
        // The scratch bill gets only tax type and currency, the two bill fields calRow reads.
        DynamicObject copy = new DynamicObject(new DynamicObjectType(bill.getDynamicObjectType().getName()));
        copy.set("taxtype", bill.get("taxtype"));
        copy.set("curr", bill.get("curr"));
        DynamicObject bare = copy.getDynamicObjectCollection(entryKey).addNew();
        // 计算用字段 → 分录字段：带后缀的字段去掉后缀，实际对账字段按 ACTCHECK
        Map<String, String> origin = new HashMap<>();
        // With suffix "_2", price_2 and qty_2 map to price and qty; with no suffix, every field
        // maps to itself.
        for (String name : new ArrayList<>(entry.getValues().keySet())) {
            if (name.endsWith(fieldSfx) && !ACTCHECK.containsKey(name)) {
                origin.put(name.substring(0, name.length() - fieldSfx.length()), name);
            }
        }
        // This runs after the suffix pass, so an actual-check field replaces the plain field of
        // the same bare name; for example, taxprice is read from actchecktaxprice.
        for (Map.Entry<String, String> act : ACTCHECK.entrySet()) {
            if (entry.containsProperty(act.getKey())) {
                origin.put(act.getValue(), act.getKey());
            }
        }
        for (Map.Entry<String, String> o : origin.entrySet()) {
            bare.set(o.getKey(), entry.get(o.getValue()));
        }
        // Example: actcheckamount becomes amount, and price_2 with suffix _2 becomes price.
        String bareProp = ACTCHECK.containsKey(propName) ? ACTCHECK.get(propName) : propName.substring(0, propName.length() - sfx.length());
        // Actual-check amount and tax edits go through fromAmount. A tax edit returns null, which
        // skips the calculator.
        if (ACTCHECK.containsKey(propName) && (bareProp.endsWith("amount") || "tax".equals(bareProp))) {
            bareProp = fromAmount(copy, bare, bareProp);
        }
        if (bareProp != null) {
            // Row index 0 is the single row created in the scratch bill.
            cal.proChanged(copy, entryKey, bareProp, 0);
        }
        for (Map.Entry<String, Object> e : bare.getValues().entrySet()) {
            // A field without a mapping goes to its bare name plus the suffix, and only when the
            // entry has that property.
            String field = origin.containsKey(e.getKey()) ? origin.get(e.getKey()) : e.getKey() + fieldSfx;
            if (entry.containsProperty(field)) {
                entry.set(field, e.getValue());
            }
        }
    }

    /**
     * 税额改了时只调整金额（价内税）或含税金额，不重算（返回 null）；金额改了时由联动计算按它反算单价（返回它）
     */
    private static String fromAmount(DynamicObject copy, DynamicObject row, String prop) {
        // Example, inclusive tax: a total of 1130 and tax of 120 set amount to 1010. Example,
        // exclusive tax: an amount of 1000 and tax of 120 set the total to 1120. Prices are not
        // touched.
        if ("tax".equals(prop)) {
            String taxType = copy.getString("taxtype");
            if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
                row.set("amount", row.getBigDecimal("taxamount").subtract(row.getBigDecimal("tax")));
            } else {
                row.set("taxamount", row.getBigDecimal("amount").add(row.getBigDecimal("tax")));
            }
            return null;
        }
        return prop;
    }

    @Override
    public void calSum(IDataModel model, String entryKey) {
        // Only the plain row fields qty, amount, tax and taxamount are totalled; suffixed and
        // actual-check copies are not.
        cal.calSum(model.getDataEntity(true), entryKey);
    }
}
