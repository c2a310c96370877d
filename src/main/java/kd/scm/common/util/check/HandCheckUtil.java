/*
 * Holds reconciliation detail rows in memory per page and per group, fills them with supplier-side
 * comparison results, rolls them up onto the summary rows, and writes reconciled quantities or
 * statuses back to source documents when a reconciliation bill is audited or unaudited.
 * buildMatchData or buildUnMatchData first converts the detail objects into suffixed maps grouped
 * by key and replaces the page's whole store. The getters then hand out those same map instances,
 * so changes made by buildVirtualData and fillMatchData are what later reads see. Access to the
 * store is synchronized on the class.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.InitDataConstant;
import kd.scm.common.enums.CheckStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ParamUtil;

/**
 * 手工对账：按分组缓存对账明细，与供应商方数据匹配，回写源单。
 * 明细以字段带后缀的 Map 保存（基础资料存主键），随页面缓存存在，取到的是同一批 Map，修改即生效。
 */
public class HandCheckUtil {

    /** 对账汇总、明细超过该行数不显示，参数没设时的默认值 */
    private static final int DEFAULT_MAX_ROW = 5000;

    /**
     * Keyed weakly by the page cache object, so a page's details can be dropped once nothing else
     * references that cache; each value maps a group key to its detail maps in insertion order.
     */
    private static final Map<IPageCache, Map<String, List<Map<String, Object>>>> DETAILS = new WeakHashMap<>();

    /** 最大对账行数：参数 maxcheckdata（应用 appId），没设时 5000 */
    public static Integer getMaxCheckRow(String appId, String param) {
        // Non-positive results fall back to the default: 0 or -1 gives 5000, 3000 gives 3000, and
        // 3000.7 is truncated to 3000 by intValue.
        Object value = ParamUtil.getParamObj(appId, param);
        BigDecimal max = CommonUtil.getBigDecimalPro(value);
        return max.signum() > 0 ? max.intValue() : DEFAULT_MAX_ROW;
    }

    private static synchronized Map<String, List<Map<String, Object>>> groups(IPageCache pageCache) {
        // Creates the empty per-page store on first access; callers must hold the class lock,
        // which every caller here does.
        return DETAILS.computeIfAbsent(pageCache, k -> new LinkedHashMap<>());
    }

    /** 全部分组的明细 */
    public static synchronized List<Map<String, Object>> getAllDetailCache(IPageCache pageCache) {
        // Builds a new list in group insertion order; adding or removing list entries does not
        // alter the store, but edits to the maps do.
        List<Map<String, Object>> all = new ArrayList<>();
        for (List<Map<String, Object>> details : groups(pageCache).values()) {
            all.addAll(details);
        }
        return all;
    }

    /** 一个分组的明细 */
    public static synchronized List<Map<String, Object>> getDetailCache(IPageCache pageCache, String groupKey) {
        List<Map<String, Object>> details = groups(pageCache).get(groupKey);
        // An unknown group gives an empty list rather than null; the list is a copy, but the maps
        // in it are shared.
        return details == null ? new ArrayList<>() : new ArrayList<>(details);
    }

    /**
     * 明细与供应商方数据匹配后缓存：出库数量、出库价税合计取关联行之和，差异 = 采购方 − 供应商方，
     * 数量和金额都无差异为“无差异”。没有关联行的明细无从比对，按采购方数据确认、无差异。
     */
    public static void buildMatchData(AbstractFormDataModel model, IPageCache pageCache, List<DynamicObject> details,
                                      DynamicObjectCollection relations, String entryKey, String[] groupKeys, String suffix) {
        // Indexes relation rows by buyer-side entryid, so one detail can collect several supplier
        // rows, for example one outbound and one return.
        Map<String, List<DynamicObject>> relationMap = new HashMap<>();
        for (DynamicObject relation : relations == null ? Collections.<DynamicObject>emptyList() : relations) {
            relationMap.computeIfAbsent(relation.getString("entryid"), k -> new ArrayList<>()).add(relation);
        }
        Map<String, List<Map<String, Object>>> cache = toMaps(model, details, entryKey, groupKeys, suffix);
        for (List<Map<String, Object>> group : cache.values()) {
            for (Map<String, Object> detail : group) {
                BigDecimal qty = CommonUtil.getBigDecimalPro(detail.get("qty" + suffix));
                BigDecimal amount = CommonUtil.getBigDecimalPro(detail.get("taxamount" + suffix));
                // Without relations the supplier side is taken as equal to the buyer side, so both
                // differences come out zero.
                BigDecimal outQty = qty;
                BigDecimal outAmount = amount;
                List<DynamicObject> related = relationMap.get(String.valueOf(detail.get("entryid" + suffix)));
                if (related != null) {
                    outQty = BigDecimal.ZERO;
                    outAmount = BigDecimal.ZERO;
                    Set<String> outBillNos = new LinkedHashSet<>();
                    // Example: qty 10 and tax amount 113 with relations (6, 67.8) and (4, 45.2)
                    // sum to 10 and 113, so the differences are 0 and the status is no difference.
                    // A single relation (6, 67.8) leaves a quantity difference of 4 and an amount
                    // difference of 45.2, so the status is difference.
                    for (DynamicObject relation : related) {
                        outQty = outQty.add(CommonUtil.getBigDecimalPro(relation.get("outqty")));
                        outAmount = outAmount.add(CommonUtil.getBigDecimalPro(relation.get("outtaxamount")));
                        // The set removes duplicate bill numbers, so a bill with several matching
                        // rows appears once in the joined list.
                        outBillNos.add(relation.getString("outbillno"));
                    }
                    detail.put("outbillno" + suffix, String.join(",", outBillNos));
                }
                BigDecimal diffQty = qty.subtract(outQty);
                BigDecimal diffAmt = amount.subtract(outAmount);
                detail.put("outqty" + suffix, outQty);
                detail.put("outtaxamount" + suffix, outAmount);
                detail.put("diffqty" + suffix, diffQty);
                detail.put("diffamt" + suffix, diffAmt);
                // Unmatched quantity and amount start out equal to the differences.
                detail.put("unmatchqty" + suffix, diffQty);
                detail.put("unmatchtaxamount" + suffix, diffAmt);
                // signum ignores scale, so 0.00 counts as zero.
                boolean same = diffQty.signum() == 0 && diffAmt.signum() == 0;
                detail.put("checkstatus" + suffix, same ? CheckStatusEnum.NODIFFERENCE.getVal() : CheckStatusEnum.DIFFERENCE.getVal());
            }
        }
        // Replaces every group previously stored for this page, not just the groups in this batch.
        store(pageCache, cache);
    }

    /** 不匹配：明细按采购方数据缓存 */
    public static void buildUnMatchData(AbstractFormDataModel model, IPageCache pageCache, List<DynamicObject> details,
                                        String entryKey, String[] groupKeys, String suffix) {
        store(pageCache, toMaps(model, details, entryKey, groupKeys, suffix));
    }

    /**
     * The clear runs first, so groups that are absent from the new batch vanish.
     */
    private static synchronized void store(IPageCache pageCache, Map<String, List<Map<String, Object>>> cache) {
        Map<String, List<Map<String, Object>>> groups = groups(pageCache);
        groups.clear();
        groups.putAll(cache);
    }

    /** 明细转成带后缀的 Map，只取明细分录有的字段；确认数量、金额取采购方数量、价税合计 */
    private static Map<String, List<Map<String, Object>>> toMaps(AbstractFormDataModel model, List<DynamicObject> details,
                                                                String entryKey, String[] groupKeys, String suffix) {
        Set<String> fields = new LinkedHashSet<>();
        // Only properties whose suffixed name exists on the form's entry are copied; for example,
        // with suffix "1", qty is kept only if the entry has qty1.
        for (IDataEntityProperty p : model.getEntryEntity(entryKey).getDynamicObjectType().getProperties()) {
            fields.add(p.getName());
        }
        Map<String, List<Map<String, Object>>> cache = new LinkedHashMap<>();
        for (DynamicObject detail : details) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : detail.getDynamicObjectType().getProperties()) {
                Object v = detail.get(p.getName());
                if (v != null && fields.contains(p.getName() + suffix)) {
                    // Base data references are reduced to their primary keys so the maps hold
                    // plain values; null properties are skipped entirely.
                    map.put(p.getName() + suffix, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
            }
            String groupKey = detail.getString("groupkey");
            // A stored groupkey wins; otherwise the key joins the group fields' values with
            // underscores. For example, supplier 101, settleorg 5 and curr 1 give "101_5_1", and a
            // missing value is appended as "null".
            if (groupKey == null) {
                StringBuilder sb = new StringBuilder();
                for (String key : groupKeys) {
                    sb.append(sb.length() == 0 ? "" : "_").append(map.get(key + suffix));
                }
                groupKey = sb.toString();
            }
            map.put("groupkey" + suffix, groupKey);
            // putIfAbsent keeps a confirmed quantity or amount already copied from the detail;
            // only rows without one default to the buyer figures.
            map.putIfAbsent("cfmqty" + suffix, map.get("qty" + suffix));
            map.putIfAbsent("cfmamt" + suffix, map.get("taxamount" + suffix));
            cache.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(map);
        }
        return cache;
    }

    /** 明细结果汇总到对账汇总行（sumentryentity）：出库价税合计、差异金额、确认金额；setStatus 时有差异明细的汇总行为“有差异” */
    public static void fillMatchData(AbstractFormDataModel model, List<Map<String, Object>> allDetails, String suffix, boolean setStatus) {
        Map<String, List<Map<String, Object>>> byGroup = new HashMap<>();
        for (Map<String, Object> detail : allDetails) {
            // String.valueOf turns a missing key into "null"; a key must equal a summary row's
            // groupkey exactly to match it.
            byGroup.computeIfAbsent(String.valueOf(detail.get("groupkey" + suffix)), k -> new ArrayList<>()).add(detail);
        }
        for (DynamicObject sum : model.getEntryEntity("sumentryentity")) {
            // Summary rows without details get zero totals, and when setStatus is on they are
            // marked no difference.
            List<Map<String, Object>> details = byGroup.getOrDefault(sum.getString("groupkey"), Collections.emptyList());
            BigDecimal out = BigDecimal.ZERO;
            BigDecimal diff = BigDecimal.ZERO;
            BigDecimal cfm = BigDecimal.ZERO;
            boolean differs = false;
            for (Map<String, Object> detail : details) {
                out = out.add(CommonUtil.getBigDecimalPro(detail.get("outtaxamount" + suffix)));
                diff = diff.add(CommonUtil.getBigDecimalPro(detail.get("diffamt" + suffix)));
                cfm = cfm.add(CommonUtil.getBigDecimalPro(detail.get("cfmamt" + suffix)));
                // One differing detail is enough to flag the whole summary row.
                differs |= CheckStatusEnum.DIFFERENCE.getVal().equals(detail.get("checkstatus" + suffix));
            }
            sum.set("outtaxamount", out);
            sum.set("diffamt", diff);
            sum.set("cfmamt", cfm);
            if (setStatus) {
                sum.set("checkstatus", differs ? CheckStatusEnum.DIFFERENCE.getVal() : CheckStatusEnum.NODIFFERENCE.getVal());
            }
        }
    }

    /** VMI 虚单（业务类型 VMI、VMI退货）没有供应商方单据，按采购方数据确认、无差异 */
    public static void buildVirtualData(List<Map<String, Object>> allDetails, String entity, String suffix) {
        Set<String> vmi = new LinkedHashSet<>();
        vmi.add(String.valueOf(InitDataConstant.BUSINESSTYPE_VMI_ID));
        vmi.add(String.valueOf(InitDataConstant.BUSINESSTYPE_REVMI_ID));
        for (Map<String, Object> detail : allDetails) {
            // Only rows from the given source bill type with a VMI or VMI return business type are
            // changed; their unmatched figures and outbound bill numbers keep whatever values they
            // already had.
            if (entity.equals(detail.get("srcbilltype" + suffix)) && vmi.contains(String.valueOf(detail.get("businesstype_in" + suffix)))) {
                detail.put("outqty" + suffix, detail.get("qty" + suffix));
                detail.put("outtaxamount" + suffix, detail.get("taxamount" + suffix));
                detail.put("diffqty" + suffix, BigDecimal.ZERO);
                detail.put("diffamt" + suffix, BigDecimal.ZERO);
                detail.put("checkstatus" + suffix, CheckStatusEnum.NODIFFERENCE.getVal());
            }
        }
    }

    /** 自建渠道：每行须关联采购订单才能生成对账单。{succed: Boolean, message} */
    public static Map<String, Object> getVerifyRowMessage(List<DynamicObject> rows, String suffix) {
        List<Object> noOrder = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            String poEntryId = rows.get(i).getString("poentryid" + suffix);
            // Blank, missing or "0" order row ids all count as unlinked; the reported numbers are
            // 1-based, so rows at index 1 and 3 are reported as 2 and 4.
            if (poEntryId == null || poEntryId.trim().isEmpty() || "0".equals(poEntryId)) {
                noOrder.add(i + 1);
            }
        }
        Map<String, Object> result = new HashMap<>();
        // Succeeds only when every row is linked, and the message is then empty.
        result.put("succed", noOrder.isEmpty());
        result.put("message", noOrder.isEmpty() ? "" : MessageFormat.format("第{0}行没有关联采购订单，不能生成对账单。",
                CommonUtil.objs2str(noOrder.toArray())));
        return result;
    }

    /**
     * 对账单审核（opKey=audit）后回写源单：源单行的已对账数量（sumcheckqty）加上对账数量，订单对账行状态置为 D（已对账）；
     * 反审核（unaudit）时减回、状态置为 A。
     */
    public static void writeBackSrcBill(DynamicObject[] bills, String opKey, String entryKey, String suffix) {
        // Any operation other than "audit" is treated as a reversal.
        boolean audit = "audit".equals(opKey);
        Map<String, Map<String, List<DynamicObject>>> bySource = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                String type = row.getString("srcbilltype" + suffix);
                Object billId = row.get("srcbillid" + suffix);
                // Rows without a source type or a source bill id are not written back.
                if (type != null && !type.isEmpty() && billId != null) {
                    bySource.computeIfAbsent(type, k -> new LinkedHashMap<>()).computeIfAbsent(String.valueOf(billId), k -> new ArrayList<>()).add(row);
                }
            }
        }
        for (Map.Entry<String, Map<String, List<DynamicObject>>> source : bySource.entrySet()) {
            // Order reconciliation sources update statuses on entryentity; any other source
            // updates sumcheckqty on its materialentry rows.
            boolean orderCheck = "pur_ordercheck".equals(source.getKey());
            String srcEntry = orderCheck ? "entryentity" : "materialentry";
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(source.getKey(), "id",
                    new QFilter("id", "in", new ArrayList<>(source.getValue().keySet())).toArray());
            for (DynamicObject srcBill : srcBills) {
                // Each source row is compared with every reconciliation row from the same source
                // bill and matched on srcentryid.
                List<DynamicObject> rows = source.getValue().getOrDefault(String.valueOf(srcBill.getPkValue()), Collections.emptyList());
                for (DynamicObject srcRow : srcBill.getDynamicObjectCollection(srcEntry)) {
                    for (DynamicObject row : rows) {
                        if (!String.valueOf(srcRow.getPkValue()).equals(row.getString("srcentryid" + suffix))) {
                            continue;
                        }
                        if (orderCheck) {
                            srcRow.set("status", audit ? "D" : "A");
                        } else {
                            BigDecimal qty = CommonUtil.getBigDecimalPro(row.get("qty" + suffix));
                            // Example: sumcheckqty 5 and row qty 3 give 8 on audit and 2 on
                            // unaudit; several matching rows add up.
                            srcRow.set("sumcheckqty", CommonUtil.getBigDecimalPro(srcRow.get("sumcheckqty")).add(audit ? qty : qty.negate()));
                        }
                    }
                }
            }
            // Saves once per source bill type, after all of that type's bills are updated.
            SaveServiceHelper.save(srcBills);
        }
    }
}
