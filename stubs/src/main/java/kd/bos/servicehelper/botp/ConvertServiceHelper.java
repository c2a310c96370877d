// Stand-in for the platform's bill conversion (push): applies a conversion rule to the selected source rows of
// stored bills and builds one target bill per source bill, one target row per selected row (all rows of the
// rule's entry when no row is named). Each target row links back to its source row in "<entry>_lk" {sbillid,
// sid}; the link is also kept in the store ("botp_link") for the tracker. Targets are not saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return push(args, ConvertMetaServiceHelper.loadRules(args.getSourceEntityNumber(), args.getTargetEntityNumber()));
    }

    /** The push through one of these rules (stand-in: an operation that pushes may take another bill's rules). */
    public static ConvertOperationResult push(PushArgs args, List<ConvertRuleElement> rules) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        ConvertRuleElement rule = null;
        for (ConvertRuleElement r : rules) {
            if (r.isEnabled() && (r.getId().equals(args.getRuleId()) || args.getRuleId() == null && r.isDefRule())) {
                rule = r;
            }
        }
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("没有从" + source + "到" + target + "的可用转换规则" + (args.getRuleId() == null ? "" : args.getRuleId()) + "。");
            return result;
        }
        Map<Object, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            byBill.computeIfAbsent(Store.key(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
        }
        JSONObject fields = rule.getRule().getJSONObject("fields");
        JSONObject values = rule.getRule().getJSONObject("values");
        for (Map.Entry<Object, List<ListSelectedRow>> bill : byBill.entrySet()) {
            DynamicObject src = Store.get(source, bill.getKey());
            if (src == null) {
                result.getBillReports().add(new SourceBillReport(bill.getKey(), null, "源单不存在。"));
                continue;
            }
            String entry = bill.getValue().get(0).getEntryEntityKey();
            List<DynamicObject> rows = new ArrayList<>();
            String missing = null;
            for (ListSelectedRow selected : bill.getValue()) {
                DynamicObject row = find(src, entry, selected.getEntryPrimaryKeyValue());
                if (entry != null && selected.getEntryPrimaryKeyValue() != null && row == null) {
                    missing = "源单分录" + selected.getEntryPrimaryKeyValue() + "不存在。";
                } else if (row != null) {
                    rows.add(row);
                }
            }
            if (missing != null) {
                result.getBillReports().add(new SourceBillReport(src.getPkValue(), src.getString("billno"), missing));
                continue;
            }
            if (rows.isEmpty() && entry != null) {
                rows.addAll(src.getDynamicObjectCollection(entry));
            }
            DynamicObject tgt = new DynamicObject(Metadata.entityType(target));
            tgt.set("id", Store.newId());
            Map<String, DynamicObject> targetRows = new LinkedHashMap<>();
            for (DynamicObject row : rows.isEmpty() ? java.util.Arrays.asList((DynamicObject) null) : rows) {
                targetRows.clear();
                for (String path : fields.keySet()) {
                    put(tgt, targetRows, path, row != null, value(src, entry, row, fields.getString(path)));
                }
                for (String path : values == null ? new java.util.HashSet<String>() : values.keySet()) {
                    put(tgt, targetRows, path, row != null, values.get(path));
                }
                for (Map.Entry<String, DynamicObject> t : targetRows.entrySet()) {
                    DynamicObject lk = t.getValue().getDynamicObjectCollection(t.getKey() + "_lk").addNew();
                    lk.set("sbillid", src.getPkValue());
                    lk.set("sid", row.getPkValue());
                }
            }
            tgt.set("billno", rule.getRule().getString("billno") + "-" + String.format("%04d", Store.all(target).size() + result.loadTargetDataObjects(null, null).size() + 1));
            Store.resolve(tgt);
            result.addTarget(tgt);
            DynamicObject link = new DynamicObject(Metadata.entityType("botp_link"));
            link.set("source", source);
            link.set("sid", src.getPkValue());
            link.set("target", target);
            link.set("tid", tgt.getPkValue());
            Store.put(link);
            result.getBillReports().add(new SourceBillReport(src.getPkValue(), src.getString("billno"), null));
        }
        for (SourceBillReport report : result.getBillReports()) {
            if (!report.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(report.getFailMessage());
            }
        }
        return result;
    }

    private static DynamicObject find(DynamicObject src, String entry, Object rowId) {
        if (entry == null || rowId == null) {
            return null;
        }
        for (DynamicObject row : src.getDynamicObjectCollection(entry)) {
            if (Store.key(row.getPkValue()).equals(Store.key(rowId))) {
                return row;
            }
        }
        return null;
    }

    private static Object value(DynamicObject src, String entry, DynamicObject row, String path) {
        return entry != null && row != null && path.startsWith(entry + ".") ? row.get(path.substring(entry.length() + 1)) : src.get(path);
    }

    private static void put(DynamicObject tgt, Map<String, DynamicObject> rows, String path, boolean hasRow, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            tgt.set(path, value);
        } else if (hasRow) {
            String entry = path.substring(0, dot);
            DynamicObject row = rows.computeIfAbsent(entry, k -> {
                DynamicObjectCollection coll = tgt.getDynamicObjectCollection(k);
                DynamicObject r = coll.addNew();
                r.set("id", Store.newId());
                r.set("seq", coll.size());
                return r;
            });
            row.set(path.substring(dot + 1), value);
        }
    }
}
