// Stand-in for the platform's operation service: runs an operation on stored bills (see Store.operate).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.copy(Store.get(entity, pk));
            if (bill != null) {
                bills.add(bill);
            }
        }
        return Store.operate(operationKey, entity, bills, option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
        return Store.operate(operationKey, entity, Arrays.asList(bills), option);
    }
}
