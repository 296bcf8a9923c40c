package kd.fi.er.business.servicehelper;

import java.util.Collections;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织服务
 */
public class OrgServiceHelper {

    /** A bos_user filter: users with a post in the org or in any org below it. */
    public static QFilter getAllSubOrgWithExcludePatternFilter(Long orgId) {
        return new QFilter("entryentity.dpt", "in",
                OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(orgId), true));
    }
}
