/*
 * Base for a page that lists business bills in entryentity and a chosen bill's logistics trace in
 * logentry. Subclasses supply the entity keys and the query action. assembleFilterValue turns the
 * page's date range into a biztime filter map, allotDynamicData rebuilds the bill grid, and
 * queryLogData with allotLogDynamicData fills the trace grid. Each fill method clears its grid
 * first. Clearing the bill list also clears the trace, so a trace is not left beside a new list.
 */
package kd.scm.pur.formplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.GenericLogisticsInfoQueryUtil;

/**
 * 动态信息查询页面：按查询条件查询业务单据并列在 entryentity，点击单据行时查询它的物流轨迹并列在 logentry。
 * 查询条件：单据日期从 flog_startdate 到 flog_enddate（含当天）。
 */
public abstract class PurGenericLogisticsInfoQueryPlugin extends AbstractFormPlugin {

    /**
     * These optional columns are copied only when the bill has the property. InfoQueryUtil selects
     * the logistics fields only for scp_saloutstock.
     */
    private static final String[] ROW_FIELDS = {"billno", "biztime", "supplier", "billstatus", "logbillno", "logsupplier",
        "recphone", "sendaddress", "recaddress"};

    /** 查询的单据 */
    public abstract String[] getEntityKeys();

    /** 按查询条件查询并列出单据 */
    protected abstract void allotClickDynamicData();

    /** 页面上的查询条件：单据日期范围 */
    public Map<String, Map<String, Object>> assembleFilterValue(String entityKey) {
        Map<String, Map<String, Object>> filterMap = new HashMap<>(4);
        // LinkedHashMap keeps the >= bound ahead of the < bound.
        Map<String, Object> dateMap = new LinkedHashMap<>(4);
        Date start = (Date) this.getModel().getValue("flog_startdate");
        Date end = (Date) this.getModel().getValue("flog_enddate");
        if (start != null) {
            dateMap.put(">=", DateUtil.formatStartDate(start));
        }
        if (end != null) {
            // The upper bound is one day after the formatted end date, compared with <. This keeps
            // the whole end date in range.
            dateMap.put("<", DateUtil.addDays(DateUtil.formatStartDate(end), 1));
        }
        // With neither date set, no biztime entry is added and the returned map is empty.
        if (!dateMap.isEmpty()) {
            filterMap.put("biztime", dateMap);
        }
        return filterMap;
    }

    /** 列出查询到的单据 */
    public void allotDynamicData(List<DynamicObject> bills) {
        clearData();
        TableValueSetter rows = new TableValueSetter();
        for (int i = 0; i < bills.size(); i++) {
            DynamicObject bill = bills.get(i);
            // The bill type column shows the display name of the bill's own entity, so rows from
            // different entity keys can share the grid.
            rows.set("billtype", EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName()).getDisplayName().toString(), i);
            rows.set("billid", bill.get("id"), i);
            for (String field : ROW_FIELDS) {
                if (bill.containsProperty(field)) {
                    rows.set(field, bill.get(field), i);
                }
            }
        }
        // All rows are set by index first, then created in one batch. Row i of the grid is
        // bills.get(i).
        this.getModel().batchCreateNewEntryRow("entryentity", rows);
    }

    /** 清空单据和物流轨迹 */
    public void clearData() {
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData("logentry");
    }

    /** 查询物流轨迹；服务拒绝时提示其原因 */
    public List<Map<String, Object>> queryLogData(Map<String, Object> queryMap) {
        try {
            return GenericLogisticsInfoQueryUtil.queryKuaidi100(queryMap);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            // Only KDBizException is caught. The user sees its message, and the empty list lets
            // the caller still call allotLogDynamicData, which then leaves logentry empty.
            return new java.util.ArrayList<>();
        }
    }

    /** 列出物流轨迹 */
    public void allotLogDynamicData(List<Map<String, Object>> traces) {
        this.getModel().deleteEntryData("logentry");
        TableValueSetter rows = new TableValueSetter();
        for (int i = 0; i < traces.size(); i++) {
            rows.set("logstep", traces.get(i).get("step"), i);
            rows.set("logcontext", traces.get(i).get("context"), i);
        }
        // An empty trace list creates no rows, so logentry stays cleared.
        if (!traces.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("logentry", rows);
        }
    }
}
