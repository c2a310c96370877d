package kd.scm.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据查询工具
 */
public class ORMUtil {

    /** 按字段相等条件查第一条 */
    public static DynamicObject queryOneByPro(String entity, String fields, Map<String, Object> conditions) {
        QFilter filter = null;
        for (Map.Entry<String, Object> c : conditions.entrySet()) {
            QFilter f = new QFilter(c.getKey(), "=", c.getValue());
            filter = filter == null ? f : filter.and(f);
        }
        return QueryServiceHelper.queryOne(entity, fields, filter == null ? null : filter.toArray());
    }
}
