/*
 * Reads form designs to list fields and entries for the reconciliation mapping screens, and holds
 * helpers the manual-check flow uses around them. Field lists are built from the form's control
 * tree: getProEntitykey picks the controls under one parent, and getProItemMap or getProAllkey
 * keeps the field controls. prop then turns each control into a PurCheckMappingFieldProp on the
 * source or target side. findBillColMap reads a source bill's mapping record, using sourcePath to
 * turn field keys into query paths. getCheckedSrcEntryIds, validateDeduction and save check and
 * persist the reconciliation bills.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.check.HandCheckUtil;
import kd.scm.pur.formplugin.util.PurShowSelectFieldFormUtils;

/**
 * 对账映射工具：读单据的表单设计，列出表头和分录字段（标识、名称），打开公式编辑，把对账中心条件转成过滤条件。
 */
public class PurCheckMappingUtils {

    /** 手工对账界面 */
    private static final String PUR_HANDCHECK = "pur_handcheck";
    /** 手工对账的汇总分录、明细分录 */
    private static final String[] HANDCHECK_ENTRIES = {"sumentryentity", "materialentryentity3"};

    /** 单据的表单设计，没有时为 null */
    public static FormMetadata getFormMetaData(String formNumber) {
        return MetadataDao.readFormMeta(formNumber);
    }

    /** 单据的分录（标识、名称放在来源字段上），按界面顺序；没有表单设计时为 null */
    public static List<PurCheckMappingFieldProp> getEntityAp(FormMetadata formmeta) {
        // Only entries directly under the form root count, because the parent id must equal the
        // form key. Each keeps the entry's key and name on the source side.
        if (formmeta == null) {
            return null;
        }
        List<PurCheckMappingFieldProp> entries = new ArrayList<>(8);
        for (ControlAp<?> ap : formmeta.getItems()) {
            if (ap instanceof EntryAp && formmeta.getKey().equals(ap.getParentId())) {
                entries.add(prop(ap, false));
            }
        }
        return entries;
    }

    /** 表头字段追加到 fieldProps（isTarget 时放在目标字段上，否则放在来源字段上） */
    public static void getBillProkey(FormMetadata formmeta, List<PurCheckMappingFieldProp> fieldProps, boolean isTarget) {
        if (formmeta == null) {
            return;
        }
        // Header fields are the controls whose parent is the form itself, so getProEntitykey is
        // called with the form key.
        getProItemMap(getProEntitykey(formmeta, formmeta.getKey()), fieldProps, null, false, isTarget);
    }

    /** 分录的控件：分录标识 → 其下控件 */
    public static Map<String, List<ControlAp<?>>> getProEntitykey(FormMetadata formmeta, String entryKey) {
        // Always returns a one-key map. For a null entry key or a missing form, that key maps to
        // an empty list. Controls match on parent id, so only direct children are collected.
        Map<String, List<ControlAp<?>>> entryMap = new LinkedHashMap<>(2);
        List<ControlAp<?>> items = new ArrayList<>(16);
        if (formmeta != null) {
            for (ControlAp<?> ap : formmeta.getItems()) {
                if (entryKey != null && entryKey.equals(ap.getParentId())) {
                    items.add(ap);
                }
            }
        }
        entryMap.put(entryKey, items);
        return entryMap;
    }

    /** 字段控件追加到 fieldProps：isInclude 时只取 keys 中的字段，否则取 keys 以外的字段 */
    public static void getProItemMap(Map<String, List<ControlAp<?>>> entryMap, List<PurCheckMappingFieldProp> fieldProps, List<String> keys,
            boolean isInclude, boolean isTarget) {
        // The test isInclude == contains keeps listed keys when isInclude is true and unlisted
        // keys otherwise. With keys null, true keeps nothing and false keeps every field control.
        // Controls that are not fields are skipped.
        List<String> filterKeys = keys == null ? new ArrayList<>(0) : keys;
        for (List<ControlAp<?>> items : entryMap.values()) {
            for (ControlAp<?> ap : items) {
                if (ap instanceof FieldAp && isInclude == filterKeys.contains(ap.getKey())) {
                    fieldProps.add(prop(ap, isTarget));
                }
            }
        }
    }

    /** 表头和所有分录的字段 */
    public static void getProAllkey(FormMetadata formmeta, List<PurCheckMappingFieldProp> fieldProps, boolean isTarget) {
        if (formmeta == null) {
            return;
        }
        // Takes every field control in the design, whatever its parent, in design order.
        for (ControlAp<?> ap : formmeta.getItems()) {
            if (ap instanceof FieldAp) {
                fieldProps.add(prop(ap, isTarget));
            }
        }
    }

    /** 数量、单价、金额类（数值）字段的标识 */
    public static List<String> getProQtyOrPriceEntitykey(FormMetadata formmeta) {
        List<String> keys = new ArrayList<>(16);
        if (formmeta != null) {
            for (ControlAp<?> ap : formmeta.getItems()) {
                // Only fields whose definition is a DecimalField, or extends it, are collected.
                if (ap instanceof FieldAp && ((FieldAp) ap).getField() instanceof DecimalField) {
                    keys.add(ap.getKey());
                }
            }
        }
        return keys;
    }

    /** 手工对账的汇总字段和明细字段 */
    public static List<PurCheckMappingFieldProp> getPurCheckMappingFieldProps(List<String> keys, boolean isInclude, boolean isTarget) {
        FormMetadata formmeta = getFormMetaData(PUR_HANDCHECK);
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(32);
        // Summary-entry fields come first, then detail-entry fields, and the key filter applies
        // within each entry.
        for (String entryKey : HANDCHECK_ENTRIES) {
            getProItemMap(getProEntitykey(formmeta, entryKey), fieldProps, keys, isInclude, isTarget);
        }
        return fieldProps;
    }

    /** 手工对账的全部字段，不分表头、分录 */
    public static List<PurCheckMappingFieldProp> getPurCheckMappingFieldPropsByNoEntryKey(List<String> keys, boolean isInclude, boolean isTarget) {
        List<PurCheckMappingFieldProp> all = new ArrayList<>(32);
        getProAllkey(getFormMetaData(PUR_HANDCHECK), all, isTarget);
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(all.size());
        for (PurCheckMappingFieldProp prop : all) {
            // The filter key is read from whichever side prop filled, since the other side is
            // null. With keys null, isInclude true gives nothing and false gives every field.
            String key = isTarget ? prop.getTargetobjcol() : prop.getSourcebillcol();
            if (isInclude == (keys != null && keys.contains(key))) {
                fieldProps.add(prop);
            }
        }
        return fieldProps;
    }

    /**
     * 打开公式编辑界面：字段树取来源单据的全部字段，没有来源单据时取页面缓存中该分录的来源字段；关闭回调为 entryKey_formula_callback。
     */
    public static void showForm(IFormPlugin plugin, IFormView view, IPageCache pageCache, String sourceEntityNumber, String entryKey, int row) {
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(32);
        if (sourceEntityNumber != null) {
            getProAllkey(getFormMetaData(sourceEntityNumber), fieldProps, false);
        } else {
            // %S upper-cases both arguments, so entry key colsmap gives a cache key containing
            // COLSMAPSOURCE followed by the upper-cased page id. Whatever stores the list must
            // build the key the same way.
            String cached = pageCache.get(String.format("pur_check_mapping_%S_%S", entryKey + "source", view.getPageId()));
            if (cached != null) {
                fieldProps.addAll(JSONArray.parseArray(cached, PurCheckMappingFieldProp.class));
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_condition");
        if (sourceEntityNumber != null) {
            showParameter.getCustomParams().put("entitynumber", sourceEntityNumber);
        }
        // Tree nodes are built from each field's source side and keyed by id.
        showParameter.getCustomParams().put("treenodes", PurShowSelectFieldFormUtils.bulidNodesJson(fieldProps, "source", null, "id"));
        showParameter.getCustomParams().put("$row", row);
        // The close callback's action id is entryKey + "_formula_callback", for example
        // colsmap_formula_callback.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, entryKey + "_formula_callback"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 对账中心的一个条件值转成过滤条件放入 checkparams：多选基础资料为 in 其id，基础资料为 = 其id，其它为 = 值；空值不取。
     */
    public static void buildCondition(Object value, String fieldKey, Map<String, Object> customParams, Map<String, Map<String, Object>> checkparams) {
        // A null or empty-string value adds nothing, and so does a multi-select with no ids.
        // Otherwise any existing condition for fieldKey is replaced.
        if (value == null || "".equals(value)) {
            return;
        }
        Map<String, Object> condition = new HashMap<>(2);
        if (value instanceof DynamicObjectCollection) {
            Object[] ids = DynamicObjectUtil.getMulBaseDataOfId((DynamicObjectCollection) value);
            if (ids.length == 0) {
                return;
            }
            condition.put("in", new ArrayList<>(Arrays.asList(ids)));
        } else if (value instanceof DynamicObject) {
            condition.put("=", ((DynamicObject) value).getPkValue());
        } else {
            condition.put("=", value);
        }
        checkparams.put(fieldKey, condition);
    }

    private static PurCheckMappingFieldProp prop(ControlAp<?> ap, boolean isTarget) {
        // A control without a name shows its key as the name.
        String name = ap.getName() == null ? ap.getKey() : ap.getName().getLocaleValue();
        return isTarget ? new PurCheckMappingFieldProp(ap.getId(), ap.getKey(), name, null, null)
                : new PurCheckMappingFieldProp(ap.getId(), null, null, ap.getKey(), name);
    }

    /** 已在对账单上（对账单明细不为作废）的来源明细id：这些明细不能再生成对账单 */
    public static Set<String> getCheckedSrcEntryIds(Collection<String> srcEntryIds) {
        // Matches pur_check lines whose srcentryid is one of the given ids. The result holds those
        // source entry ids as strings, read through the alias srcentryid.
        QFilter qFilter = new QFilter("materialentry.srcentryid", "in", srcEntryIds);
        // 对账单存在除作废外的状态
        qFilter.and("materialentry.entrystatus", "!=", "E");
        Set<String> existCheckBill = new HashSet<>(1024);
        // try-with-resources closes the DataSet once every row has been read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_check",
            "id,materialentry.srcentryid srcentryid", new QFilter[] {qFilter}, "id")) {
            dataSet.forEach(row -> existCheckBill.add(row.getString("srcentryid")));
        }
        return existCheckBill;
    }

    /** 作为扣款的来源单据：索赔单 */
    public static Set<String> getDeductBill() {
        // Returns a new set on each call, so one caller's changes never reach another.
        return new HashSet<>(Arrays.asList("pur_claim"));
    }

    /**
     * 来源单据的对账单字段映射（pur_check_mapping）：列映射为 手工对账字段（去掉明细后缀 3）→ 来源字段（分录字段带分录标识），
     * 对账单映射为 对账单字段 → 手工对账字段。没有配置时两者都为空。
     */
    public static PurCheckMapping findBillColMap(String sourceBill) {
        PurCheckMapping mapping = new PurCheckMapping();
        mapping.setSourceBill(sourceBill);
        // If several mapping records exist for the bill, only the first in load order is used.
        DynamicObject[] configs = BusinessDataServiceHelper.load("pur_check_mapping", "id,sourcebill,sourceentrykey,colsmap,checkcolsmap",
                new QFilter("sourcebill.number", "=", sourceBill).toArray());
        if (configs.length == 0) {
            return mapping;
        }
        DynamicObject config = configs[0];
        String entryKey = config.getString("sourceentrykey") == null || config.getString("sourceentrykey").isEmpty()
                ? "materialentry" : config.getString("sourceentrykey");
        mapping.setSourceEntryKey(entryKey);
        for (DynamicObject row : config.getDynamicObjectCollection("colsmap")) {
            String target = row.getString("targetobjcol");
            String source = row.getString("sourcebillcol");
            if (target == null || target.isEmpty() || source == null || source.isEmpty()) {
                continue;
            }
            // Rows blank on either side are skipped. A target such as qty3 is stored as qty, and
            // the source becomes a query path, so an entry field price under materialentry is
            // stored as materialentry.price. A later row with the same target replaces the earlier
            // one.
            mapping.getColMap().put(target.endsWith("3") ? target.substring(0, target.length() - 1) : target,
                    sourcePath(sourceBill, entryKey, source));
        }
        for (DynamicObject row : config.getDynamicObjectCollection("checkcolsmap")) {
            String target = row.getString("checktargetobjcol");
            String source = row.getString("checkbillcol");
            if (target != null && !target.isEmpty() && source != null && !source.isEmpty()) {
                // These pairs are kept as configured, with no suffix stripping or path conversion.
                mapping.getManualCheckTarColMap().put(target, source);
            }
        }
        return mapping;
    }

    /** 来源单据字段的查询路径：表头字段和带点的路径照用，分录字段前加分录标识 */
    public static String sourcePath(String sourceBill, String entryKey, String field) {
        // A field found directly on the bill's entity type is a header field. So supplier stays
        // supplier, material.number stays as written, and an entry field qty under materialentry
        // becomes materialentry.qty.
        boolean head = EntityMetadataCache.getDataEntityType(sourceBill).getProperty(field) != null;
        return head || field.contains(".") ? field : entryKey + "." + field;
    }

    /** 含扣款的对账单，分录价税合计加扣款价税合计不能小于 0；返回不满足的单据提示，空表示都可以 */
    public static StringBuilder validateDeduction(List<DynamicObject> bills, String entryKey, String suffix) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection deducts = bill.getDynamicObjectCollection("deductentry");
            // Bills without deduction rows are not checked, even if their entry total is negative.
            if (deducts.isEmpty()) {
                continue;
            }
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // The entry amount field is taxamount plus suffix, so suffix 3 reads taxamount3.
                // Example: entry rows of 60 and 40 with a deduction of -150 give -50, which is
                // reported.
                total = total.add(CommonUtil.getBigDecimalPro(row.get("taxamount" + suffix)));
            }
            for (DynamicObject row : deducts) {
                total = total.add(CommonUtil.getBigDecimalPro(row.get("deducttaxamount")));
            }
            if (total.signum() < 0) {
                // 手工对账生成的单据上供应商是 id
                Object supplier = bill.get("supplier");
                if (supplier != null && !(supplier instanceof DynamicObject)) {
                    // An id is turned into the supplier record, read through the cache, to get its
                    // number. A supplier that is still null leaves the number blank.
                    supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier, "bd_supplier", "number");
                }
                sb.append(MessageFormat.format("供应商{0}：含索赔单的价税合计{1}小于0。", supplier == null ? "" : ((DynamicObject) supplier).getString("number"),
                        total.stripTrailingZeros().toPlainString())).append('\n');
            }
        }
        return sb;
    }

    /** 保存对账单，参数状态为已提交、已审核时接着提交、审核（审核后回写源单）；错误写入 errorMsg，返回保存了的单据id */
    public static Set<Long> save(String entity, List<DynamicObject> bills, String billstatus, StringBuilder errorMsg) {
        Set<Long> ids = new LinkedHashSet<>();
        DynamicObject[] arr = bills.toArray(new DynamicObject[0]);
        OperateOption option = OperateOption.create();
        // The same option is passed to save and to the submit and audit that follow.
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("ishasright", "true");
        OperationResult result = SaveServiceHelper.saveOperate(entity, arr, option);
        // If save fails, nothing is submitted and an empty set is returned.
        if (!result.isSuccess()) {
            errorMsg.append(result.getMessage()).append(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
            return ids;
        }
        result.getSuccessPkIds().forEach(pk -> ids.add(Long.valueOf(pk.toString())));
        // Status C runs submit then audit, status B runs submit only, and any other status stops
        // after save. Each operation acts on the same array that was saved.
        for (String op : "C".equals(billstatus) ? new String[]{"submit", "audit"} : "B".equals(billstatus) ? new String[]{"submit"} : new String[0]) {
            result = OperationServiceHelper.executeOperate(op, entity, arr, option);
            if (!result.isSuccess()) {
                errorMsg.append(result.getMessage()).append(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
                // A failed submit or audit stops the chain but still returns every saved id. A
                // returned id therefore does not mean the bill reached the requested status.
                return ids;
            }
            if ("audit".equals(op)) {
                // Source bills are written back only after a successful audit, using the
                // materialentry entry.
                HandCheckUtil.writeBackSrcBill(arr, op, "materialentry", "");
            }
        }
        return ids;
    }
}
