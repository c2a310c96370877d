package kd.scm.pur.business;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购的数据渠道（pbd_scdatachannel：jointtype 对接系统；billentity 渠道只服务的单据，空则服务全部单据）。
 */
public class PurJointChannelHelper {

    /** 这些单据是否由多个对接系统的数据渠道服务 */
    public static boolean checkMultiJointSystem(Collection<String> entityNumbers) {
        QFilter serves = new QFilter("billentity", "in", entityNumbers).or(new QFilter("billentity", "is null"));
        Set<String> jointTypes = new HashSet<>();
        for (DynamicObject channel : QueryServiceHelper.query("pbd_scdatachannel", "jointtype", serves.toArray())) {
            jointTypes.add(channel.getString("jointtype"));
        }
        return jointTypes.size() > 1;
    }
}
