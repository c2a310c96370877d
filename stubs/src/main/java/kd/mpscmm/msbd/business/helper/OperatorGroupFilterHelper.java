// Stand-in for the supply-chain master-data application's operator-group isolation. It reads the app parameter
// (store entity bos_parameter: appid, org, key, value) and the operator groups of the given type the user belongs
// to (store entity bd_operatorgroup: operatorgrouptype, entryentity.operator); with isolation on, it returns
// "<group field> in <those groups>", otherwise null (no isolation).
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OperatorGroupFilterHelper {
    public static QFilter getQFilterForShare(String appId, String entityId, String appParamKey, String operatorGroupType,
                                             String viewType, Long userId, List<Long> orgIds,
                                             String operatorGroupKey, String operatorKey) {
        boolean isolate = false;
        for (DynamicObject p : Store.all("bos_parameter")) {
            long org = p.getLong("org");
            if (appId.equals(p.getString("appid")) && appParamKey.equals(p.getString("key"))
                    && (org == 0 || orgIds == null || orgIds.contains(org))) {
                isolate |= p.getBoolean("value");
            }
        }
        if (!isolate) {
            return null;
        }
        List<Object> groups = new ArrayList<>();
        for (DynamicObject group : Store.all("bd_operatorgroup")) {
            if (operatorGroupType.equals(group.getString("operatorgrouptype"))) {
                for (DynamicObject row : group.getDynamicObjectCollection("entryentity")) {
                    if (userId != null && userId == row.getLong("operator")) {
                        groups.add(group.getPkValue());
                    }
                }
            }
        }
        return new QFilter(operatorGroupKey, "in", groups);
    }
}
