/*
 * Purchase-invoice helpers. They resolve an invoice's business type through its first linked
 * purchase order, and gather the conversion rules that turn invoice source bills into a payable.
 * They also open the invoice logistics form for JD child orders. SOURCE_KINDS and TARGETS are
 * fixed lookup tables built once in the static block, and getBotpRule reads both of them.
 */
package kd.scm.pur.common;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 采购发票工具
 */
public class PurInvoiceUtil {
    /** 发票行来源单据（srcbilltype1）→ 生成应付的来源类别 */
    private static final Map<String, String> SOURCE_KINDS = new LinkedHashMap<>();
    /** 目标单据类别 → 单据 */
    private static final Map<String, String> TARGETS = new HashMap<>();

    static {
        // SOURCE_KINDS is a LinkedHashMap, so lookups keep this insertion order. Only the source
        // bill types listed here are ever considered by getBotpRule.
        SOURCE_KINDS.put("pur_receipt", "receipt");
        SOURCE_KINDS.put("pur_instock", "instock");
        SOURCE_KINDS.put("pur_return", "instockreturn");
        SOURCE_KINDS.put("im_purreceivebill", "appurreced");
        SOURCE_KINDS.put("im_adjustbill", "propertyconvert");
        // otherbill is the only target category mapped here, so any other toBillType resolves to a
        // null target form.
        TARGETS.put("otherbill", "ap_finapbill");
    }

    /** 发票的业务类型id：第一行采购订单（pobillid1）的业务类型，没有时为 0 */
    public static Long getBizTypeId(DynamicObject bill) {
        // Lines without an order (pobillid1 of 0) are skipped. The first line with an order
        // decides the result, and later lines are not checked.
        for (DynamicObject line : bill.getDynamicObjectCollection("entryentity1")) {
            if (line.getLong("pobillid1") != 0L) {
                return getPoBizTypeId(line.getString("pobillid1"));
            }
        }
        return 0L;
    }

    private static Long getPoBizTypeId(String poBillId) {
        // Long.valueOf throws NumberFormatException for a non-numeric id. When no order exists,
        // the result is 0.
        DynamicObject order = QueryServiceHelper.queryOne("pur_order", "id,businesstype",
                new QFilter("id", "=", Long.valueOf(poBillId)).toArray());
        return order == null ? 0L : order.getLong("businesstype");
    }

    /** 采购订单的业务类型是否为商品类采购 */
    public static boolean checkIsGoodsBizTypeId(String poBillId) {
        // Null and empty ids return false before any parsing or query happens.
        return poBillId != null && !poBillId.isEmpty() && MalNewOrderUtils.checkIsGoodsBizTypeId(getPoBizTypeId(poBillId));
    }

    /**
     * 发票行来源单据生成目标单据（toBillType）的可用转换规则：来源类别（receipt、instock、instockreturn、appurreced、
     * propertyconvert）→ 规则的 JSON 数组 [{number, name, error}]，未启用的规则带 error；没有规则的类别不返回
     */
    public static Map<String, String> getBotpRule(DynamicObject[] bills, String toBillType) {
        // Distinct source types are collected across all bills in first-seen order. Example: lines
        // from pur_receipt, pur_receipt and im_adjustbill give {pur_receipt, im_adjustbill}.
        Set<String> sources = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject line : bill.getDynamicObjectCollection("entryentity1")) {
                if (SOURCE_KINDS.containsKey(line.getString("srcbilltype1"))) {
                    sources.add(line.getString("srcbilltype1"));
                }
            }
        }
        Map<String, String> rules = new HashMap<>();
        for (String source : sources) {
            JSONArray list = new JSONArray();
            for (ConvertRuleElement rule : ConvertMetaServiceHelper.loadRules(source, TARGETS.get(toBillType))) {
                // Enabled rules get an empty error. Disabled rules get a localized message naming
                // the rule.
                String error = rule.isEnabled() ? "" : String.format(ResManager.loadKDString("转换规则%s未启用。", "PurInvoiceUtil_0", "scm-pur-common"), rule.getName());
                // JSONObject(true) keeps keys in insertion order, so each entry serializes as
                // number, name, error. The rule id is stored under "number".
                list.add(new JSONObject(true).fluentPut("number", rule.getId()).fluentPut("name", rule.getName()).fluentPut("error", error));
            }
            // Source types without any rule are left out, so the result map holds only the kinds
            // that have at least one rule.
            if (!list.isEmpty()) {
                rules.put(SOURCE_KINDS.get(source), list.toJSONString());
            }
        }
        return rules;
    }

    /** 打开京东子订单的发票物流，电商平台取子订单（pbd_jdorder）的平台 */
    public static void showJdInvoiceLogistics(List<String> jdChildOrderIds, IFormView view) {
        // queryOne returns one record, so the platform of one matching child order is used for all
        // ids. When no order matches, the platform is null.
        DynamicObject order = QueryServiceHelper.queryOne("pbd_jdorder", "id,platform",
                new QFilter("number", "in", jdChildOrderIds).toArray());
        Map<String, Object> params = new HashMap<>();
        // Ids are de-duplicated while keeping their order before being passed to the logistics
        // form.
        params.put("ecChildOrderids", new LinkedHashSet<>(jdChildOrderIds));
        params.put("LOGISTICS_TYPE", "invoice");
        params.put("platform", order == null ? null : order.getString("platform"));
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("pbd_logistics", params, null, ShowType.Modal));
    }
}
