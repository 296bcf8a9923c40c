/*
 * Platform stand-in: the licence service. This project holds no licence of any kind, so every
 * feature the application asks about is refused.
 */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    /** Whether the tenant is licensed for a feature group of an application: always refused here. */
    public static LicenseCheckResult checkByAppAndGroup(String appId, String featureGroup) {
        return new LicenseCheckResult(false, "no licence for " + appId + "/" + featureGroup);
    }
}
