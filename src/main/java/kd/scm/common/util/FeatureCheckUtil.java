/*
 * Asks LicenseServiceHelper whether a user holds a feature license under a product version,
 * passing it the feature id, user id and version.
 */
package kd.scm.common.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 功能许可检查
 */
public class FeatureCheckUtil {

    /** 用户在该产品版本下是否有该功能的许可；无许可时结果带提示 */
    public static LicenseCheckResult checkFeatureByVersion(String featureId, String entityKey, long userId, String version) {
        return LicenseServiceHelper.checkFeature(featureId, userId, version);
    }
}
