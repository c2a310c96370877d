/*
 * Static helpers used across the module. They turn a nested field/operator/value map into query
 * filters, split and join delimited text, convert quantities between measurement units through
 * bd_measureunitconv, and coerce loose values to BigDecimal. str2List and strids2Longs both go
 * through str2objs, so its literal splitting and trimming apply to all three. getDesQtyConv is the
 * only member here that queries the database.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * {字段 → {比较符 → 值}} 转成列表过滤条件
     */
    public static Collection<QFilter> getQueryListFilter(Map<String, Map<String, Object>> filterMap) {
        // Each field/operator pair becomes one filter, so {"qty": {">": 0, "<": 10}} gives two
        // filters on qty. An empty map gives an empty list.
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> field : filterMap.entrySet()) {
            for (Map.Entry<String, Object> condition : field.getValue().entrySet()) {
                filters.add(new QFilter(field.getKey(), condition.getKey(), condition.getValue()));
            }
        }
        return filters;
    }

    /**
     * 按分隔符拆分文本，如 "A1,A2" → ["A1","A2"]
     */
    public static Object[] str2objs(String text, String separator) {
        // Pattern.quote makes the separator literal, so "." or "|" split on that character and are
        // not read as a regex. String.split drops trailing empty pieces: "A1,A2," gives two items,
        // while "A1,,A2" keeps an empty middle item.
        String[] parts = text.split(Pattern.quote(separator));
        Object[] objs = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            objs[i] = parts[i].trim();
        }
        return objs;
    }

    /**
     * 按分隔符拆分文本成列表，如 "A1,A2" → ["A1","A2"]
     */
    public static List<String> str2List(String text, String separator) {
        List<String> list = new ArrayList<>();
        for (Object part : str2objs(text, separator)) {
            list.add(part.toString());
        }
        return list;
    }

    /**
     * 按分隔符拆分的id文本转成 Long，如 "1,2" → [1,2]
     */
    public static Long[] strids2Longs(String ids, String separator) {
        Object[] parts = str2objs(ids, separator);
        List<Long> longs = new ArrayList<>(parts.length);
        for (Object part : parts) {
            // Blank pieces are skipped, so "1, ,2" gives [1, 2]. A piece that is not a whole
            // number throws NumberFormatException.
            if (!part.toString().isEmpty()) {
                longs.add(Long.valueOf(part.toString()));
            }
        }
        return longs.toArray(new Long[0]);
    }

    /**
     * 按物料的计量单位换算关系把数量从源单位换算成目标单位，按目标单位精度四舍五入；
     * 先取物料的换算关系，再取通用换算关系，找不到返回 null。
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (srcUnit == null || desUnit == null || qty == null) {
            return null;
        }
        // The rounding scale comes from the target unit. When that unit object was loaded without
        // a precision field, ten decimal places are used.
        int precision = desUnit.getValues().containsKey("precision") ? desUnit.getInt("precision") : 10;
        // When both units are the same, no lookup is done and the quantity is only rounded to the
        // target precision.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty.setScale(Math.max(precision, 0), RoundingMode.HALF_UP).stripTrailingZeros();
        }
        // Material-specific conversion rows are tried first and general rows (material 0) second.
        // Without a material, both passes use material 0.
        Object materialId = material == null ? 0L : material.getPkValue();
        for (Object m : new Object[]{materialId, 0L}) {
            QFilter filter = new QFilter("material", "=", m).and(new QFilter("srcunit", "in", new Object[]{srcUnit.getPkValue(), desUnit.getPkValue()}))
                    .and(new QFilter("desunit", "in", new Object[]{srcUnit.getPkValue(), desUnit.getPkValue()}));
            // The filter matches rows in either direction between the two units, and the first row
            // returned decides the result.
            for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "srcunit,desunit,numerator,denominator", filter.toArray())) {
                BigDecimal numerator = conv.getBigDecimal("numerator");
                BigDecimal denominator = conv.getBigDecimal("denominator");
                // Worked case: a row with srcunit A, desunit B, numerator 12 and denominator 1.
                // Converting 3 from A to B is forward, 3×12/1 = 36. Converting 24 from B to A uses
                // the reverse formula, 24×1/12 = 2.
                boolean forward = srcUnit.getPkValue().equals(conv.get("srcunit"));
                BigDecimal result = forward ? qty.multiply(numerator).divide(denominator, precision, RoundingMode.HALF_UP)
                        : qty.multiply(denominator).divide(numerator, precision, RoundingMode.HALF_UP);
                return result.stripTrailingZeros();
            }
        }
        return null;
    }

    /** 数值：null 为 0 */
    public static BigDecimal getBigDecimalPro(Object value) {
        // null, "" and "  " all become zero. Any other non-BigDecimal value is parsed from its
        // text, so a non-numeric string throws NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** 逗号连接，如 [1,2] → "1,2" */
    public static String objs2str(Object[] objs) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objs) {
            // The comma is left out while nothing has been written yet, so [1, 2] becomes "1,2"
            // and an empty array gives "".
            sb.append(sb.length() == 0 ? "" : ",").append(obj);
        }
        return sb.toString();
    }

    public static int[] list2Array(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            // Unboxing a null element throws NullPointerException.
            array[i] = list.get(i);
        }
        return array;
    }
}
