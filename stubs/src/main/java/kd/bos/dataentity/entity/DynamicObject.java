// Stand-in for the platform's data object: a property bag typed by a DynamicObjectType. A base-data field
// holds the referenced object, an entry holds a DynamicObjectCollection of row objects. Undeclared names are
// untyped properties; a dotted name reads through base data ("supplier.id") unless it is a flat key of a
// query row; "<field>_id" reads the id of the base data a field holds; a multi-language text read in one language
// ("name.zh_CN") is its one text.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private DataEntityState dataEntityState;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** The values this object holds, in the order they were set (stand-in's own view of the bag). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        if (p instanceof DynamicProperty) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        if (name.endsWith("_id") && get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) get(name.substring(0, name.length() - 3))).getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if ((head instanceof String || head instanceof LocaleString) && name.substring(dot + 1).matches("[a-z]{2}_[A-Z]{2}")) {
                return head.toString();
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        if ("id".equals(name) && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicProperty && value != null) {
            value = convert(((DynamicProperty) p).getType(), value);
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    private static Object convert(String type, Object value) {
        switch (type) {
            case "decimal":
                return value instanceof BigDecimal ? value : toDecimal(value);
            case "integer":
                return value instanceof Number || value instanceof String ? (int) toLong(value) : value;
            case "long":
                return value instanceof Number || value instanceof String ? toLong(value) : value;
            case "boolean":
                return toBoolean(value);
            case "text":
            case "combo":
                return value instanceof String ? value : String.valueOf(value);
            case "date":
                return value instanceof String ? parseDate((String) value) : value;
            default:
                return value;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return parseDate(v.toString());
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The base data held by the property at this index of the type (index 1 of a multi-base-data row). */
    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null && name.indexOf('.') > 0 && !type.getProperties().containsKey(name)) {
            v = get(name);
        }
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        DynamicObjectType itemType = p instanceof EntryProp
                ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(name, rows);
        return rows;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
