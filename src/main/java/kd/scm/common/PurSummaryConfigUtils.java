/*
 * Backs a summary panel on a bill form. It reads the summary dimension record and summary plans
 * (pur_summary_config), fills the multi-select and plan combos, shows only the summary-entry
 * columns a plan uses, and groups detail rows into summary rows. A plan's summarydimension and
 * summaryfield are comma-separated key lists. getPurSummaryConfig splits them into the lists that
 * setVisiable and calSummaryData take, and summary-entry columns are named prefix + source field
 * key. deductSummary can append a deduction row afterwards.
 */
package kd.scm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 汇总配置工具：汇总明细维度（pur_summary_dimension：来源单据、明细标识、可选的汇总维度和汇总值）与汇总方案。
 */
public class PurSummaryConfigUtils {

    private static final String PUR_SUMMARY_DIMENSION = "pur_summary_dimension";

    /** 来源单据与明细标识的汇总明细维度，没有时为 null */
    public static DynamicObject getPurSummaryDimension(String sourcebill, String entryKey) {
        // Matches on source bill number and entry key together. If several records match, the
        // first in load order is returned.
        QFilter filter = new QFilter("sourcebill.number", "=", sourcebill).and(new QFilter("sourceentrykey", "=", entryKey));
        DynamicObject[] dimensions = BusinessDataServiceHelper.load(PUR_SUMMARY_DIMENSION, "id,sourcebill,sourceentrykey,summarydimension,summaryfield",
                filter.toArray());
        return dimensions.length == 0 ? null : dimensions[0];
    }

    /** 汇总维度、汇总值多选下拉：取汇总明细维度可选的字段，名称取单据该分录的字段名称，显示为“名称(标识)” */
    public static void bulidMulComboList(IFormView view, DynamicObject summaryDimension, String entityKey, String entryKey) {
        // Field keys and display names come from the form design of entityKey. Only controls under
        // entryKey are used, and each is stored on the source side (isTarget false).
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(16);
        PurCheckMappingUtils.getProItemMap(PurCheckMappingUtils.getProEntitykey(PurCheckMappingUtils.getFormMetaData(entityKey), entryKey),
                fieldProps, null, false, false);
        Map<String, String> names = new HashMap<>(16);
        for (PurCheckMappingFieldProp prop : fieldProps) {
            names.put(prop.getSourcebillcol(), prop.getSourcebillcolno());
        }
        for (String field : new String[]{"summarydimension", "summaryfield"}) {
            List<ComboItem> items = new ArrayList<>(8);
            String keys = summaryDimension.getString(field);
            // A null value gives no items. Each key is trimmed and blank keys are skipped, so
            // "qty, ,price" gives two items of the form name(qty) and name(price). A key with no
            // field of that name in the entry falls back to qty(qty).
            for (String key : keys == null ? new String[0] : keys.split(",")) {
                if (!key.trim().isEmpty()) {
                    items.add(new ComboItem(new LocaleString(names.getOrDefault(key.trim(), key.trim()) + "(" + key.trim() + ")"), key.trim()));
                }
            }
            ((MulComboEdit) view.getControl(field)).setComboItems(items);
        }
    }

    /**
     * 汇总方案下拉：单据该分录已启用、电商与否相符、全局或本人的汇总方案（pur_summary_config）；方案为默认的一个，没有默认时取第一个。
     */
    public static void initSummaryPlan(IFormView view, String entityKey, String entryKey, String planKey, Boolean ecommerce) {
        // The global-or-creator test is built as its own OR and then ANDed, so it does not loosen
        // the other conditions. A null ecommerce counts as false.
        QFilter filter = new QFilter("summaryplan.sourcebill.number", "=", entityKey).and(new QFilter("summarybillentrykey", "=", entryKey))
                .and(new QFilter("isenable", "=", Boolean.TRUE)).and(new QFilter("ecommerce", "=", Boolean.TRUE.equals(ecommerce)))
                .and(new QFilter("global", "=", Boolean.TRUE).or(new QFilter("creator", "=", RequestContext.get().getCurrUserId())));
        DynamicObject[] plans = BusinessDataServiceHelper.load("pur_summary_config", "id,name,default", filter.toArray(), "id");
        List<ComboItem> items = new ArrayList<>(plans.length);
        Object chosen = null;
        for (DynamicObject plan : plans) {
            items.add(new ComboItem(new LocaleString(plan.getString("name")), plan.getString("id")));
            // Only the first default plan in load order is chosen; any later default is ignored.
            if (chosen == null && plan.getBoolean("default")) {
                chosen = plan.getString("id");
            }
        }
        ((ComboEdit) view.getControl(planKey)).setComboItems(items);
        if (chosen == null && plans.length > 0) {
            chosen = plans[0].getString("id");
        }
        // With no matching plans, chosen stays null and the field is cleared. updateView then
        // refreshes the control from the model.
        view.getModel().getDataEntity().set(planKey, chosen);
        view.updateView(planKey);
    }

    /** 汇总方案的汇总维度、汇总值，追加到两个列表 */
    public static void getPurSummaryConfig(Object plan, List<String> dimensions, List<String> fields) {
        // plan is the plan's primary key, and an unknown key leaves both lists untouched. Keys are
        // appended rather than replacing what is there, so lists passed in with entries keep them.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(plan, "pur_summary_config", "id,summarydimension,summaryfield");
        if (config == null) {
            return;
        }
        dimensions.addAll(keys(config.getString("summarydimension")));
        fields.addAll(keys(config.getString("summaryfield")));
    }

    /**
     * Splits a multi-select value on commas, trims each key and drops blanks, so " a, ,b" becomes
     * [a, b] and null becomes an empty list.
     */
    private static List<String> keys(String mulCombo) {
        List<String> keys = new ArrayList<>(8);
        for (String key : mulCombo == null ? new String[0] : mulCombo.split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        return keys;
    }

    /** 汇总分录只显示汇总维度和汇总值的列（列标识为前缀 + 字段） */
    public static void setVisiable(IFormView view, List<String> dimensions, List<String> fields, String entityKey, String summEntryKey,
                                   String prefix) {
        // The entry is looked up on the entity's metadata. If summEntryKey is not an entry
        // property, no visibility changes.
        IDataEntityProperty entry = EntityMetadataCache.getDataEntityType(entityKey).getProperty(summEntryKey);
        if (!(entry instanceof EntryProp)) {
            return;
        }
        List<String> shown = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        for (IDataEntityProperty p : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
            // Only columns with the prefix are touched. With prefix "summ", column summqty maps to
            // key qty and is shown if qty is a dimension or a value field.
            if (p.getName().startsWith(prefix)) {
                String key = p.getName().substring(prefix.length());
                (dimensions.contains(key) || fields.contains(key) ? shown : hidden).add(p.getName());
            }
        }
        if (!shown.isEmpty()) {
            view.setVisible(Boolean.TRUE, shown.toArray(new String[0]));
        }
        if (!hidden.isEmpty()) {
            view.setVisible(Boolean.FALSE, hidden.toArray(new String[0]));
        }
    }

    /** 明细按汇总维度分组，汇总值求和，每组一行加入汇总分录（字段为前缀 + 字段） */
    public static void calSummaryData(DynamicObjectCollection summRows, List<String> dimensions, List<String> fields,
                                      DynamicObjectCollection sourceRows, String prefix) {
        // LinkedHashMap keeps groups in first-seen order, so summary rows follow the source rows
        // that open them. The map is local, so rows already in summRows are never merged into, and
        // a second call appends a new set.
        Map<String, DynamicObject> groups = new LinkedHashMap<>();
        for (DynamicObject source : sourceRows) {
            StringBuilder key = new StringBuilder();
            for (String d : dimensions) {
                Object v = source.get(d);
                // Base data adds its primary key and any other value adds itself, each followed by
                // '|'. Material pk 5 and unit pk 7 give "5|7|". With no dimensions every row gets
                // the key "" and all rows fall into one group.
                key.append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append('|');
            }
            DynamicObject summ = groups.get(key.toString());
            if (summ == null) {
                summ = summRows.addNew();
                summ.set("seq", summRows.size());
                for (String d : dimensions) {
                    summ.set(prefix + d, source.get(d));
                }
                groups.put(key.toString(), summ);
            }
            for (String f : fields) {
                Object v = source.get(f);
                // A summary column that is not yet a BigDecimal starts at zero, and a source value
                // that is not a BigDecimal adds zero. Rows holding 3 and 4.5 in a value field
                // total 7.5.
                BigDecimal now = summ.get(prefix + f) instanceof BigDecimal ? (BigDecimal) summ.get(prefix + f) : BigDecimal.ZERO;
                summ.set(prefix + f, now.add(v instanceof BigDecimal ? (BigDecimal) v : BigDecimal.ZERO));
            }
        }
    }

    /** 汇总方案和汇总分录是界面计算的，不算用户改动：关闭时不提示保存 */
    public static void closeCheckStatus(DynamicObject bill, String planKey, String summEntryKey) {
        bill.getDataEntityState().setBizChanged(planKey, false);
        bill.getDataEntityState().setBizChanged(summEntryKey, false);
    }

    /** 单据有扣款（扣款分录 deducttaxamount 合计不为 0）且汇总价税合计时，扣款合计作为一行加入汇总分录，使汇总合计与单据相符 */
    public static void deductSummary(DynamicObject bill, DynamicObjectCollection summRows) {
        // Example: deduction rows of -30 and -20 total -50. That becomes one extra row with only
        // seq and summactchecktaxamount set.
        BigDecimal deduct = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("deductentry")) {
            deduct = deduct.add(row.getBigDecimal("deducttaxamount"));
        }
        if (deduct.signum() == 0 || summRows.getDynamicObjectType().getProperty("summactchecktaxamount") == null) {
            return;
        }
        DynamicObject row = summRows.addNew();
        row.set("seq", summRows.size());
        row.set("summactchecktaxamount", deduct);
    }
}
