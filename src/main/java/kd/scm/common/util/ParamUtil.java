/*
 * Reads app parameter values from bos_parameter, preferring the row for the requested organisation
 * over the row for organisation 0. Every public getter funnels into value, which scans the rows
 * and passes the chosen raw value through plain. Values of reference-type parameters therefore
 * come back as an id map. Only apps listed in PARAM_FORMS have their parameter form metadata
 * consulted.
 */
package kd.scm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应用参数：存于 bos_parameter（appid, org, key, value），org 为 0 的是所有组织的值，组织自己的值优先；
 * 基础资料参数（存的是对象或主键，应用参数页面上引用基础资料的字段）的值读作 {"id": 主键}。
 */
public class ParamUtil {

    /** 应用 → 它的参数页面 */
    private static final Map<String, String> PARAM_FORMS = Collections.singletonMap("eae607fb000143ac", "pur_param");

    /** 当前组织的参数值 */
    public static Object getParamObj(String appId, String key) {
        return value(appId, key, RequestContext.get().getOrgId());
    }

    public static Object getParam(String appId, String key) {
        return getParamObj(appId, key);
    }

    /** 各组织的参数值：组织id → 值 */
    public static Map<String, String> getParam(String appId, String key, Set<String> orgIds) {
        Map<String, String> values = new HashMap<>();
        for (String orgId : orgIds) {
            // Each id must parse as a long; a non-numeric id throws NumberFormatException.
            Object value = value(appId, key, Long.parseLong(orgId));
            // Values, including the {"id": ...} map, are turned to text with toString; an unset
            // parameter maps to null.
            values.put(orgId, value == null ? null : value.toString());
        }
        return values;
    }

    public static Boolean getBooleanParam(String appId, String key) {
        Object value = getParamObj(appId, key);
        // An unset parameter is false; "1" or "true" in any letter case is true.
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    /** 系统控制参数，不分组织 */
    public static String getSysCtrlParam(String appId, String key) {
        Object value = value(appId, key, 0L);
        return value == null ? null : value.toString();
    }

    /**
     * Every call loads all parameter rows and filters them in memory. An exact organisation match
     * returns at once, and a row for organisation 0 is kept as the fallback. For example, with
     * rows for orgs 0 and 5, asking for 5 returns the org-5 value and asking for 7 returns the
     * org-0 value.
     */
    private static Object value(String appId, String key, long orgId) {
        Object common = null;
        for (DynamicObject param : BusinessDataServiceHelper.load("bos_parameter", "appid,key,org,value", null)) {
            if (appId.equals(param.getString("appid")) && key.equals(param.getString("key"))) {
                if (param.getLong("org") == orgId) {
                    return plain(appId, key, param.get("value"));
                }
                if (param.getLong("org") == 0L) {
                    common = plain(appId, key, param.get("value"));
                }
            }
        }
        return common;
    }

    /** 基础资料参数读作 {"id": 主键} */
    private static Object plain(String appId, String key, Object value) {
        IDataEntityProperty prop = PARAM_FORMS.containsKey(appId) ? EntityMetadataCache.getDataEntityType(PARAM_FORMS.get(appId)).getProperty(key) : null;
        // A loaded object is reduced to its primary key. A plain value becomes {"id": value} only
        // when the app's parameter form declares that field as a reference to another entity.
        if (value instanceof DynamicObject || value != null && prop instanceof DynamicProperty && ((DynamicProperty) prop).getRefEntity() != null) {
            Map<String, Object> basedata = new HashMap<>(2);
            basedata.put("id", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            return basedata;
        }
        return value;
    }
}
