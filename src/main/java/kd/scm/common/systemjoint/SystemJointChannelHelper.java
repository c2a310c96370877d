/*
 * Reads data channels from pbd_scdatachannel. One method finds the default channel's id. The other
 * checks a channel id against a joint type.
 */
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据渠道：pbd_scdatachannel（isdefault, jointtype, connecterp, isclink）
 */
public class SystemJointChannelHelper {

    /** 默认数据渠道id，没有时为 null */
    public static String getDefaultJointChannelId() {
        // queryOne yields a single default row or null; its id is returned as a string.
        DynamicObject channel = QueryServiceHelper.queryOne("pbd_scdatachannel", "id",
                new QFilter("isdefault", "=", Boolean.TRUE).toArray());
        return channel == null ? null : channel.getString("id");
    }

    /** 数据渠道的对接系统是否为该类型（如 "self" 本系统） */
    public static boolean hasSpecJointType(String jointChannelId, String jointType) {
        // Only digit-only ids are queried; null, empty, signed or non-numeric ids return false
        // with no query, and a digit string beyond long range throws NumberFormatException from
        // Long.valueOf.
        if (jointChannelId == null || !jointChannelId.matches("\\d+")) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", Long.valueOf(jointChannelId)).and(new QFilter("jointtype", "=", jointType));
        // True when any row has both this id and this joint type.
        return QueryServiceHelper.exists("pbd_scdatachannel", filter.toArray());
    }
}
