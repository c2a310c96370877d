// Stand-in platform: evaluates a filter written as text (QFilter.of), such as
// "materialentry.qty>(materialentry.sumreceiptqty+materialentry.rejectqty)", over one object whose entry rows
// are bound by the caller. Supports and/or/not, parentheses, comparisons, in, like, is [not] null, + - * /,
// numbers, quoted text and ? parameters.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

final class Expression {
    static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null", "like"));
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|!=|<>|>=|<=|[=<>()+\\-*/,?])");

    private final List<String> tokens;
    private final Object[] params;
    private final DynamicObject obj;
    private final Map<String, DynamicObject> bound;
    private int pos;
    private int param;

    Expression(String text, Object[] params, DynamicObject obj, Map<String, DynamicObject> bound) {
        this.tokens = tokens(text);
        this.params = params == null ? new Object[0] : params;
        this.obj = obj;
        this.bound = bound;
    }

    static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.trim().length() && m.find(at) && m.start() == at) {
            out.add(m.group(1));
            at = m.end();
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
        return out;
    }

    boolean evaluate() {
        boolean r = or();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("filter expression: " + String.join(" ", tokens));
        }
        return r;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String t) {
        if (peek().equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean or() {
        boolean r = and();
        while (accept("or")) {
            r = and() | r;
        }
        return r;
    }

    private boolean and() {
        boolean r = unary();
        while (accept("and")) {
            r = unary() & r;
        }
        return r;
    }

    private boolean unary() {
        if (accept("not")) {
            return !unary();
        }
        if ("(".equals(peek())) {
            int save = pos;
            int saveParam = param;
            try {
                pos++;
                boolean r = or();
                if (accept(")") && !isComparison(peek()) && !Arrays.asList("+", "-", "*", "/").contains(peek())) {
                    return r;
                }
            } catch (RuntimeException e) {
                // not a condition in parentheses: read it as a value
            }
            pos = save;
            param = saveParam;
        }
        return comparison();
    }

    private static boolean isComparison(String t) {
        return Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "in", "is", "like", "not").contains(t.toLowerCase());
    }

    private boolean comparison() {
        Object left = sum();
        String op = tokens.get(pos++).toLowerCase();
        if ("is".equals(op)) {
            boolean not = accept("not");
            accept("null");
            return Query.match(left, not ? "is not null" : "is null", null);
        }
        if ("not".equals(op)) {
            accept("in");
            return Query.match(left, "not in", list());
        }
        if ("in".equals(op)) {
            return Query.match(left, "in", list());
        }
        return Query.match(left, op, sum());
    }

    private List<Object> list() {
        List<Object> items = new ArrayList<>();
        accept("(");
        do {
            Object v = sum();
            items.addAll(v instanceof Object[] || v instanceof java.util.Collection ? Query.items(v) : Arrays.asList(v));
        } while (accept(","));
        accept(")");
        return items;
    }

    private Object sum() {
        Object r = product();
        while ("+".equals(peek()) || "-".equals(peek())) {
            boolean plus = "+".equals(tokens.get(pos++));
            BigDecimal b = decimal(product());
            r = plus ? decimal(r).add(b) : decimal(r).subtract(b);
        }
        return r;
    }

    private Object product() {
        Object r = factor();
        while ("*".equals(peek()) || "/".equals(peek())) {
            boolean times = "*".equals(tokens.get(pos++));
            BigDecimal b = decimal(factor());
            r = times ? decimal(r).multiply(b) : decimal(r).divide(b, 10, RoundingMode.HALF_UP);
        }
        return r;
    }

    private Object factor() {
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object r = sum();
            accept(")");
            return r;
        }
        if ("-".equals(t)) {
            return decimal(factor()).negate();
        }
        if ("?".equals(t)) {
            return params[param++];
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        List<Object> vs = Query.values(obj, t, bound);
        return vs.isEmpty() ? null : Query.plain(vs.get(0));
    }

    private static BigDecimal decimal(Object v) {
        // A null or empty value counts as zero here, unlike SQL, where arithmetic with NULL gives
        // NULL and the row does not match.
        return v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }
}
