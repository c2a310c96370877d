// Stand-in for the platform's licence service. No licence can be had here: it always refuses (mode type 0).
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static int getModeType() {
        return 0;
    }
}
