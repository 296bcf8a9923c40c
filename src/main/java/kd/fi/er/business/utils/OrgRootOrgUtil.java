package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织体系的根组织
 */
public class OrgRootOrgUtil {

    /**
     * The root org (the org with no parent, the first by id) of the org view with the given
     * number, or null when there are no orgs. All views share one tree of orgs.
     */
    public static Long getDefaultRootOrgId(Long viewNumber) {
        DynamicObjectCollection roots = QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("parent", "is null", null)}, "id", 1);
        return roots.isEmpty() ? null : roots.get(0).getLong("id");
    }
}
