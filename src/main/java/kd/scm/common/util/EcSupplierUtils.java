/*
 * Collects the distinct supplier ids linked to e-commerce platform records. It reads every
 * pbd_ecplatform row without a filter, skips rows whose supplier is 0 and keeps the first-seen
 * order.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电商供应商：电商平台（pbd_ecplatform）对应的供应商
 */
public class EcSupplierUtils {

    public static List<Long> getEcSupplieridList() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject platform : QueryServiceHelper.query("pbd_ecplatform", "supplier", null)) {
            if (platform.getLong("supplier") != 0L && !ids.contains(platform.getLong("supplier"))) {
                ids.add(platform.getLong("supplier"));
            }
        }
        return ids;
    }
}
