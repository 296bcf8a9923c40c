package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 本位币服务
 */
public class BaseCurrencyServiceHelper {

    /** The base currency (bos_org "basecurrency") of the cost company, else of the company; null when neither has one. */
    public static Long getBaseCurrencyId(Long companyId, Long costCompanyId) {
        for (Long orgId : new Long[]{costCompanyId, companyId}) {
            DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            if (org != null && org.get("basecurrency_id") != null) {
                return org.getLong("basecurrency_id");
            }
        }
        return null;
    }
}
