// Stand-in for the compensation service called by name: runs the named service of this project's stand-in
// registry. "RedReceiptInstockReturnBackService" rolls the bills of a failed red push back: "unsubmit" unsubmits
// and deletes them, "delete" deletes them.
package kd.bos.kdtx.sdk.ext.consumer;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Session;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ECServiceHelper {
    public static void execute(String bizKey, String serviceKey, String cloud, String app, String service, CommonParam param) {
        Session.log("compensation " + cloud + "." + app + "." + service + " " + serviceKey + " " + Session.text(param));
        if (!"RedReceiptInstockReturnBackService".equals(service)) {
            return;
        }
        String entity = (String) param.get("entityname");
        Object[] pks = ((Collection<?>) param.get("businesskeys")).toArray();
        OperationResult r = new OperationResult();
        if ("unsubmit".equals(param.get("operator"))) {
            r = OperationServiceHelper.executeOperate("unsubmit", entity, pks, OperateOption.create());
        }
        if (r.isSuccess()) {
            OperationServiceHelper.executeOperate("delete", entity, pks, OperateOption.create());
        }
    }
}
