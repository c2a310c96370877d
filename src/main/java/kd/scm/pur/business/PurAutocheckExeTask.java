/*
 * Scheduled task that builds reconciliation bills automatically from one scheme. execute loads the
 * scheme by monitornumber and takes a distributed lock, then runs check. Whatever the outcome, it
 * saves a pur_autocheck_log record before throwing or feeding back the message. check derives the
 * date window from the scheme's start day and calls collect for each check mapping. collect
 * queries unreconciled source lines and groups them into bills in one shared map keyed by
 * supplier, org and currency, and newBill builds each header from the first line of its group. All
 * bills are saved together, and their numbers are read back for the log.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.checkmapping.PurCheckServiceImpl;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.check.HandCheckImpl;

/**
 * 供应商协同自动对账：调度计划按方案编码（monitornumber）执行。持自动对账锁，按方案的对账起始日算出取数区间，
 * 从对账单字段映射（pur_check_mapping）的每张来源单据取区间内已审核、未对账、未冻结、不在对账单上且满足方案条件（autofilterconditionmap）的明细，
 * 按供应商、结算组织、币别各生成一张对账单（字段按 autocheckcolsmap），按参数的对账单状态保存；每次执行记一条自动对账日志。
 */
public class PurAutocheckExeTask extends AbstractTask {

    /** 自动对账服务锁，方案列表的“解锁”强制释放 */
    public static final String LOCK_KEY = "/scm/pur/serivce/purautocheck/";

    /** 对账单的分单字段：供应商、结算组织、币别 */
    private static final String[] GROUPS = {"supplier", "org", "curr"};

    private static final Log log = LogFactory.getLog(PurAutocheckExeTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        // Null params or no monitornumber leave the scheme null; this is reported as a missing
        // scheme only after the lock is taken.
        Object number = params == null ? null : params.get("monitornumber");
        DynamicObject scheme = number == null ? null : BusinessDataServiceHelper.loadSingle("pur_autocheck", "id,number,name,checkstartdate,settleorg,supplier",
                new QFilter("number", "=", number).toArray());
        Date now = TimeServiceHelper.now();
        List<String> billnos = new ArrayList<>();
        StringBuilder error = new StringBuilder();
        DLock lock = DLock.create(LOCK_KEY);
        // When another run holds the lock, nothing is checked, but a failure log is still written
        // below.
        if (!lock.tryLock()) {
            error.append(ResManager.loadKDString("自动对账正在执行，本次不执行；如无执行中的自动对账，请解锁后再执行。",
                    "PurAutocheckExeTask_0", "scm-pur-formplugin"));
        } else {
            try {
                if (scheme == null) {
                    error.append(ResManager.loadKDString("自动对账方案{0}不存在。", "PurAutocheckExeTask_1", "scm-pur-formplugin", number));
                } else {
                    check(scheme, now, billnos, error);
                }
            } catch (RuntimeException e) {
                log.error("自动对账失败", e);
                error.append(e.getMessage() == null ? e.toString() : e.getMessage());
            } finally {
                lock.unlock();
            }
        }
        // The message comes from the error text if there is any, else the no-data text, else the
        // bill count followed by the comma-joined numbers.
        String message = error.length() > 0 ? error.toString() : billnos.isEmpty()
                ? ResManager.loadKDString("没有需要对账的数据。", "PurAutocheckExeTask_2", "scm-pur-formplugin")
                : ResManager.loadKDString("生成对账单{0}张：{1}", "PurAutocheckExeTask_3", "scm-pur-formplugin", billnos.size(),
                        String.join(",", billnos));
        DynamicObject record = ORMUtil.newDynamicObject("pur_autocheck_log");
        // The scheme can be null here when it was not found or no number was given.
        record.set("autocheck", scheme);
        record.set("exectime", now);
        record.set("execresult", error.length() > 0 ? "failure" : "success");
        record.set("checkbills", String.join(",", billnos));
        record.set("message", message);
        SaveServiceHelper.save(new DynamicObject[] {record});
        // The log is saved before this throw, so a failed run still leaves a record.
        if (error.length() > 0) {
            throw new KDBizException(message);
        }
        feedback(message);
    }

    /** 取数区间（对账起始日 last 按 31 日）内各来源单据的明细生成对账单并保存；保存了的单据编号放入 billnos */
    private void check(DynamicObject scheme, Date now, List<String> billnos, StringBuilder error) {
        String day = scheme.getString("checkstartdate");
        if (StringUtils.isBlank(day)) {
            error.append(ResManager.loadKDString("自动对账方案没有设置对账起始日。", "PurAutocheckExeTask_4", "scm-pur-formplugin"));
            return;
        }
        // "last" is mapped to 31, which getPreMonthDay clamps to the last day of the month.
        day = "last".equals(day) ? "31" : day;
        // With day 25, a run in month M gives a start of the 25th of month M-1 at 00:00:00 and an
        // end of the 24th of month M at 23:59:59.
        Date start = PurAutocheckHelper.getPreMonthDay(now, day, -1);
        Date end = PurAutocheckHelper.getCurMonthDay(now, day, 0);
        // A single insertion-ordered map is shared across all mappings, so lines from different
        // source bills with the same group key go into one bill.
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject mapping : BusinessDataServiceHelper.load("pur_check_mapping",
                "sourcebill,sourceentrykey,autofilterconditionmap,autocheckcolsmap", new QFilter("sourcebill", "is not null", null).toArray())) {
            collect(scheme, mapping, start, end, bills);
        }
        if (bills.isEmpty()) {
            return;
        }
        // Saves every collected bill at once with the bill status from the system parameter; save
        // errors are appended to error, and only the ids of the saved bills come back.
        Set<Long> ids = PurCheckMappingUtils.save("pur_check", new ArrayList<>(bills.values()), PurSysParamUtils.checkbillstatus(), error);
        // Bill numbers are read back from the database because they exist only after saving.
        for (DynamicObject bill : QueryServiceHelper.query("pur_check", "billno", new QFilter("id", "in", ids).toArray())) {
            billnos.add(bill.getString("billno"));
        }
    }

    /** 一张来源单据的明细加入对账单（键为供应商_结算组织_币别） */
    private void collect(DynamicObject scheme, DynamicObject mapping, Date start, Date end, Map<String, DynamicObject> bills) {
        String source = mapping.getDynamicObject("sourcebill").getString("number");
        // A blank sourceentrykey falls back to materialentry.
        String entryKey = StringUtils.isBlank(mapping.getString("sourceentrykey")) ? "materialentry" : mapping.getString("sourceentrykey");
        Map<String, Map<String, Object>> conditions = new LinkedHashMap<>();
        for (DynamicObject row : mapping.getDynamicObjectCollection("autofilterconditionmap")) {
            String target = row.getString("autotargetobjcol");
            String field = row.getString("autosourcebillcol");
            // A filter row is used only if both fields are set and the scheme has the target
            // property; the scheme's value for that property becomes the condition value.
            if (StringUtils.isNotBlank(target) && StringUtils.isNotBlank(field) && scheme.containsProperty(target)) {
                PurCheckMappingUtils.buildCondition(scheme.get(target), PurCheckMappingUtils.sourcePath(source, entryKey, field), null, conditions);
            }
        }
        Map<String, Object> window = new HashMap<>(2);
        window.put(">=", start);
        window.put("<=", end);
        // The date window is inclusive at both ends and replaces any billdate condition built from
        // the mapping rows above.
        conditions.put("billdate", window);
        PurCheckServiceImpl.putUnchecked(conditions, entryKey);
        if (!PurCheckMappingUtils.getDeductBill().contains(source)) {
            // 与手工对账相同：不取对账冻结的明细（索赔单不冻结）
            conditions.putAll(new HandCheckImpl().wrapCustomFilterMap(new HashMap<>(0), source));
        }
        // 对账单字段 ← 来源字段，查询时以对账单字段为别名
        StringBuilder select = new StringBuilder("id srcbillid," + entryKey + ".id srcentryid");
        List<String> targets = new ArrayList<>();
        for (DynamicObject row : mapping.getDynamicObjectCollection("autocheckcolsmap")) {
            String target = row.getString("autochecktargetobjcol");
            String field = row.getString("autocheckbillcol");
            if (StringUtils.isNotBlank(target) && StringUtils.isNotBlank(field)) {
                select.append(',').append(PurCheckMappingUtils.sourcePath(source, entryKey, field)).append(' ').append(target);
                targets.add(target);
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(source, select.toString(), ORMUtil.toFilters(conditions));
        // 已在对账单上（明细未作废）的不再对账，与手工对账相同
        Set<String> checked = PurCheckMappingUtils.getCheckedSrcEntryIds(
                rows.stream().map(r -> r.getString("srcentryid")).collect(Collectors.toList()));
        for (DynamicObject row : rows) {
            if (checked.contains(row.getString("srcentryid"))) {
                continue;
            }
            StringBuilder key = new StringBuilder();
            for (String group : GROUPS) {
                // With supplier 10, org 20 and currency 1 the key is "10_20_1_"; a group field
                // that the mapping does not select contributes "null", so those lines group only
                // by the remaining fields.
                key.append(targets.contains(group) ? row.get(group) : null).append('_');
            }
            // newBill runs only for the first line of each key, so header values come from that
            // line.
            DynamicObject bill = bills.computeIfAbsent(key.toString(), k -> newBill(row, targets, start, end));
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("materialentry");
            DynamicObject entry = entries.addNew();
            for (String target : targets) {
                // A mapped field is written to the entry only if the header lacks it and the entry
                // has it; a field on neither is dropped.
                if (!bill.containsProperty(target) && entry.containsProperty(target)) {
                    entry.set(target, row.get(target));
                }
            }
            // seq is the 1-based position of the entry within its bill.
            entry.set("seq", entries.size());
            entry.set("srcbilltype", source);
            entry.set("srcbillid", row.get("srcbillid"));
            entry.set("srcentryid", row.get("srcentryid"));
            entry.set("entrystatus", "A");
            // Keeps a running header total by adding each new entry's taxamount.
            bill.set("sumtaxamount", bill.getBigDecimal("sumtaxamount").add(CommonUtil.getBigDecimalPro(entry.get("taxamount"))));
        }
    }

    /** 对账单表头：映射的表头字段取第一条明细的值，对账期间为取数区间 */
    private DynamicObject newBill(DynamicObject row, List<String> targets, Date start, Date end) {
        DynamicObject bill = ORMUtil.newDynamicObject("pur_check");
        for (String target : targets) {
            if (bill.containsProperty(target)) {
                bill.set(target, row.get(target));
            }
        }
        // bizpartner is looked up from the supplier id; the header supplier value is expected to
        // be numeric.
        if (bill.get("supplier") != null) {
            bill.set("bizpartner", BizPartnerUtil.getBizPartnerBySupplier(((Number) bill.get("supplier")).longValue()));
        }
        // billdate is the current time, while datefrom and dateto hold the query window.
        bill.set("billdate", TimeServiceHelper.now());
        bill.set("billstatus", BillStatusEnum.SAVE.getVal());
        bill.set("datefrom", start);
        bill.set("dateto", end);
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("origin", "2");
        bill.set("checksource", "2");
        bill.set("sumtaxamount", BigDecimal.ZERO);
        return bill;
    }
}
