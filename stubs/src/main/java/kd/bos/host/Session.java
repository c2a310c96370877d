// Stand-in platform: what a person would see during one run (messages, forms opened, operations, visibility and
// enable changes), collected in order and printed by FormRunner after each step.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Session {
    private static final List<String> LINES = new ArrayList<>();

    private Session() {
    }

    public static synchronized void log(String line) {
        LINES.add(line);
    }

    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }

    /** A value as the person reads it: numbers plain, base data by number or name, lists and maps spelled out. */
    public static String text(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object label = d.getValues().containsKey("number") ? d.get("number") : d.getValues().get("name");
            return "#" + d.getPkValue() + (label == null ? "" : " " + label);
        }
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append("=").append(text(e.getValue()));
            }
            return sb.append("}").toString();
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            Collection<?> items = v instanceof Collection ? (Collection<?>) v : Query.items(v);
            StringBuilder sb = new StringBuilder("[");
            for (Object item : items) {
                sb.append(sb.length() > 1 ? ", " : "").append(text(item));
            }
            return sb.append("]").toString();
        }
        return v.toString();
    }

}
