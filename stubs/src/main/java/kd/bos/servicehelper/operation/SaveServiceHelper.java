// Stand-in for the platform's save service: stores the objects in the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class SaveServiceHelper {
    /** Stores the objects and returns them, with the ids they were given. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.put(object);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return Store.operate("save", entity, Arrays.asList(objects));
    }
}
