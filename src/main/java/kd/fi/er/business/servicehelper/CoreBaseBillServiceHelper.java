package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据核心服务
 */
public class CoreBaseBillServiceHelper {

    /**
     * The accounting org of an org: the org itself when it is an accounting org (bos_org
     * "isaccounting"); with searchParents, else its nearest accounting ancestor. Null if none.
     */
    public static Long getAccountOrgId(Long orgId, Boolean searchParents) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        while (org != null) {
            if (org.getBoolean("isaccounting")) {
                return org.getLong("id");
            }
            if (!Boolean.TRUE.equals(searchParents) || org.get("parent_id") == null) {
                return null;
            }
            org = BusinessDataServiceHelper.loadSingle(org.get("parent_id"), "bos_org");
        }
        return null;
    }
}
