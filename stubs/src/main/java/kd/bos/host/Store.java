// Stand-in platform: the in-memory database. Records per entity key; every saved object and entry row gets a
// long id. Readers get copies, so a change counts only once it is saved. The run file's "data" fills it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public final class Store {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    public static synchronized void reset() {
        DATA.clear();
        nextId = 100000L;
    }

    public static synchronized long newId() {
        return ++nextId;
    }

    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored objects of an entity (not copies: the stand-in's own readers copy what they hand out). */
    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        return table(entity).get(key(pk));
    }

    /** Stores a copy of the object; gives ids to the object and its rows that have none. Returns the id. */
    public static synchronized Object put(DynamicObject obj) {
        giveIds(obj);
        JSONObject form = Metadata.form(obj.getDataEntityType().getName());
        String prefix = form == null ? null : form.getString("numberPrefix");
        if (prefix != null && (obj.getString("billno") == null || obj.getString("billno").isEmpty())) {
            // the coding rule of a form that declares one ("numberPrefix"): prefix + id
            obj.set("billno", prefix + obj.getPkValue());
        }
        DynamicObject stored = copy(obj);
        DynamicObject old = get(obj.getDataEntityType().getName(), obj.getPkValue());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object was = old == null ? null : old.getValues().get(e.getKey());
            if (e.getValue() instanceof DynamicObjectCollection && was instanceof DynamicObjectCollection) {
                // the rows a load left out stay stored where they were, as the platform saves only the rows it loaded
                List<Object> leftOut = ((DynamicObjectCollection) e.getValue()).getLeftOutIds();
                DynamicObjectCollection rows = stored.getDynamicObjectCollection(e.getKey());
                for (int i = 0; i < ((DynamicObjectCollection) was).size(); i++) {
                    DynamicObject row = ((DynamicObjectCollection) was).get(i);
                    if (leftOut.contains(key(row.getPkValue()))) {
                        rows.add(Math.min(i, rows.size()), row);
                    }
                }
            }
        }
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), stored);
        return obj.getPkValue();
    }

    private static void giveIds(DynamicObject obj) {
        if (key(obj.getPkValue()) == null || Long.valueOf(0L).equals(key(obj.getPkValue()))) {
            obj.set("id", newId());
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /** A copy: entry rows are copied, base data and other referenced objects are shared. */
    public static DynamicObject copy(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        DynamicObject c = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                for (DynamicObject row : rows) {
                    copied.add(copy(row));
                }
                v = copied;
            }
            c.getValues().put(e.getKey(), v);
        }
        return c;
    }

    /** Runs a stored operation on the bills: save stores them, submit, audit, unaudit and unsubmit set billstatus to
     *  B, C, A and A, delete removes them, an operation the metadata gives a task runs it, any other key only succeeds. */
    public static OperationResult operate(String key, String entity, List<DynamicObject> bills) {
        return operate(key, entity, bills, null);
    }

    public static OperationResult operate(String key, String entity, List<DynamicObject> bills, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject form = Metadata.form(entity);
        Object rule = form == null || form.getJSONObject("operations") == null ? null : form.getJSONObject("operations").get(key);
        if (rule instanceof JSONObject && ((JSONObject) rule).getString("task") != null) {
            return kd.bos.schedule.AbstractTask.runNow((JSONObject) rule, bills);
        }
        if (rule instanceof JSONObject) {
            return ruled((JSONObject) rule, entity, bills, result, option);
        }
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            String status = "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "unaudit".equals(key) || "unsubmit".equals(key) ? "A" : null;
            if (status != null) {
                bill.set("billstatus", status);
            }
            if ("delete".equals(key)) {
                remove(entity, pk);
            } else if (status != null || "save".equals(key)) {
                String current = bill.getString("billstatus");
                if (status == null && (current == null || current.isEmpty())
                        && bill.getDataEntityType().getProperties().containsKey("billstatus")) {
                    bill.set("billstatus", "A");
                }
                pk = put(bill);
            }
            result.getSuccessPkIds().add(pk);
            result.getBillNos().put(pk, bill.getString("billno"));
        }
        return result;
    }

    /** An operation the form metadata describes ("operations": {"key": {"require": {field: value}, "error": text,
     *  "set": {field: value}}}): bills that hold the required values get the set values and are stored, the
     *  others fail with the error text (a validation error; with "errorsIn": "message" a line of the result's
     *  message instead, as an operation service reports its own failures). With "push" it then pushes rows of the
     *  bill (see push); with "others": {field: value} the entity's other stored records get those values. */
    private static OperationResult ruled(JSONObject rule, String entity, List<DynamicObject> bills, OperationResult result, OperateOption option) {
        JSONObject require = rule.getJSONObject("require") == null ? new JSONObject() : rule.getJSONObject("require");
        JSONObject set = rule.getJSONObject("set") == null ? new JSONObject() : rule.getJSONObject("set");
        for (DynamicObject bill : bills) {
            boolean ok = require.keySet().stream().allMatch(f -> Query.match(bill.get(f), "=", require.get(f)));
            if (!ok && "message".equals(rule.getString("errorsIn"))) {
                result.setSuccess(false);
                result.setMessage((result.getMessage() == null ? "" : result.getMessage() + "\n") + rule.getString("error"));
                continue;
            }
            if (!ok) {
                result.addError(bill.getPkValue(), rule.getString("error"));
                continue;
            }
            set.forEach(bill::set);
            if (rule.getJSONObject("push") != null) {
                push(rule.getJSONObject("push"), bill, option, result);
            }
            result.getSuccessPkIds().add(put(bill));
            result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
        }
        for (DynamicObject other : rule.getJSONObject("others") == null || result.getSuccessPkIds().isEmpty() ? new ArrayList<DynamicObject>() : all(entity)) {
            if (result.getSuccessPkIds().stream().noneMatch(pk -> key(pk).equals(key(other.getPkValue())))) {
                rule.getJSONObject("others").forEach(other::set);
            }
        }
        return result;
    }

    /** "push": {"target": entity, "entry": entry, "by": row field, "kinds": {kind: bill}, "rules": option, "mark":
     *  {row field: value}}: the option names a rule per kind ({kind: rule id}); the entry's rows whose field "by"
     *  holds that kind's bill and that are not yet marked go through that rule of the kind's bill's rules
     *  (botp/<bill>.<target>.json), which reads this bill; the targets are saved and shown, the rows marked. */
    private static void push(JSONObject push, DynamicObject bill, OperateOption option, OperationResult result) {
        String target = push.getString("target");
        String entry = push.getString("entry");
        JSONObject mark = push.getJSONObject("mark");
        String chosen = option == null ? null : option.getVariableValue(push.getString("rules"));
        JSONObject rules = chosen == null ? new JSONObject() : JSON.parseObject(chosen);
        for (String kind : rules.keySet()) {
            String source = push.getJSONObject("kinds").getString(kind);
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(bill.getDataEntityType().getName());
            args.setTargetEntityNumber(target);
            args.setRuleId(rules.getString(kind));
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                if (source != null && source.equals(row.getString(push.getString("by")))
                        && !mark.keySet().stream().allMatch(f -> Query.match(row.get(f), "=", mark.get(f)))) {
                    ListSelectedRow selected = new ListSelectedRow(bill.getPkValue());
                    selected.setEntryEntityKey(entry);
                    selected.setEntryPrimaryKeyValue(row.getPkValue());
                    args.getSelectedRows().add(selected);
                    rows.add(row);
                }
            }
            if (rows.isEmpty()) {
                continue;
            }
            ConvertOperationResult pushed = ConvertServiceHelper.push(args, ConvertMetaServiceHelper.loadRules(source, target));
            if (!pushed.isSuccess()) {
                result.addError(bill.getPkValue(), pushed.getMessage());
                continue;
            }
            for (DynamicObject t : pushed.loadTargetDataObjects(null, null)) {
                put(t);
                Session.log("pushed to " + target + ": " + FormView.fields(t));
                for (Object v : t.getValues().values()) {
                    for (int i = 0; v instanceof DynamicObjectCollection && i < ((DynamicObjectCollection) v).size(); i++) {
                        DynamicObjectCollection targetRows = (DynamicObjectCollection) v;
                        Session.log("pushed " + targetRows.getDynamicObjectType().getName() + "[" + i + "]: " + FormView.fields(targetRows.get(i)));
                    }
                }
            }
            rows.forEach(row -> mark.forEach(row::set));
        }
    }

    /** Fills the store from the run file's "data": {entity: [objects]}; base-data fields may hold ids. */
    public static synchronized void load(JSONObject data) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (String entity : data.keySet()) {
            for (Object o : data.getJSONArray(entity)) {
                DynamicObject obj = fromJson(Metadata.entityType(entity), (JSONObject) o);
                giveIds(obj);
                table(entity).put(key(obj.getPkValue()), obj);
                loaded.add(obj);
            }
        }
        for (DynamicObject obj : loaded) {
            resolve(obj);
        }
    }

    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String name : json.keySet()) {
            Object v = json.get(name);
            IDataEntityProperty p = type.getProperty(name);
            if (v instanceof JSONArray && (p instanceof EntryProp || !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                int seq = 1;
                for (Object r : (JSONArray) v) {
                    DynamicObject row = fromJson(rows.getDynamicObjectType(), (JSONObject) r);
                    if (row.getDynamicObjectType().getProperty("seq") != null && !row.getValues().containsKey("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                    rows.add(row);
                }
            } else if (v instanceof JSONObject) {
                String ref = p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
                obj.set(name, fromJson(ref == null ? new DynamicObjectType(name) : Metadata.entityType(ref), (JSONObject) v));
            } else {
                obj.set(name, v instanceof Integer && p == null ? Long.valueOf((Integer) v) : v);
            }
        }
        return obj;
    }

    /** Replaces ids in base-data fields with the stored objects they name. */
    public static void resolve(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            String ref = p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
            Object v = obj.getValues().get(p.getName());
            if (ref != null && v != null) {
                Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                DynamicObject stored = get(ref, pk);
                obj.getValues().put(p.getName(), stored != null ? stored
                        : v instanceof DynamicObject ? v : new DynamicObject(Metadata.entityType(ref), key(pk)));
            }
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolve(row);
                }
            }
        }
    }

    public static Collection<String> entities() {
        return DATA.keySet();
    }
}
