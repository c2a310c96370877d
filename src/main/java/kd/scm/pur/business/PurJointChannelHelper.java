/*
 * Answers questions about data channels in pbd_scdatachannel. getDefaultJointChannel finds the
 * default channel for a bill's entity and org. The two hasDefaultJointChannel overloads compare
 * that channel's jointtype. checkMultiJointSystem counts the distinct joint types among the
 * channels serving the given entities.
 */
package kd.scm.pur.business;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * 采购的数据渠道（pbd_scdatachannel：jointtype 对接系统；billentity 渠道只服务的单据，空则服务全部单据；
 * org 渠道只服务的组织，空则服务全部组织；isdefault 默认渠道）。
 */
public class PurJointChannelHelper {

    /** 这些单据是否由多个对接系统的数据渠道服务 */
    public static boolean checkMultiJointSystem(Collection<String> entityNumbers) {
        // Channels with no billentity serve every bill, so they are included.
        QFilter serves = new QFilter("billentity", "in", entityNumbers).or(new QFilter("billentity", "is null"));
        Set<String> jointTypes = new HashSet<>();
        for (DynamicObject channel : QueryServiceHelper.query("pbd_scdatachannel", "jointtype", serves.toArray())) {
            jointTypes.add(channel.getString("jointtype"));
        }
        // True only with at least two distinct jointtype values; a null type counts as one value.
        return jointTypes.size() > 1;
    }

    /** 默认数据渠道的对接系统是否为该类型 */
    public static boolean defaultChannelHasSpecJointSystemType(String jointType) {
        return SystemJointChannelHelper.hasSpecJointType(SystemJointChannelHelper.getDefaultJointChannelId(), jointType);
    }

    /** 服务这些单据（按单据实体和组织）的默认数据渠道是否都是该对接系统 */
    public static boolean hasDefaultJointChannel(DynamicObject[] bills, String jointType) {
        for (DynamicObject bill : bills) {
            if (!hasDefaultJointChannel(getDefaultJointChannel(bill), jointType)) {
                return false;
            }
        }
        // An empty array returns false.
        return bills.length > 0;
    }

    /** 数据渠道是否是该对接系统 */
    public static boolean hasDefaultJointChannel(DynamicObject channel, String jointType) {
        // A null channel returns false.
        return channel != null && jointType.equals(channel.getString("jointtype"));
    }

    /** 服务单据（按单据实体和组织 org）的默认数据渠道，只服务该组织的渠道优先，没有时为 null */
    public static DynamicObject getDefaultJointChannel(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE)
                .and(new QFilter("billentity", "=", bill.getDataEntityType().getName()).or(new QFilter("billentity", "is null")))
                .and(new QFilter("org", "=", org == null ? 0L : org.getPkValue()).or(new QFilter("org", "is null")));
        DynamicObject found = null;
        for (DynamicObject channel : QueryServiceHelper.query("pbd_scdatachannel", "id,jointtype,org", filter.toArray())) {
            // A channel for the specific org replaces any earlier match, while a channel with no
            // org is taken only if nothing is found yet. Both [no-org, org 5] and [org 5, no-org]
            // give org 5.
            if (found == null || channel.getLong("org") != 0L) {
                found = channel;
            }
        }
        return found;
    }
}
