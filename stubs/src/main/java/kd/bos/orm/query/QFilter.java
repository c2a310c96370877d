// Stand-in for the platform's query filter: property, operator and value, with and/or nests evaluated left to
// right, so a.and(b).or(c) is (a and b) or c. and/or change this filter and return it. The store evaluates it in
// memory (kd.bos.host.Query).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A filter written as an expression, such as "qty > receiveqty" or "a = 1 and b in (1,2)". */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, "expr", params);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The nested filters, each as {"and" or "or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        String v = value instanceof Object[] ? Arrays.toString((Object[]) value)
                : value instanceof String ? "'" + value + "'" : String.valueOf(value);
        StringBuilder sb = new StringBuilder("expr".equals(cp) ? property : property + " " + cp + " " + v);
        for (Object[] nest : nests) {
            sb.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return sb.toString();
    }
}
