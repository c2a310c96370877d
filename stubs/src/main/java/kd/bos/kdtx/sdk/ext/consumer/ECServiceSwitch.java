// Stand-in for the switch of the distributed-transaction (compensation) service: on when the app parameter
// "kdtx"/"ecservice" of bos_parameter is true.
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ECServiceSwitch {
    public static boolean isOpened() {
        QFilter f = new QFilter("appid", "=", "kdtx").and(new QFilter("key", "=", "ecservice"));
        DynamicObject p = QueryServiceHelper.queryOne("bos_parameter", "value", f.toArray());
        return p != null && p.getBoolean("value");
    }
}
