package kd.fi.er.business.servicehelper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 费用公共服务
 */
public class CommonServiceHelper {

    /** 完整的费用核算应用（其他入口为员工自助等轻应用） */
    private static final String FULL_APP_ID = "er";

    public static boolean isFullApp(String appId) {
        return FULL_APP_ID.equalsIgnoreCase(appId);
    }

    public static Long getCurrentUserID() {
        return Long.valueOf(RequestContext.get().getUserId());
    }

    /** The company of the user's main org, or null when the user has no org or it has no company. */
    public static Long getCompanyIdByUserId(Long userId) {
        long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);
        if (mainOrgId == 0L) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(mainOrgId);
        return company == null ? null : (Long) company.get("id");
    }
}
