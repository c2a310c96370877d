/*
 * Calls external ERP services by posting a JSON-serialised parameter map to the enabled config's
 * url plus the service name. The named shortcuts share the default type list, and call can take
 * other types. putUserNUmberData is a separate helper that adds the current user's number and
 * entity to a param map before calling.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 外部ERP接口：按启用的对接配置（pbd_apiconfig 的 url）调用
 */
public class ApiUtil {

    /** 请求带上当前用户编码和来源实体 */
    public static void putUserNUmberData(Map<String, Object> param, String entity) {
        // An unknown current user gives a null usernumber; both keys overwrite any existing
        // values.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number", new QFilter("id", "=", RequestContext.get().getCurrUserId()).toArray());
        param.put("usernumber", user == null ? null : user.getString("number"));
        param.put("entity", entity);
    }

    /** 发货单生成收货单 */
    public static String purSaloutToRec(Map<String, Object> param) {
        return call("purSaloutToRec", param);
    }

    /** 发货单生成入库单 */
    public static String purSaloutToInware(Map<String, Object> param) {
        return call("purSaloutToInware", param);
    }

    /** 查询转换规则 */
    public static String botpQuery(Map<String, Object> param) {
        return call("botpQuery", param);
    }

    private static String call(String service, Map<String, Object> param) {
        // The default types are queried with "in", so an enabled row of any of these three types
        // can be picked; the array order sets no priority.
        return call(new String[]{"EASSCM", "XKSCM", "EAS"}, service, param);
    }

    /** 调用给定类型的对接系统的接口 */
    public static String call(String[] configTypes, String service, Map<String, Object> param) {
        QFilter filter = new QFilter("type", "in", configTypes).and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject config = QueryServiceHelper.queryOne("pbd_apiconfig", "url", filter.toArray());
        // A missing row or null url throws before any HTTP call is made.
        if (config == null || config.getString("url") == null) {
            throw new KDBizException("未配置外部系统对接地址。");
        }
        // The target is base url plus "/" plus service, e.g. base U and "botpQuery" post to
        // U/botpQuery; the body is the param map as JSON with no extra headers.
        return HttpClientUtils.post(config.getString("url") + "/" + service, new HashMap<>(), JSON.toJSONString(param));
    }
}
