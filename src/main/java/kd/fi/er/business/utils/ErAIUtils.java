package kd.fi.er.business.utils;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 智能报销（AI）
 */
public class ErAIUtils {

    /** 费用智能报销的专用订阅：由许可服务判断 */
    public static LicenseCheckResult hasErAILicense() {
        return LicenseServiceHelper.checkByAppAndGroup("er", "ai");
    }
}
