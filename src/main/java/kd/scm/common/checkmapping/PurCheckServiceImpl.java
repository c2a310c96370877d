/*
 * Gathers audited, unreconciled lines from the pur_instock, pur_return and pur_claim bills into
 * one detail collection and, if asked, rolls them up by reconciliation group. For each source,
 * colMap builds an alias → query path map from the defaults, the bill's configured mapping and the
 * extension fields. filters then translates the shared conditions into that source's paths. Each
 * queried row becomes a detail object whose groupkey joins its group field values. Claim amounts
 * are negated, and sum adds each detail's taxamount into its group as either inbound or deduction.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.check.HandCheckImpl;

/**
 * 手工对账取数：按对账单字段映射查询来源单据（入库、退货、索赔单）未对账的已审核明细，
 * 明细按对账分组汇总。条件按入库单字段给出，其他来源经映射换成自己的字段；映射里没有的条件只用于入库、退货。
 */
public class PurCheckServiceImpl {

    /** 对账来源；入库、退货字段结构相同 */
    private static final String[] SOURCES = {"pur_instock", "pur_return", "pur_claim"};

    /**
     * Each entry is alias:query path; the alias becomes the detail field name and the path is read
     * from the source. Only the text before the first colon is the alias.
     */
    private static final String[] STOCK_COLS = {"billno:billno", "billdate:billdate", "billid:id", "entryid:materialentry.id",
        "supplier:materialentry.settlesup", "settleorg:materialentry.entrysettleorg", "invorg:org", "entrypurorg:materialentry.entrypurorg",
        "curr:curr", "loccurr:loccurr", "exchrate:exchrate", "taxtype:taxtype", "businesstype_in:businesstype",
        "material:materialentry.material", "materialname:materialentry.materialname", "materialdesc:materialentry.materialdesc",
        "unit:materialentry.unit", "qty:materialentry.qty", "price:materialentry.price", "taxprice:materialentry.taxprice",
        "taxrate:materialentry.taxrate", "taxrateid:materialentry.taxrateid", "tax:materialentry.tax", "amount:materialentry.amount",
        "taxamount:materialentry.taxamount", "discounttype:materialentry.discounttype", "dctrate:materialentry.dctrate",
        "dctamount:materialentry.dctamount", "ispresent:materialentry.ispresent", "pobillno:materialentry.pobillno",
        "pobillid:materialentry.pobillid", "poentryid:materialentry.poentryid", "checkfreeze:materialentry.checkfreeze",
        "remark:materialentry.remark", "dept:dept", "operatorgroup:operatorgroup", "operator:operator"};

    /**
     * Claims have fewer columns. They read material from materialid and tax amounts from claim
     * fields, and other detail fields get no value on claim rows.
     */
    private static final String[] CLAIM_COLS = {"billno:billno", "billdate:billdate", "billid:id", "entryid:materialentry.id",
        "supplier:supplier", "settleorg:org", "invorg:org", "curr:curr", "material:materialentry.materialid",
        "qty:materialentry.qty", "tax:materialentry.claimtax", "taxamount:materialentry.claimtaxamount", "remark:materialentry.remark"};

    /** 索赔单金额在对账里是扣款，取负数 */
    private static final String[] NEGATE = {"tax", "amount", "taxamount"};

    /**
     * Columns of each summary row. Those also on the detail type are copied from the group's first
     * detail, and the rest start at zero.
     */
    private static final String[] SUM_FIELDS = {"groupkey", "supplier", "settleorg", "curr", "loccurr", "checkperiod", "checkstatus",
        "taxamount", "intaxamount", "deducttaxamount", "cfmamt", "outtaxamount", "diffamt"};

    /**
     * Extra fields queried from every source, using the field name as both alias and path.
     */
    private final Set<String> extFields;
    /**
     * The same, keyed by source entity number.
     */
    private final Map<String, Set<String>> extFieldsMap;
    /**
     * extGroups and removeGroups are only passed to HandCheckImpl to decide the group fields.
     */
    private final Map<String, Set<String>> extGroups;
    private final Set<String> removeGroups;
    /**
     * When false, sum is not computed and an empty collection is returned in its place.
     */
    private final boolean buildSum;

    public PurCheckServiceImpl(Set<String> extFields, Map<String, Set<String>> extFieldsMap, Map<String, Set<String>> extGroups,
                               Set<String> removeGroups, boolean buildSum) {
        this.extFields = extFields;
        this.extFieldsMap = extFieldsMap;
        this.extGroups = extGroups;
        this.removeGroups = removeGroups;
        this.buildSum = buildSum;
    }

    /** {sum: 汇总行, detail: 明细行}；params 为 {字段 → {比较符 → 值}}，billdate 为对账期间（空表示不限） */
    public Map<String, Object> getData(Map<String, Map<String, Object>> params, Map<String, Object> customParams, String jointChannelId) {
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        Map<String, String> stockCols = cols(STOCK_COLS);
        List<String> groups = groupFields();
        List<DynamicObject> details = new ArrayList<>();
        // 期间有界时（按对账日期逐月分段取数）对账期间也是分组的一部分，各段的汇总行分开
        String checkPeriod = checkPeriod(params.get("billdate"));
        // The detail type is built once, from the columns of the first source (pur_instock) plus
        // srcbilltype and groupkey. Rows from all three sources share it.
        DynamicObjectType detailType = null;
        for (String source : SOURCES) {
            Map<String, String> cols = colMap(source, "pur_claim".equals(source) ? cols(CLAIM_COLS) : stockCols);
            if (detailType == null) {
                detailType = type("pur_checkdetail", cols.keySet());
                detailType.addProperty(new DynamicProperty("srcbilltype", null, null, "srcbilltype"));
                detailType.addProperty(new DynamicProperty("groupkey", null, null, "groupkey"));
            }
            StringBuilder select = new StringBuilder();
            for (Map.Entry<String, String> col : cols.entrySet()) {
                // Each column is selected as "path alias", for example materialentry.id entryid,
                // so result rows are read back by alias.
                select.append(select.length() == 0 ? "" : ",").append(col.getValue()).append(' ').append(col.getKey());
            }
            QFilter[] filters = filters(source, cols, stockCols, conditions(params, customParams, source));
            for (DynamicObject row : QueryServiceHelper.query(source, select.toString(), filters)) {
                DynamicObject detail = new DynamicObject(detailType);
                for (String field : cols.keySet()) {
                    Object v = row.get(field);
                    // Only deduction sources are negated, and only tax, amount and taxamount, so a
                    // claim line of 100 becomes -100.
                    boolean negate = deductBills.contains(source) && java.util.Arrays.asList(NEGATE).contains(field);
                    detail.set(field, negate ? CommonUtil.getBigDecimalPro(v).negate() : v);
                }
                detail.set("srcbilltype", source);
                StringBuilder key = new StringBuilder();
                for (String g : groups) {
                    key.append(key.length() == 0 ? "" : "_").append(detail.get(g));
                }
                // With group fields supplier and curr holding 101 and 1, the key is 101_1. A
                // bounded period appends _ and the period, so the same supplier and currency in
                // different periods form separate groups.
                detail.set("groupkey", checkPeriod == null ? key.toString() : key + "_" + checkPeriod);
                details.add(detail);
            }
        }
        Map<String, Object> result = new HashMap<>();
        DynamicObjectCollection detailCol = new DynamicObjectCollection(detailType, null, details);
        result.put("detail", detailCol);
        result.put("sum", buildSum ? sum(details, deductBills, checkPeriod) : new DynamicObjectCollection());
        return result;
    }

    /** 对账中心的供应商、结算组织、收货组织范围及其他条件，再加 params（入库单字段） */
    private static Map<String, Map<String, Object>> conditions(Map<String, Map<String, Object>> params, Map<String, Object> customParams,
                                                               String source) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        // Scope ids arrive as comma-separated strings and become in conditions on inbound-bill
        // paths. filters later maps them to claim fields.
        String[][] scopes = {{"supplier", "materialentry.settlesup"}, {"settleorg", "materialentry.entrysettleorg"}, {"rcvorg", "org"}};
        for (String[] scope : scopes) {
            Object ids = customParams == null ? null : customParams.get(scope[0]);
            if (ids != null && !ids.toString().trim().isEmpty()) {
                Map<String, Object> in = new HashMap<>(1);
                in.put("in", CommonUtil.str2objs(ids.toString(), ","));
                map.put(scope[1], in);
            }
        }
        if (customParams != null) {
            // Later puts win: custom filters from HandCheckImpl replace scope conditions on the
            // same key, and params replace both.
            map.putAll(new HandCheckImpl().wrapCustomFilterMap(customParams, source));
        }
        map.putAll(params);
        return map;
    }

    private List<String> groupFields() {
        return java.util.Arrays.asList(new HandCheckImpl(extFields, extFieldsMap, extGroups, removeGroups).getCheckGroups());
    }

    /** 来源的字段映射：默认映射，对账单字段映射里配了的字段按配置；再加扩展字段 */
    private Map<String, String> colMap(String source, Map<String, String> defaults) {
        // Defaults go in first. The configured mapping then replaces or adds aliases, and each
        // extension field is added as alias = path only when that alias is not already mapped.
        Map<String, String> cols = new LinkedHashMap<>(defaults);
        cols.putAll(PurCheckMappingUtils.findBillColMap(source).getColMap());
        Set<String> ext = new LinkedHashSet<>();
        if (extFields != null) {
            ext.addAll(extFields);
        }
        if (extFieldsMap != null && extFieldsMap.get(source) != null) {
            ext.addAll(extFieldsMap.get(source));
        }
        for (String f : ext) {
            cols.putIfAbsent(f, f);
        }
        return cols;
    }

    /** 条件：入库、退货直接用；其他来源按“入库字段 → 对账字段 → 来源字段”换算，换不了的不用。都只取已审核、未对账的明细 */
    private QFilter[] filters(String source, Map<String, String> cols, Map<String, String> stockCols, Map<String, Map<String, Object>> params) {
        boolean stock = !"pur_claim".equals(source);
        Map<String, String> stockPathToField = new HashMap<>();
        // Reverse map from inbound path to alias, for example materialentry.settlesup → supplier,
        // used to translate conditions for claims.
        stockCols.forEach((field, path) -> stockPathToField.put(path, field));
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> p : params.entrySet()) {
            // Inbound and return conditions pass through unchanged. For claims, a condition on
            // materialentry.settlesup becomes one on supplier, and org maps through invorg to the
            // claim's org. A condition with no alias, or with no claim column, is dropped, so it
            // filters only the other two sources.
            if (stock) {
                map.put(p.getKey(), p.getValue());
            } else if (stockPathToField.containsKey(p.getKey()) && cols.containsKey(stockPathToField.get(p.getKey()))) {
                map.put(cols.get(stockPathToField.get(p.getKey())), p.getValue());
            }
        }
        // Always added after the parameters, so it overrides any billstatus or sumcheckqty
        // condition passed in. The entry key is materialentry for every source.
        putUnchecked(map, "materialentry");
        return ORMUtil.toFilters(map);
    }

    /** 条件加上：已审核、分录未对账（已对账数量不大于 0） */
    public static void putUnchecked(Map<String, Map<String, Object>> map, String entryKey) {
        Map<String, Object> audited = new HashMap<>();
        audited.put("=", "C");
        map.put("billstatus", audited);
        Map<String, Object> unchecked = new HashMap<>();
        unchecked.put("<=", BigDecimal.ZERO);
        map.put(entryKey + ".sumcheckqty", unchecked);
    }

    /** 对账期间“止:起”（yyyy-MM-dd），期间不限时为 null */
    private static String checkPeriod(Map<String, Object> period) {
        // Either bound alone is enough. The end date comes first and a missing side is left empty,
        // so a start date alone gives ":" followed by that date.
        if (period != null && (period.get("<=") instanceof Date || period.get(">=") instanceof Date)) {
            return (period.get("<=") instanceof Date ? DateUtil.date2str((Date) period.get("<="), "yyyy-MM-dd") : "")
                    + ":" + (period.get(">=") instanceof Date ? DateUtil.date2str((Date) period.get(">="), "yyyy-MM-dd") : "");
        }
        return null;
    }

    private List<DynamicObject> sum(List<DynamicObject> details, Set<String> deductBills, String checkPeriod) {
        DynamicObjectType sumType = type("pur_checksum", java.util.Arrays.asList(SUM_FIELDS));
        Map<String, DynamicObject> sums = new LinkedHashMap<>();
        for (DynamicObject detail : details) {
            // A new group copies the first detail's values for shared columns. groupkey,
            // checkperiod, checkstatus 1 and a zero taxamount then overwrite those values.
            DynamicObject sum = sums.get(detail.getString("groupkey"));
            if (sum == null) {
                sum = new DynamicObject(sumType);
                for (String f : SUM_FIELDS) {
                    sum.set(f, detail.getDynamicObjectType().getProperty(f) != null ? detail.get(f) : BigDecimal.ZERO);
                }
                sum.set("groupkey", detail.getString("groupkey"));
                sum.set("checkperiod", checkPeriod);
                sum.set("checkstatus", "1");
                sum.set("taxamount", BigDecimal.ZERO);
                sums.put(detail.getString("groupkey"), sum);
            }
            BigDecimal amount = CommonUtil.getBigDecimalPro(detail.get("taxamount"));
            // Each detail's taxamount goes into deducttaxamount for claim rows and into
            // intaxamount for other rows, and into taxamount and cfmamt in both cases. Example
            // with those columns starting at zero: inbound 1000 and claim -100 in one group give
            // intaxamount 1000, deducttaxamount -100, taxamount 900 and cfmamt 900.
            String field = deductBills.contains(detail.getString("srcbilltype")) ? "deducttaxamount" : "intaxamount";
            sum.set(field, sum.getBigDecimal(field).add(amount));
            sum.set("taxamount", sum.getBigDecimal("taxamount").add(amount));
            sum.set("cfmamt", sum.getBigDecimal("cfmamt").add(amount));
        }
        return new DynamicObjectCollection(sumType, null, sums.values());
    }

    /**
     * Each property is named after the field and given a null property type.
     */
    private static DynamicObjectType type(String name, java.util.Collection<String> fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String f : fields) {
            type.addProperty(new DynamicProperty(f, null, null, f));
        }
        return type;
    }

    /**
     * Splits each pair at its first colon into alias and path, keeping array order.
     */
    private static Map<String, String> cols(String[] pairs) {
        Map<String, String> cols = new LinkedHashMap<>();
        for (String pair : pairs) {
            cols.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
        }
        return cols;
    }
}
