// Stand-in for the platform's licence service. No licence can be had here: it always refuses (mode type 0).
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static int getModeType() {
        return 0;
    }

    /** A feature of a product version for a user: always refused. */
    public static LicenseCheckResult checkFeature(String featureId, long userId, String version) {
        return new LicenseCheckResult(false, "没有该功能的许可（" + featureId + "，" + version + "）。");
    }
}
