/*
 * Reads the workbench list configuration (pur_wobench_list_config) and turns it into what a
 * workbench page needs: the tab-to-bill map, one tab's config row, that tab's saved bill condition
 * as a QFilter, and tab captions that carry record counts. Every lookup goes through config(),
 * which queries by workbench bill number, so each public call reads the data again. getBillFilter
 * is shared by updateTabCount and the list plugin, so a caption's count uses the same condition as
 * the list shown in that tab. It also exposes a form's header fields and toolbar items as field
 * props for mapping.
 */
package kd.scm.common.checkmapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;

/**
 * 工作台列表配置工具
 */
public class PurInvoiceCfgUtils {

    /** 单据列表的字段（表头字段），放在目标字段上 */
    public static List<PurCheckMappingFieldProp> getListFieldProps(String formNumber) {
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(16);
        // Fills fieldProps in place from the form metadata; the list starts empty and is returned
        // as it was filled.
        PurCheckMappingUtils.getBillProkey(PurCheckMappingUtils.getFormMetaData(formNumber), fieldProps, true);
        return fieldProps;
    }

    /** 单据列表的操作（工具栏按钮），放在目标字段上 */
    public static List<PurCheckMappingFieldProp> getListOpProps(String formNumber) {
        List<PurCheckMappingFieldProp> opProps = new ArrayList<>(16);
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(formNumber);
        // When no metadata is found (null), the result is an empty list, not null.
        if (formmeta != null) {
            for (ControlAp<?> ap : formmeta.getItems()) {
                if (ap instanceof BarItemAp) {
                    // Only BarItemAp items are kept, so the result holds toolbar items with their
                    // id, key and localized name; the last two props stay null.
                    opProps.add(new PurCheckMappingFieldProp(ap.getId(), ap.getKey(), ap.getName().getLocaleValue(), null, null));
                }
            }
        }
        return opProps;
    }

    /** 工作台（表单标识）的列表配置：页签 → 列表单据；没有配置时为 null */
    public static PurWobenchListConfig findPurWobenchListConfig(String wobenchBill) {
        DynamicObject config = config(wobenchBill);
        if (config == null) {
            return null;
        }
        // LinkedHashMap keeps the order of the entry rows, so tabs come out in configured order; a
        // repeated tab key keeps its first position but takes the later row's bill number.
        Map<String, String> tabs = new LinkedHashMap<>();
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            DynamicObject target = row.getDynamicObject("targetbill");
            // Rows with no tab key or no target bill are skipped, not stored with nulls.
            if (row.getString("tab") != null && target != null) {
                tabs.put(row.getString("tab"), target.getString("number"));
            }
        }
        PurWobenchListConfig listConfig = new PurWobenchListConfig();
        listConfig.setEntryEntityMap(tabs);
        return listConfig;
    }

    /** 工作台（表单标识）某页签的配置行；没有时为 null */
    public static DynamicObject findTabConfig(String wobenchBill, String tab) {
        DynamicObject config = config(wobenchBill);
        if (config != null && tab != null) {
            for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
                // The first row whose tab matches wins; a null tab never matches and gives null.
                if (tab.equals(row.getString("tab"))) {
                    return row;
                }
            }
        }
        return null;
    }

    /** 页签配置行保存的单据条件（billfilterjson_tag 中 CRCondition 的过滤行与表达式）；没有条件时为 null */
    public static QFilter getBillFilter(DynamicObject tabConfig) {
        // A null row or blank JSON means no condition, and callers then apply no extra filter.
        String json = tabConfig == null ? null : tabConfig.getString("billfilterjson_tag");
        if (StringUtils.isBlank(json)) {
            return null;
        }
        CRCondition condition = SerializationUtils.fromJsonString(json, CRCondition.class);
        QFilter filter = null;
        if (condition.getFilterCondition() != null) {
            String bill = tabConfig.getDynamicObject("targetbill").getString("number");
            // Filter rows are resolved against the target bill's entity type, so the row must have
            // a target bill whenever filter rows are present.
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(bill), condition.getFilterCondition());
            builder.buildFilter();
            filter = builder.getQFilter();
        }
        // Combination: rows only gives the row filter, expression only gives the parsed
        // expression, both are joined with AND, and neither gives null.
        if (StringUtils.isBlank(condition.getExpression())) {
            return filter;
        }
        QFilter expression = QFilter.of(condition.getExpression());
        return filter == null ? expression : filter.and(expression);
    }

    /** 各页签标题显示其列表单据（满足页签条件）的数量，如“采购类型(3)” */
    public static void updateTabCount(IFormView view, IPageCache pageCache, String isPur, String wobenchBill) {
        DynamicObject config = config(wobenchBill);
        if (config == null) {
            return;
        }
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            DynamicObject target = row.getDynamicObject("targetbill");
            if (row.getString("tab") == null || target == null) {
                continue;
            }
            QFilter filter = getBillFilter(row);
            // Counts by querying ids and taking the list size; a null filter passes no filter
            // array, so every record of the bill is counted.
            int count = QueryServiceHelper.query(target.getString("number"), "id", filter == null ? null : filter.toArray()).size();
            Map<String, Object> caption = new HashMap<>(1);
            // The caption is tabno plus the count, e.g. tabno "采购类型" with 3 matching bills gives
            // "采购类型(3)"; it is applied to the control whose key is the row's tab value.
            caption.put("text", new LocaleString(row.getString("tabno") + "(" + count + ")"));
            view.updateControlMetadata(row.getString("tab"), caption);
        }
    }

    private static DynamicObject config(String wobenchBill) {
        // Several matching configs are possible, and only the first is used; none gives null.
        DynamicObject[] configs = BusinessDataServiceHelper.load("pur_wobench_list_config", "id,wobenchbill,entryentity",
                new QFilter("wobenchbill.number", "=", wobenchBill).toArray());
        return configs.length == 0 ? null : configs[0];
    }
}
