// Stand-in platform: evaluates QFilters in memory over dotted paths through base data and entries, and turns
// stored objects into the flat rows of a query. A filter that reads an entry holds when one row of that entry
// satisfies it as a whole, as a join over the entry would; a loaded object keeps only the entry rows that do.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    public static boolean test(QFilter[] filters, DynamicObject obj) {
        return test(filters, obj, new HashMap<>());
    }

    static boolean test(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        Set<String> paths = paths(filters);
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (!bound.containsKey(head) && !obj.getValues().containsKey(path) && obj.get(head) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(head);
                for (DynamicObject row : rows.isEmpty() ? Arrays.asList((DynamicObject) null) : rows) {
                    Map<String, DynamicObject> b = new HashMap<>(bound);
                    b.put(head, row);
                    if (test(filters, obj, b)) {
                        return true;
                    }
                }
                return false;
            }
        }
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !eval(f, obj, bound)) {
                return false;
            }
        }
        return true;
    }

    /** Drops the rows of each entry (not multi-base-data) the filters read that do not satisfy them (a loaded
     *  object then holds only the entry rows that meet the conditions, as the platform's load over the joined
     *  entry does); a save of the object leaves the dropped rows stored. */
    public static DynamicObject matchingRows(QFilter[] filters, DynamicObject obj) {
        Set<String> paths = paths(filters);
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (path.contains(".") && !obj.getValues().containsKey(path) && obj.get(head) instanceof DynamicObjectCollection
                    && !(obj.getDynamicObjectType().getProperty(head) instanceof kd.bos.entity.property.MulBasedataProp)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(head);
                for (DynamicObject row : new ArrayList<>(rows)) {
                    if (!test(filters, obj, new HashMap<>(Map.of(head, row)))) {
                        rows.remove(row);
                        rows.getLeftOutIds().add(Store.key(row.getPkValue()));
                    }
                }
            }
        }
        return obj;
    }

    private static Set<String> paths(QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                collectPaths(f, paths);
            }
        }
        return paths;
    }

    private static void collectPaths(QFilter f, Set<String> paths) {
        if ("expr".equals(f.getCP())) {
            for (String token : Expression.tokens(f.getProperty())) {
                if (Character.isLetter(token.charAt(0)) && !Expression.KEYWORDS.contains(token.toLowerCase())) {
                    paths.add(token);
                }
            }
        } else {
            paths.add(f.getProperty());
        }
        for (Object[] nest : f.getNests()) {
            collectPaths((QFilter) nest[1], paths);
        }
    }

    static boolean eval(QFilter f, DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = "expr".equals(f.getCP())
                ? new Expression(f.getProperty(), (Object[]) f.getValue(), obj, bound).evaluate()
                : matchAny(values(obj, f.getProperty(), bound), f.getCP(), f.getValue());
        for (Object[] nest : f.getNests()) {
            boolean next = eval((QFilter) nest[1], obj, bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    static boolean matchAny(List<Object> actuals, String cp, Object expected) {
        for (Object actual : actuals) {
            if (match(plain(actual), cp, expected)) {
                return true;
            }
        }
        return false;
    }

    /** The values a dotted path reaches: one per entry row where the path runs through an unbound entry. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.split("\\."), 0, bound, out);
        return out;
    }

    private static void walk(Object cur, String[] parts, int i, Map<String, DynamicObject> bound, List<Object> out) {
        if (i == parts.length) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        String rest = String.join(".", Arrays.copyOfRange(parts, i, parts.length));
        if (parts.length - i > 1 && d.getValues().containsKey(rest)) {
            out.add(d.get(rest));
            return;
        }
        Object v = d.get(parts[i]);
        if (v instanceof DynamicObjectCollection && i + 1 < parts.length) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (bound.containsKey(parts[i])) {
                walk(bound.get(parts[i]), parts, i + 1, bound, out);
            } else if (rows.isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : rows) {
                    walk(row, parts, i + 1, bound, out);
                }
            }
        } else {
            walk(v, parts, i + 1, bound, out);
        }
    }

    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    public static boolean match(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return eq(actual, expected);
            case "!=":
            case "<>":
                return !eq(actual, expected);
            case ">":
                return compare(actual, expected) > 0;
            case ">=":
                return compare(actual, expected) >= 0;
            case "<":
                return compare(actual, expected) < 0;
            case "<=":
                return compare(actual, expected) <= 0;
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
                return actual != null && Pattern.compile(Pattern.quote(String.valueOf(expected))
                        .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL).matcher(actual.toString()).matches();
            case "ftlike":
            case "match":
                return actual != null && expected != null && actual.toString().contains(expected.toString());
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return !(actual == null || "".equals(actual.toString().trim()));
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private static boolean in(Object actual, Object expected) {
        for (Object e : items(expected)) {
            if (eq(actual, e)) {
                return true;
            }
        }
        return false;
    }

    static Collection<?> items(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        if (expected != null && expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                list.add(java.lang.reflect.Array.get(expected, i));
            }
            return list;
        }
        return Arrays.asList(expected);
    }

    static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null && b == null || "".equals(a) || "".equals(b) || isZero(a) || isZero(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isZero(Object v) {
        return v instanceof Number && ((Number) v).longValue() == 0 && !(v instanceof BigDecimal);
    }

    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    /** The flat rows of a query: one per stored object, or one per row of the entry that the fields select. */
    public static DynamicObjectCollection select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = new ArrayList<>();
        for (String f : fields.split(",")) {
            String[] words = f.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length > 2 && "as".equalsIgnoreCase(words[1]) ? words[2] : words[words.length - 1];
            columns.add(new String[]{words[0], alias});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] c : columns) {
            if (rowType.getProperty(c[1]) == null) {
                rowType.addProperty(new DynamicProperty(c[1], null, null, c[1]));
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : Store.all(entity)) {
            String entry = null;
            for (String[] c : columns) {
                String head = c[0].split("\\.")[0];
                if (c[0].contains(".") && obj.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                    break;
                }
            }
            List<DynamicObject> rows = entry == null ? Arrays.asList((DynamicObject) null) : obj.getDynamicObjectCollection(entry);
            if (rows.isEmpty()) {
                rows = Arrays.asList((DynamicObject) null);
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> bound = new HashMap<>();
                if (entry != null) {
                    bound.put(entry, row);
                }
                if (!test(filters, obj, bound)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(rowType);
                for (String[] c : columns) {
                    List<Object> vs = values(obj, c[0], bound);
                    Object v = vs.isEmpty() ? null : vs.get(0);
                    flat.set(c[1], v instanceof DynamicObjectCollection ? null : plain(v));
                }
                out.add(flat);
            }
        }
        sort(out, orderBy);
        while (top > 0 && out.size() > top) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    /** Sorts by "field [asc|desc], ..." . */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] keys = orderBy.split(",");
        rows.sort((a, b) -> {
            for (String k : keys) {
                String[] w = k.trim().split("\\s+");
                List<Object> va = values(a, w[0], new HashMap<>());
                List<Object> vb = values(b, w[0], new HashMap<>());
                int c = compare(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
                if (c != 0) {
                    return w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? -c : c;
                }
            }
            return 0;
        });
    }
}
