/*
 * Reads DynamicObject data and entity metadata into plain forms: select-field strings for queries,
 * name-to-value maps, id arrays and lists, and joined text. Field lists come either from
 * EntityMetadataCache for an entity key or from an object's own DynamicObjectType. The value maps
 * leave nested entry collections out. DynamicFormUtil.batchBindData uses object2MapByQuery for its
 * column names.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 数据对象工具
 */
public class DynamicObjectUtil {

    /** 基础资料的编码 */
    public static Object getBDNumberOfValue(DynamicObject value) {
        return value == null ? null : value.get("number");
    }

    /** 实体表头字段，逗号分隔 */
    public static String getSelectfields(String entity, boolean withEntry) {
        List<String> fields = new ArrayList<>();
        // Entry (EntryProp) properties are skipped, so the result lists header fields only.
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.add(p.getName());
            }
        }
        return String.join(",", fields);
    }

    /** 在已有字段后加上分录字段（分录标识.字段） */
    public static String getEntrySelectfields(String fields, String entity, String entryKey, boolean withSub) {
        // When entryKey is not an entry of the entity, the given fields come back unchanged.
        // Example: fields "id,billno" with an entry materialentry holding id and qty gives
        // "id,billno,materialentry.id,materialentry.qty".
        StringBuilder sb = new StringBuilder(fields == null ? "" : fields);
        IDataEntityProperty entry = EntityMetadataCache.getDataEntityType(entity).getProperty(entryKey);
        if (entry instanceof EntryProp) {
            for (IDataEntityProperty p : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                sb.append(sb.length() == 0 ? "" : ",").append(entryKey).append('.').append(p.getName());
            }
        }
        return sb.toString();
    }

    /** 分录的字段名 */
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            names.add(p.getName());
        }
        return names;
    }

    /** 字段名 → 值（不含分录） */
    public static Map<String, Object> object2MapByQuery(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Declared properties are read first through get, so their values and their order win.
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (!(p instanceof EntryProp)) {
                map.put(p.getName(), obj.get(p.getName()));
            }
        }
        // Values held on the object but not declared on its type are added afterwards and never
        // replace a declared one. Nested collections are dropped.
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                map.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return map;
    }

    /** 单据的物料分录 */
    public static DynamicObjectCollection getEntryEntityData(DynamicObject bill) {
        return bill.getDynamicObjectCollection("materialentry");
    }

    /** 基础资料字段的主键，为空时为 0 */
    public static long getDynamicObjectPk(DynamicObject obj, String field) {
        // A base-data field gives its key and a plain field is used as is. Both are parsed from
        // their text, so a non-numeric key throws NumberFormatException; null gives 0.
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /** 多选基础资料的id，没有时为空数组 */
    public static Object[] getMulBaseDataOfId(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Each row of a multi-select base-data collection holds the chosen record under
                // fbasedataid. Rows without one are skipped.
                DynamicObject baseData = row.getDynamicObject("fbasedataid");
                if (baseData != null) {
                    ids.add(baseData.getPkValue());
                }
            }
        }
        return ids.toArray();
    }

    /** 字段名 → 值（基础资料取主键），只取有值的字段，不含分录 */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(p.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Base data is reduced to its key first. Nulls, empty strings and nested collections
            // are then filtered out, so only set fields remain.
            if (value != null && !"".equals(value) && !(value instanceof DynamicObjectCollection)) {
                map.put(p.getName(), value);
            }
        }
        return map;
    }

    /** 对象带值的字段：字段名 → 字段名 */
    public static Map<String, String> getDynamicObjectKeyMap(DynamicObject obj) {
        Map<String, String> keys = new LinkedHashMap<>();
        // Every declared property is included, whatever its value, and that includes entry
        // properties.
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            keys.put(p.getName(), p.getName());
        }
        return keys;
    }

    /** 各对象某字段的值（文本） */
    public static List<String> getProVal2List(DynamicObject[] objs, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject obj : objs) {
            values.add(obj.getString(field));
        }
        return values;
    }

    /** 各单据某字段的值，逗号连接 */
    public static String getBillPro2Str(Object[] bills, String field) {
        StringBuilder sb = new StringBuilder();
        for (Object bill : bills) {
            // Each element must be a DynamicObject, or a ClassCastException is thrown.
            sb.append(sb.length() == 0 ? "" : ",").append(((DynamicObject) bill).getString(field));
        }
        return sb.toString();
    }

    /** 查询结果中某列的 id，去重 */
    public static List<Long> col2ListId(DynamicObjectCollection cols, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject col : cols) {
            long id = col.getLong(field);
            // Duplicates are dropped with List.contains, which keeps the first-seen order.
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
