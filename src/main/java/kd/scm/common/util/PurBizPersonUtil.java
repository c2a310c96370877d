/*
 * Looks up the operator record linked to the current user and returns its id.
 */
package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务员工具
 */
public class PurBizPersonUtil {

    /** 当前用户对应的业务员（bd_operator.user 为当前用户）的id，没有时为 null */
    public static Object getBizPerson() {
        QFilter mine = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        DynamicObject person = QueryServiceHelper.queryOne("bd_operator", "id", mine.toArray());
        // When no operator is linked, the method returns null rather than raising an error.
        return person == null ? null : person.get("id");
    }
}
