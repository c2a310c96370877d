/*
 * Saves the given objects in one SaveServiceHelper call, then writes one info log line per object
 * with its entity name and primary key.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存业务数据并留下数据追踪记录
 */
public class SRMStoreDataTraceHelper {
    private static final Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class);

    public static void saveStoreData(DynamicObject[] objs) {
        // Null or empty input returns without saving or logging.
        if (objs == null || objs.length == 0) {
            return;
        }
        SaveServiceHelper.save(objs);
        // Logging runs only after save returns, so an exception from save means no log lines at
        // all.
        for (DynamicObject obj : objs) {
            log.info("store data saved: " + obj.getDataEntityType().getName() + " " + obj.getPkValue());
        }
    }
}
