/*
 * Wraps the platform query and load helpers so callers can pass conditions as plain maps. There
 * are two forms: {field → value} for equality, or {field → {operator → value}}, which toFilters
 * turns into a QFilter array. The query, load and single-row methods all take one of these two
 * forms. The two newDynamicObject overloads create an empty object from an entity name or from an
 * existing type.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据查询工具
 */
public class ORMUtil {

    /** 按字段相等条件查第一条 */
    public static DynamicObject queryOneByPro(String entity, String fields, Map<String, Object> conditions) {
        // Equality conditions are chained with and() in map iteration order. An empty map leaves
        // filter null, so null is passed instead of an array.
        QFilter filter = null;
        for (Map.Entry<String, Object> c : conditions.entrySet()) {
            QFilter f = new QFilter(c.getKey(), "=", c.getValue());
            filter = filter == null ? f : filter.and(f);
        }
        return QueryServiceHelper.queryOne(entity, fields, filter == null ? null : filter.toArray());
    }

    /** 按条件 {字段 → {比较符 → 值}} 查询；比较符 "qfilter" 的值是现成的 QFilter */
    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String fields,
                                                                       Map<String, Map<String, Object>> filterMap) {
        return queryDynamicObjectCollection(entity, fields, filterMap, null, -1);
    }

    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String fields,
                                                                       Map<String, Map<String, Object>> filterMap, String orderBy, int top) {
        return QueryServiceHelper.query(entity, fields, toFilters(filterMap), orderBy, top);
    }

    /**
     * Builds one QFilter per operator entry, so {"qty": {">": 0, "<=": 10}} gives two filters, qty
     * > 0 and qty <= 10. Under the operator key "qfilter" the value is cast and added as it is,
     * and the field key is ignored. A null map gives an empty array.
     */
    public static QFilter[] toFilters(Map<String, Map<String, Object>> filterMap) {
        List<QFilter> filters = new ArrayList<>();
        if (filterMap != null) {
            for (Map.Entry<String, Map<String, Object>> field : filterMap.entrySet()) {
                for (Map.Entry<String, Object> condition : field.getValue().entrySet()) {
                    filters.add("qfilter".equals(condition.getKey()) ? (QFilter) condition.getValue()
                            : new QFilter(field.getKey(), condition.getKey(), condition.getValue()));
                }
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Builds directly from the given type, with no entity lookup, unlike the overload that takes
     * an entity name.
     */
    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    /** 按字段相等条件查第一条 */
    public static DynamicObject querySingleByPro(String entity, String fields, Map<String, Object> conditions) {
        return queryOneByPro(entity, fields, conditions);
    }

    /** 按 {字段 → {比较符 → 值}} 条件加载完整数据 */
    public static DynamicObject[] load(String entity, String fields, Map<String, Map<String, Object>> filterMap) {
        return BusinessDataServiceHelper.load(entity, fields, toFilters(filterMap));
    }
}
