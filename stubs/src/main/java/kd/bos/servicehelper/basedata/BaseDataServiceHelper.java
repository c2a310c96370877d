// Stand-in for the platform's base-data control: base data a set of orgs may use is the data whose "useorg" is one
// of them (the stand-in keeps no sharing policy); an org that is not stored has no base-data control and fails.
// Units a material may use: the given unit and the units the conversions (bd_measureunitconv: material (0 = any),
// srcunit, desunit) link to it.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeUnaudited) {
        return new QFilter("useorg", "in", orgIds);
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (orgId == null || Store.get("bos_org", orgId) == null) {
            throw new KDBizException("no base data control for org " + orgId + " on " + entity);
        }
        return new QFilter("useorg", "=", orgId);
    }

    public static List<Long> getAssistMUListResult(Long materialId, long srcUnitId, String convertType) {
        List<Long> units = new ArrayList<>();
        if (srcUnitId != 0) {
            units.add(srcUnitId);
        }
        for (DynamicObject conv : Store.all("bd_measureunitconv")) {
            long material = conv.getLong("material");
            long src = conv.getLong("srcunit");
            long des = conv.getLong("desunit");
            if ((material == 0 || material == materialId) && (srcUnitId == 0 || src == srcUnitId || des == srcUnitId)) {
                for (long unit : new long[]{src, des}) {
                    if (!units.contains(unit)) {
                        units.add(unit);
                    }
                }
            }
        }
        return units;
    }
}
